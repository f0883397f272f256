<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<!-- example page: page13 -->
<p id="stored">${requestScope['com.cyderex.struts.SESSION_CONTEXT'].note}</p>
<p id="shout">${requestScope['com.cyderex.struts.PAGE_CONTEXT'].u6shout}</p>
</body></html>
