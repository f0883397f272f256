<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.cyderex.com/struts/tags" prefix="cyderex" %>
<cyderex:page page="page10">
<html><body>
<!-- example page: page10 -->
<p id="unit">${pageScope.x4text}</p>
<p id="baseURI">${pageScope.wrBaseURI}</p>
<p id="formBean">${pageScope.page10FormBean.map.lastURL}</p>
<p id="datePattern">${pageScope.datePattern}</p>
<p id="hello">${pageScope.c4hello}</p>
<a id="product" href="<cyderex:Link link="ln4"/>">product</a>
<cyderex:Link link="ln3" id="itemURL"><a id="item" href="${itemURL}">item</a></cyderex:Link>
<p id="abbreviate">${cyderex:abbreviate(x4text, 8)}</p>
<p id="encodeURL">${cyderex:encodeURL('files/my notes.txt', pageContext)}</p>
<p id="startOperation">${cyderex:getStartOperation(pageContext)}</p>
<p id="accessible">${cyderex:isTargetAccessible('ln4', pageContext)}</p>
<p id="inaccessible">${cyderex:isTargetAccessible('ln5', pageContext)}</p>
<p id="condition">${cyderex:evaluateCondition('c4hello', '', pageContext)}</p>
<p id="layout">${cyderex:expandLayoutResourceContent('x4greeting', '', pageContext)}</p>
<p id="refreshed">${cyderex:isLayoutRefreshed('x4main', pageContext)}</p>
<p id="window">${cyderex:isWindow(pageContext)}</p>
</body></html>
</cyderex:page>
