<%-- A REST call of the operation op5, in the place of the web-service module (not part of this
     project) that receives REST calls: like it, the page marks the request as a REST-mode request,
     takes the fault's content type from the call, and hands the request to the operation. --%>
<% request.setAttribute("com.cyderex.struts.REST_MODE", Boolean.TRUE);
   request.setAttribute("wsErrorResponseContentType", request.getParameter("wsErrorResponseContentType")); %>
<jsp:forward page="/operation_op5.do"/>
