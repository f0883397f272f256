<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<!-- example page: page7 -->
<p id="user">${requestScope['com.cyderex.struts.SESSION_CONTEXT'].UserCtxParam}</p>
<p id="group">${requestScope['com.cyderex.struts.SESSION_CONTEXT'].GroupCtxParam}</p>
</body></html>
