/*
 * Servlet filter that sends unauthenticated requests for protected paths to a login page. It first
 * stores the request and response in WebContextHolder, so SecurityContextUtil can find the
 * session, then asks AuthUrlPattern whether the path is protected. A protected request with a
 * session user or a non-blank ticket parameter goes on down the chain; any other is redirected to
 * loginUrl, carrying the full original URL in the service parameter. All settings come through
 * setters, which must be called before the first request.
 */
package jallalor.auth.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jasig.cas.client.util.CommonUtils;

import jallalor.auth.meta.JallalorUser;
import jallalor.auth.util.AuthUrlPattern;
import jallalor.auth.util.SecurityContextUtil;
import jallalor.libs.holder.WebContextHolder;

public class JallalorAuthenticationFilter implements Filter {

    /**
     * loginUrl and serverName start empty and must be configured, or the redirect target is built
     * from empty strings.
     */
    private String loginUrl = "";
    private String serverName = "";
    /**
     * Request parameter names read for the ticket and written for the return URL.
     */
    private String artifactParameterName = "ticket";
    private String serviceParameterName = "service";
    private AuthUrlPattern authUrlPattern;

    static Logger logger = Logger.getLogger(JallalorAuthenticationFilter.class);

    /**
     * Nothing is read from FilterConfig; setters supply the configuration.
     */
    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(final ServletRequest servletRequest,
                         final ServletResponse servletResponse, final FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Must happen before getSessionUser below, which reads the request from the holder.
        WebContextHolder.setRequest(request);
        WebContextHolder.setResponse(response);

        // pathInfo may be null, so it becomes ""; servlet path "/app" with path info "/list" gives
        // "/app/list".
        String target = request.getServletPath()
                + StringUtils.defaultString(request.getPathInfo());
        // With no AuthUrlPattern set, every path is treated as protected.
        if (authUrlPattern != null && !authUrlPattern.isCasProtectedUrl(target)) {
            if (logger.isDebugEnabled()) {
                logger.debug(request.getRequestURI() + " should exclude");
            }
            chain.doFilter(request, response);
            return;
        }

        JallalorUser sessionUser = SecurityContextUtil.getSessionUser();
        String ticket = CommonUtils.safeGetParameter(request,
                artifactParameterName);
        if (sessionUser != null) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        } else if (StringUtils.isNotBlank(ticket)) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        // The query string is kept so the login page can return to the exact URL; "/app/list" with
        // "a=1" becomes "/app/list?a=1", then serverName is prefixed.
        String queryStr = request.getQueryString();
        if (StringUtils.isNotBlank(queryStr)) {
            target += "?" + queryStr;
        }
        String serviceUrl = serverName + target;

        // CAS client builds loginUrl plus the service parameter holding the encoded serviceUrl;
        // the two false flags turn off renew and gateway.
        String urlToRedirectTo = CommonUtils.constructRedirectUrl(loginUrl,
                serviceParameterName, serviceUrl, false, false);
        response.sendRedirect(urlToRedirectTo);
    }

    /**
     * No resources are held, so nothing to release.
     */
    public void destroy() {
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public AuthUrlPattern getAuthUrlPattern() {
        return authUrlPattern;
    }

    public void setAuthUrlPattern(final AuthUrlPattern authUrlPattern) {
        this.authUrlPattern = authUrlPattern;
    }

    public String getArtifactParameterName() {
        return artifactParameterName;
    }

    public void setArtifactParameterName(String artifactParameterName) {
        this.artifactParameterName = artifactParameterName;
    }

    public String getServiceParameterName() {
        return serviceParameterName;
    }

    public void setServiceParameterName(String serviceParameterName) {
        this.serviceParameterName = serviceParameterName;
    }

}
