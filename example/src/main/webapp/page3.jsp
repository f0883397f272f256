<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<!-- example page: page3 -->
<p id="lastURL">${requestScope.lastURL}</p>
<p id="msid">${requestScope['com.cyderex.struts.SESSION_CONTEXT'].msid}</p>
<p id="language">${requestScope['com.cyderex.struts.SESSION_CONTEXT'].LanguageISOCtxParam}</p>
</body></html>
