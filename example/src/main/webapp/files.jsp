<%@ page isELIgnored="true" contentType="text/html; charset=UTF-8" import="com.cyderex.rtx.RTXManager, com.cyderex.rtx.validation.CaptchaField" %>
<%@ taglib uri="http://www.cyderex.com/struts/tags" prefix="cyderex" %>
<%-- A stored file and the captcha field's image, each written with the blob tag. --%>
<% pageContext.setAttribute("captcha", CaptchaField.publish(
     (RTXManager) application.getAttribute("com.cyderex.struts.RTX"), session, "captcha1")); %>
<html>
<body>
<a id="file" href="<cyderex:blob value="upload/notes.txt"/>">notes</a>
<img id="captcha" src="<cyderex:blob value="${captcha}"/>"/>
</body>
</html>
