<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<!-- example page: page11 -->
<p id="item">${requestScope['com.cyderex.struts.PAGE_CONTEXT'].x4item}</p>
<p id="note">${requestScope['com.cyderex.struts.PAGE_CONTEXT'].x4note}</p>
<p id="language">${requestScope['com.cyderex.struts.SESSION_CONTEXT'].LanguageISOCtxParam}</p>
</body></html>
