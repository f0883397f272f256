<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body>
<!-- example page: login -->
<p id="lastURL">${fn:escapeXml(loginFormBean.map.lastURL)}</p>
<form method="post" action="${pageContext.request.contextPath}/login.do">
  <input type="hidden" name="lastURL" value="${fn:escapeXml(loginFormBean.map.lastURL)}"/>
  <input type="text" name="userName"/>
  <input type="password" name="password"/>
  <input type="checkbox" name="rememberCredentials" value="true"/>
  <input type="submit" value="Log in"/>
</form>
</body></html>
