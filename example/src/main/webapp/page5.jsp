<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<!-- example page: page5 -->
<p id="customer">${requestScope['com.cyderex.struts.PAGE_CONTEXT'].unit5}</p>
<p id="quantity">${requestScope['com.cyderex.struts.PAGE_CONTEXT'].unit6}</p>
</body></html>
