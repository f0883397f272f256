<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<!-- example page: page15 -->
<p id="note">${requestScope['com.cyderex.struts.PAGE_CONTEXT'].u6board}</p>
</body></html>
