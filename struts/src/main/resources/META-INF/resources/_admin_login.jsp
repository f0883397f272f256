<%-- The administration console's login form ("login" forward of the admin action). --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Administration of <c:out value="${applicationName}"/></title></head>
<body>
<h1>Administration of <c:out value="${applicationName}"/></h1>
<html:errors/>
<form method="post" action="<c:out value="${requestScope['javax.servlet.forward.request_uri']}"/>">
  <p><label>User name <input type="text" name="userName" value="<c:out value="${param.userName}"/>"/></label></p>
  <p><label>Password <input type="password" name="password"/></label></p>
  <p><input type="submit" value="Log in"/></p>
</form>
</body>
</html>
