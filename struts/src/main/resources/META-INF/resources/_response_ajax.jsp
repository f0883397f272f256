<%@ page contentType="text/html; charset=UTF-8" %>
<div class="ajax-response" data-url="${requestScope['com.cyderex.struts.PAGE_CONTENT_URL_KEY']}">
<% if (request.getAttribute("com.cyderex.struts.PAGE_CONTENT_JSP_KEY") != null) { %><jsp:include page="${requestScope['com.cyderex.struts.PAGE_CONTENT_JSP_KEY']}"/><% } %>
</div>
