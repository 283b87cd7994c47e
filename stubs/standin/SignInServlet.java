/*
 * Stand-in of the CAS server and of the host application's login, which are not part of this module.
 * /login with a "role" parameter signs in a user of those roles (comma-separated) and goes back to
 * "service", or to the context root; without one it shows a one-field form. /logout ends the session.
 */
package standin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

import jallalor.auth.meta.JallalorUser;
import jallalor.auth.util.SecurityContextUtil;
import jallalor.libs.holder.WebContextHolder;

public class SignInServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getServletPath().endsWith("logout")) {
            request.getSession().invalidate();
            response.sendRedirect(request.getContextPath() + "/login");
            return;
        }
        String role = request.getParameter("role");
        String service = StringUtils.defaultString(request.getParameter("service"));
        if (StringUtils.isNotBlank(role)) {
            WebContextHolder.setRequest(request);
            JallalorUser user = new JallalorUser();
            user.setRole(role.trim());
            SecurityContextUtil.setSessionUser(user);
            response.sendRedirect(service.isEmpty() ? request.getContextPath() + "/" : service);
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body><h3>Sign in (stand-in)</h3><form method=\"post\">"
                + "Roles: <input name=\"role\" value=\"ADMIN\"/>"
                + "<input type=\"hidden\" name=\"service\" value=\"" + HtmlUtils.htmlEscape(service) + "\"/>"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
