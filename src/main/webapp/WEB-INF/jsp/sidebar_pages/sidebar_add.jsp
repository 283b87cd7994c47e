<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The menu form: empty to add a menu; filled from "bean" to edit one (sidebar_edit.jsp) --%>
<c:set var="action" value="${empty bean ? 'sidebar_add' : 'sidebar_edit'}"/>
<html>
<head><title>${empty bean ? 'Add a menu' : 'Edit a menu'}</title></head>
<body>
<h2>${empty bean ? 'Add a menu' : 'Edit a menu'}</h2>
<form method="post" action="${action}">
    <c:if test="${not empty bean}"><input type="hidden" name="id" value="${bean.id}"/></c:if>
    <p>li <input name="li" value="<c:out value='${bean.li}'/>"/></p>
    <p>class_name <input name="class_name" value="<c:out value='${bean.className}'/>"/></p>
    <p>href <input name="href" value="<c:out value='${bean.href}'/>"/></p>
    <p>span <input name="span" value="<c:out value='${bean.span}'/>"/></p>
    <p>web_servlet <input name="web_servlet" value="<c:out value='${bean.webServlet}'/>"/></p>
    <p>parent <select name="parent">
        <option value="0">(top menu)</option>
        <c:forEach items="${parents}" var="p">
            <option value="${p.id}" ${p.id == bean.parent ? 'selected' : ''}><c:out value="${p.span}"/></option>
        </c:forEach>
    </select></p>
    <p>role <input name="role" value="<c:out value='${bean.role}'/>"/> (comma-separated)</p>
    <p>sort <input name="sort" value="${empty bean ? 0 : bean.sort}"/></p>
    <button type="submit">Save</button> <a href="sidebar_list">Back</a>
</form>
</body>
</html>
