<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><body>
<!-- example page: page4 -->
<form method="post" action="form_page4.do" enctype="multipart/form-data">
<input type="hidden" name="lastURL" value="<c:out value="${requestScope.lastURL}"/>"/>
<input type="hidden" name="ln2" value="<c:out value="${requestScope.lastURL}"/>"/>
<input type="hidden" name="CSRFToken" value="<%= com.cyderex.struts.Requests.getExpectedSynchronizerToken(request) %>"/>
<input type="text" name="customer" value="<c:out value="${sessionScope.page4FormBean.map.customer}"/>"/>
<p id="customerError"><html:errors property="customer"/></p>
<input type="text" name="quantity" value="<c:out value="${sessionScope.page4FormBean.map.quantity}"/>"/>
<p id="quantityError"><html:errors property="quantity"/></p>
<input type="file" name="attachment"/>
<input type="submit" name="button:ln2" value="Order"/>
</form>
</body></html>
