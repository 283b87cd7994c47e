<%@ include file="sidebar_add.jsp" %>
