<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Search indexes</title></head>
<body>
<p>Search indexes rebuilt.</p>
</body>
</html>
