<%@ page contentType="text/plain; charset=UTF-8" %>
<%-- The session's runtime context and virtual files; "end" ends the session. --%>
session=<%= session.getId() %>
context=${sessionScope['com.cyderex.struts.SESSION_CONTEXT']}
files=${sessionScope['com.cyderex.rtx.VIRTUAL_FILES']}
<% if (request.getParameter("end") != null) session.invalidate(); %>
