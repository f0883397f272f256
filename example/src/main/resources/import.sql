-- Run by Hibernate once it has created the example's schema in its in-memory database.
insert into Module (oid, moduleID, moduleName, moduleDomainName) values (1, 'sv0', 'Retired', 'example')
drop table BUNDLE_MESSAGE if exists
create table BUNDLE_MESSAGE (MESSAGE_KEY varchar(255) primary key, MESSAGE_TEXT varchar(4000))
insert into BUNDLE_MESSAGE (MESSAGE_KEY, MESSAGE_TEXT) values ('en.welcome', 'Welcome'), ('it.welcome', 'Benvenuto'), ('en.goodbye', 'Goodbye'), ('fr.goodbye', 'Au revoir')
