/*
 * Spring MVC interceptor that allows or rejects each handler call by role. Servlet paths matching
 * an ignore pattern pass at once. Otherwise the session user's role string, or ANONYMOUS when
 * there is no user, is split on commas, and the call passes if the access executor grants any one
 * role access to the path. If none does, a 403 is sent and handling stops.
 */
package jallalor.auth.web.interceptor;

import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import jallalor.auth.access.IAccessExecutor;
import jallalor.auth.access.impl.JallalorAcceptAccessExecutor;
import jallalor.auth.meta.JallalorUser;
import jallalor.auth.meta.JallalorUserRole;
import jallalor.auth.util.SecurityContextUtil;
import jallalor.libs.holder.WebContextHolder;

public class JallalorAccessInterceptor extends HandlerInterceptorAdapter {

    private List<String> ignoreUrls = Lists.newArrayList();

    static Logger logger = Logger
            .getLogger(JallalorAccessInterceptor.class);

    private static final AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * Default executor until setAccessExecutor replaces it.
     */
    private IAccessExecutor accessExecutor = new JallalorAcceptAccessExecutor();

    @Override
    public boolean preHandle(final HttpServletRequest request,
                             final HttpServletResponse response, final Object handler)
            throws Exception {
        // Only the servlet path is checked here, without path info.
        String target = request.getServletPath();

        // Ignored paths return before the request is stored or any role is looked up.
        for (String url : ignoreUrls) {
            if (antPathMatcher.match(url, target)) {
                logger.info("ignore url : " + target);
                return true;
            }
        }

        // Stored here as well so getSessionUser works even when the authentication filter did not
        // run.
        WebContextHolder.setRequest(request);

        String role = JallalorUserRole.ANONYMOUS.getName();
        JallalorUser sessionUser = SecurityContextUtil.getSessionUser();
        if (sessionUser != null) {
            role = sessionUser.getRole();
        }

        // "admin,user" yields ["admin","user"]; split drops empty tokens, so a null or blank role
        // yields no roles and falls to the NO_ROLE check.
        String[] roles = StringUtils.split(role, ",");
        if (ArrayUtils.isNotEmpty(roles)) {
            for (String r : roles) {
                if (accessExecutor.isAccess(r, target)) {
                    return true;
                }
            }
        } else {
            if (accessExecutor.isAccess(JallalorUserRole.NO_ROLE.getName(), target)) {
                return true;
            }
        }
        // Returning false after the error stops Spring from calling the handler.
        response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "u have no access rights to the url");

        return false;
    }

    public List<String> getIgnoreUrls() {
        return ignoreUrls;
    }

    public void setIgnoreUrls(List<String> ignoreUrls) {
        this.ignoreUrls = ignoreUrls;
    }

    public IAccessExecutor getAccessExecutor() {
        return accessExecutor;
    }

    public void setAccessExecutor(final IAccessExecutor accessExecutor) {
        this.accessExecutor = accessExecutor;
    }

}
