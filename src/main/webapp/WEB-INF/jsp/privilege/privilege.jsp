<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Privileges</title></head>
<body>
<h2>Privilege groups</h2>
<p>Privileges are comma-separated names among:
    <c:forEach items="${privilegeGroup}" var="g">${g.name} </c:forEach> | <a href="sidebar_list">Menus</a></p>
<table border="1" cellpadding="4">
    <tr><th>id</th><th>user group</th><th>privileges</th><th></th></tr>
    <c:forEach items="${privilegeList}" var="row">
        <c:set var="held" value=""/>
        <c:forEach items="${privilegeGroup}" var="g">
            <c:if test="${not empty row[g.name]}"><c:set var="held" value="${held}${empty held ? '' : ','}${g.name}"/></c:if>
        </c:forEach>
        <tr>
            <td>${row.id}</td>
            <td><c:out value="${row.userGroup}"/></td>
            <td>${held}</td>
            <td>
                <form method="post" action="privilege_edit" style="display:inline">
                    <input type="hidden" name="id" value="${row.id}"/>
                    <input name="user_group" value="<c:out value='${row.userGroup}'/>"/>
                    <input name="privilege_value" value="${held}"/>
                    <button type="submit">Save</button>
                </form>
                <a href="privilege_delete?id=${row.id}">delete</a>
            </td>
        </tr>
    </c:forEach>
</table>
<h3>Add a group</h3>
<form method="post" action="privilege_add">
    user group <input name="user_group"/> privileges <input name="privilege_value" value="VIEW"/>
    <button type="submit">Add</button>
</form>
</body>
</html>
