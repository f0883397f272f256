<%-- The administration console ("success" forward of the admin action): one part per section. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="adminURI" value="${wrBaseURI}${adminPath}"/>
<html>
<head><title>Administration of <c:out value="${applicationName}"/></title></head>
<body>
<h1>Administration of <c:out value="${applicationName}"/></h1>
<p><a href="<c:out value="${adminURI}"/>?link=logout">Log out</a></p>
<form method="post" action="<c:out value="${adminURI}"/>">

<h2>General</h2>
<c:if test="${not empty general.exception}"><p>Error: <c:out value="${general.exception}"/></p></c:if>
<table>
  <tr><th>Host</th><td><c:out value="${general.hostName}"/> (<c:out value="${general.ip}"/>)</td></tr>
  <tr><th>Port</th><td><c:out value="${general.port}"/></td></tr>
  <tr><th>Path</th><td><c:out value="${general.path}"/></td></tr>
  <tr><th>Users</th><td><c:out value="${general.users}"/></td></tr>
  <tr><th>Units</th><td><c:out value="${general.units}"/></td></tr>
  <tr><th>Pages</th><td><c:out value="${general.pages}"/></td></tr>
  <tr><th>Activation required</th><td><c:out value="${general.showActivationLink}"/></td></tr>
</table>

<h2>Protected modules</h2>
<c:if test="${not empty protection.exception}"><p>Error: <c:out value="${protection.exception}"/></p></c:if>
<p>Declared by the models, missing in the database:</p>
<ul>
<c:forEach var="module" items="${protection.missingModules}">
  <li><label><input type="checkbox" name="addedModules" value="<c:out value="${module.key}"/>" checked="checked"/>
    <c:out value="${module.key}"/></label></li>
</c:forEach>
</ul>
<p>In the database, no longer declared:</p>
<ul>
<c:forEach var="module" items="${protection.wrongModules}">
  <li><label><input type="checkbox" name="deletedModules" value="<c:out value="${module.key}"/>" checked="checked"/>
    <c:out value="${module.key}"/></label></li>
</c:forEach>
</ul>
<c:if test="${protection.showUpdateButton}"><p><input type="submit" name="button:updateModules" value="Update modules"/></p></c:if>

<c:if test="${not empty localization}">
<h2>Messages stored in the database</h2>
<c:if test="${not empty localization.exception}"><p>Error: <c:out value="${localization.exception}"/></p></c:if>
<p>Missing keys: <c:out value="${localization.missingKeyCount}"/></p>
<ul>
<c:forEach var="key" items="${localization.missingKeys}"><li><c:out value="${key}"/></li></c:forEach>
</ul>
<p>Invalid keys: <c:out value="${localization.invalidKeyCount}"/></p>
<ul>
<c:forEach var="key" items="${localization.invalidKeys}"><li><c:out value="${key}"/></li></c:forEach>
</ul>
<c:if test="${localization.showUpdateButton}"><p><input type="submit" name="button:updateBundle" value="Update messages"/></p></c:if>
</c:if>

</form>
</body>
</html>
