<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<!-- example page: page14 -->
<p id="message">No note was given.</p>
</body></html>
