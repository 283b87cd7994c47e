<%@ include file="../sidebar_pages/sidebar_exception.jsp" %>
