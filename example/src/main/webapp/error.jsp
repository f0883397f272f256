<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,com.cyderex.struts.exceptions.ErrorInterpreter" %>
<% ErrorInterpreter error = new ErrorInterpreter(request); %>
<html><body>
<!-- example page: error -->
<p id="message"><%= error.getMessage(ErrorInterpreter.HTML_FORMAT) %></p>
<ul>
<% for (Iterator i = error.getFixes(ErrorInterpreter.HTML_FORMAT).iterator(); i.hasNext();) { %>
  <li><%= i.next() %></li>
<% } %>
</ul>
</body></html>
