<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Not allowed</title></head>
<body>
<h2>Not allowed</h2>
<p>This page is not allowed for your account. <a href="${pageContext.request.contextPath}/logout">Sign out</a></p>
</body>
</html>
