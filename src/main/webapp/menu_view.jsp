<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The signed-in user's menu. A role reaches it through a menu row whose web_servlet is "menu" and the VIEW privilege. --%>
<html>
<head><title>Menu</title></head>
<body>
<h2>Menu</h2>
<ul>
    <c:forEach items="${sidebar}" var="menu">
        <li class="<c:out value='${menu.className}'/>"><a href="<c:out value='${menu.href}'/>"><c:out value="${menu.span}"/></a>
            <ul>
                <c:forEach items="${menu.listUl}" var="child">
                    <li><a href="<c:out value='${child.href}'/>"><c:out value="${child.span}"/></a></li>
                </c:forEach>
            </ul>
        </li>
    </c:forEach>
</ul>
<p><a href="logout">Sign out</a></p>
</body>
</html>
