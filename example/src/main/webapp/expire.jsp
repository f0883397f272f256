<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body>
<!-- example page: expire -->
<p>The session has expired.</p>
<a id="home" href="${fn:escapeXml(requestScope.fallbackContextUrl)}${fn:escapeXml(requestScope.fallbackHomePath)}">Home</a>
</body></html>
