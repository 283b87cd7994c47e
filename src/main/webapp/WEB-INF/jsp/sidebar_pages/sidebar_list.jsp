<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Menus</title></head>
<body>
<h2>Menus</h2>
<p><a href="sidebar_add">Add a menu</a> | <a href="sidebar_refresh">Refresh the menu cache</a> | <a href="privilege_list">Privileges</a> | <a href="menu_view.jsp">My menu</a></p>
<table border="1" cellpadding="4">
    <tr><th>id</th><th>li</th><th>class_name</th><th>href</th><th>span</th><th>web_servlet</th><th>parent</th><th>role</th><th>sort</th><th>frequency</th><th></th></tr>
    <c:forEach items="${sidebarList}" var="row">
        <tr>
            <td>${row.id}</td>
            <td><c:out value="${row.li}"/></td>
            <td><c:out value="${row.className}"/></td>
            <td><c:out value="${row.href}"/></td>
            <td><c:out value="${row.span}"/></td>
            <td><c:out value="${row.webServlet}"/></td>
            <td>${row.parent}</td>
            <td><c:out value="${row.role}"/></td>
            <td>${row.sort}</td>
            <td>${row.frequency}</td>
            <td><a href="sidebar_edit?id=${row.id}">edit</a> <a href="sidebar_delete?id=${row.id}">delete</a></td>
        </tr>
    </c:forEach>
</table>
</body>
</html>
