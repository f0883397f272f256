<%@ taglib uri="http://www.cyderex.com/struts/tags" prefix="cyderex" %>
<%-- Two reports included in this request, merged into one Report.pdf. --%>
<cyderex:MergeReports><URLSet><URL>/report?pages=2</URL><URL>/report?pages=3</URL></URLSet></cyderex:MergeReports>
