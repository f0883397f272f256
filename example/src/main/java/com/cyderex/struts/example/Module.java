/*
 * Holds one row of the Module table: a numeric oid plus the module's ID, name and domain name,
 * each read and written through a plain getter and setter.
 */
package com.cyderex.struts.example;

/** A protected module of the application as the database records it (entity "Module" of the model). */
public class Module {

    /**
     * Key column. AdminConsoleTest sets it explicitly when it inserts a row by SQL, then reads the
     * other three properties by HQL, ordered by moduleID.
     */
    private Integer oid;
    private String moduleID;
    private String moduleName;
    private String moduleDomainName;

    public Integer getOid() {
        return oid;
    }

    public void setOid(Integer oid) {
        this.oid = oid;
    }

    public String getModuleID() {
        return moduleID;
    }

    public void setModuleID(String moduleID) {
        this.moduleID = moduleID;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleDomainName() {
        return moduleDomainName;
    }

    public void setModuleDomainName(String moduleDomainName) {
        this.moduleDomainName = moduleDomainName;
    }
}
