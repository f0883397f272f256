<%@ taglib uri="http://www.cyderex.com/struts/tags" prefix="cyderex" %>
<%-- Two reports fetched over HTTP in this session, merged into one Report.pdf. --%>
<cyderex:OldMergeReports domain="http://127.0.0.1:#{port}#{contextPath}"><URLSet><URL>report?pages=1</URL><URL>report?pages=4</URL></URLSet></cyderex:OldMergeReports>
