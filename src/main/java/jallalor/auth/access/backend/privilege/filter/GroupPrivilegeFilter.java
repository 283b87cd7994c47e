/*
 * Servlet filter that gates each request by the session user's group and a four-flag privilege
 * bitmask, and also serves the screens that list, add, edit and delete privilege rows. Login and
 * logout pages pass unchecked, and requests without a session user are redirected to login. A
 * super-group user passes everything and is the only one this filter serves the privilege screens
 * to. Other users need every privilege named in the path granted by their group's row. Any failure
 * is rethrown as ServletException.
 */
package jallalor.auth.access.backend.privilege.filter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import jallalor.auth.access.backend.privilege.access.GroupPrivilegeExecutor;
import jallalor.auth.access.backend.privilege.bean.PrivilegeBean;
import jallalor.auth.access.backend.sidebar.filter.SidebarAcceptShowFilter;
import jallalor.auth.meta.JallalorUser;
import jallalor.auth.util.SecurityContextUtil;
import jallalor.libs.holder.WebContextHolder;

@Service
public class GroupPrivilegeFilter implements Filter {

    /**
     * Page forwarded to when a signed-in user lacks the needed flags or their groups have no
     * privilege row.
     */
    private String SIDEBAR_PAGE_EXCEPTION = "/WEB-INF/jsp/sidebar/sidebar_exception.jsp";
    /**
     * Role that skips bitmask checks and manages privilege rows. It is compared with equals, so
     * case matters.
     */
    private String USER_SUPER_CLIENT_GROUP = "ADMIN";
    private String PRIVILEGE_PAGE = "/WEB-INF/jsp/privilege/privilege.jsp";

    /**
     * Empty until the first request without a session user, which stores its context path plus a
     * slash here unless the setter supplied one. It is shared by all requests through this filter
     * instance.
     */
    private String ROOT_PATH = "";

    private GroupPrivilegeExecutor groupPrivilegeExecutor;

    public enum PRIVILEGE {
        /**
         * Bit flags 1, 2, 4 and 8. A stored value is their sum, so 5 grants VIEW and EDIT.
         */
        VIEW((int) Math.pow(2, 0)), ADD((int) Math.pow(2, 1)), EDIT((int) Math.pow(2, 2)), DELETE((int) Math.pow(2, 3));

        public int value;

        PRIVILEGE(int v) {
            this.value = v;
        }
    }


    /**
     * Matched as substrings of the request path, in this order, to choose the privilege-screen
     * action.
     */
    enum PRIVILEGE_URI {
        privilege_list, privilege_add, privilege_edit, privilege_delete
    }

    enum LOG_IN_OUT {
        login, logout
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws ServletException {
        try {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            // Path inside the application with no query string. Only the segment after the last
            // slash is used by the login and logout test.
            String requestUri = request.getServletPath()
                    + (request.getPathInfo() == null ? "" : request.getPathInfo());
            String lastSegment = requestUri.substring(requestUri.lastIndexOf('/') + 1);

            WebContextHolder.setRequest(request);
            WebContextHolder.setResponse(response);

            JallalorUser user = SecurityContextUtil.getSessionUser();// session user

            // -------------------------------------------------
            // Access is allowed, note that the log in and out of the page access
            // -------------------------------------------------
            if ((StringUtils.isNotBlank(LOG_IN_OUT.login.name()) && SidebarAcceptShowFilter.isPage(lastSegment, LOG_IN_OUT.login.name())) ||
                    (StringUtils.isNotBlank(LOG_IN_OUT.logout.name()) && SidebarAcceptShowFilter.isPage(lastSegment, LOG_IN_OUT.logout.name()))) {
                chain.doFilter(servletRequest, servletResponse);
                return;
            }

            // -------------------------------------------------
            // super administrator
            // -------------------------------------------------
            if (user != null) {
                if (user.getRole().equals(USER_SUPER_CLIENT_GROUP)) {
                    // privilege_list is tried first, so a path containing several action words is
                    // handled as the first one in this order.
                    if (requestUri.indexOf(PRIVILEGE_URI.privilege_list.name()) > -1) {
                        request.setAttribute("privilegeList", autoPageList(groupPrivilegeExecutor.getAll()));
                        request.setAttribute("privilegeGroup", autoPageGroup());

                        request.getRequestDispatcher(PRIVILEGE_PAGE).forward(request, response);
                        return;
                    }
                    else if (requestUri.indexOf(PRIVILEGE_URI.privilege_add.name()) > -1) {
                        // privilege_value holds comma-separated PRIVILEGE names, which
                        // autoPrivilege turns into a bitmask.
                        groupPrivilegeExecutor.add(request.getParameter("user_group"),
                                autoPrivilege(request.getParameter("privilege_value")));
                        request.setAttribute("privilegeList", autoPageList(groupPrivilegeExecutor.getAll()));
                        request.setAttribute("privilegeGroup", autoPageGroup());

                        request.getRequestDispatcher(PRIVILEGE_PAGE).forward(request, response);
                        return;
                    } else if (requestUri.indexOf(PRIVILEGE_URI.privilege_edit.name()) > -1) {

                        // A missing or non-numeric id makes parseInt throw; the outer catch turns
                        // this into a ServletException.
                        groupPrivilegeExecutor.update(
                                Integer.parseInt(request.getParameter("id")),
                                request.getParameter("user_group"),
                                autoPrivilege(request.getParameter("privilege_value")));
                        request.setAttribute("privilegeList", autoPageList(groupPrivilegeExecutor.getAll()));
                        request.setAttribute("privilegeGroup", autoPageGroup());

                        request.getRequestDispatcher(PRIVILEGE_PAGE).forward(request, response);
                        return;

                    } else if (requestUri.indexOf(PRIVILEGE_URI.privilege_delete.name()) > -1) {
                        groupPrivilegeExecutor.delete(Integer.parseInt(request.getParameter("id")));
                        request.setAttribute("privilegeList", autoPageList(groupPrivilegeExecutor.getAll()));
                        request.setAttribute("privilegeGroup", autoPageGroup());

                        request.getRequestDispatcher(PRIVILEGE_PAGE).forward(request, response);
                        return;
                    }

                    // Super-group requests for anything other than the privilege screens pass with
                    // no bitmask check.
                    chain.doFilter(servletRequest, response);// Access is allowed
                    return;
                }

                // The first group in the comma-separated role that has a row decides.
                PrivilegeBean privilegeBean = groupPrivilegeExecutor.get(user.getRole());
                if (privilegeBean != null) {
                    int privilegeValue = privilegeBean.getPrivilegeValue();
                    // every privilege that the path names is needed
                    int namedValue = 0;
                    for (PRIVILEGE privilege : PRIVILEGE.values()) {
                        if (requestUri.toLowerCase().indexOf(privilege.name().toLowerCase()) > -1) {
                            namedValue += privilege.value;
                        }
                    }
                    // True only when every named flag is granted. Mask 5 with path "item/delete"
                    // gives 5 & 8 = 0, so the check fails.
                    boolean hasNamed = (privilegeValue & namedValue) == namedValue;

                    // A path containing "list" passes once its named flags are granted, even if it
                    // names no privilege.
                    if (hasNamed && requestUri.toLowerCase().indexOf("list") > -1) {
                        chain.doFilter(servletRequest, response);// Access is allowed
                        return;
                    }

                    for (PRIVILEGE privilege : PRIVILEGE.values()) {
                        // Otherwise the path must name a granted flag. With mask 5, "item/edit"
                        // matches EDIT and passes, while a path naming nothing reaches the denial
                        // page.
                        if (hasNamed && ((privilegeValue & privilege.value) == privilege.value)
                                &&
                                requestUri.toLowerCase().indexOf(privilege.name().toLowerCase()) > -1) {
                            chain.doFilter(servletRequest, response);// Access is allowed
                            return;
                        }
                    }
                    request.getRequestDispatcher(SIDEBAR_PAGE_EXCEPTION).forward(request, response);
                } else {
                    request.getRequestDispatcher(SIDEBAR_PAGE_EXCEPTION).forward(request, response);
                }
            } else {
                if (StringUtils.isBlank(ROOT_PATH)) {
                    ROOT_PATH = request.getContextPath() + "/";
                }
                // Redirects to the context path plus "login", for example "/app/login".
                response.sendRedirect(ROOT_PATH + LOG_IN_OUT.login.name());
            }
        } catch (Throwable t) {
            // Catching Throwable also wraps runtime errors, such as unknown privilege names or bad
            // ids.
            throw new ServletException(t);
        }
    }

    /**
     * Adds the flag of each non-blank name, so "VIEW,EDIT" gives 5 and an empty string gives 0. A
     * repeated name is added again. A name that doesn't exactly match a constant makes valueOf
     * throw.
     */
    public int autoPrivilege(String privilegeValue) {
        String[] privileges = privilegeValue.split(",");
        int value = 0;
        for (String name : privileges) {
            if (StringUtils.isNotBlank(name)) {
                value += PRIVILEGE.valueOf(name).value;
            }
        }
        return value;
    }

    /**
     * Builds one map per row holding userGroup, id and one key per granted flag. Mask 5 yields
     * VIEW=1 and EDIT=4, and absent flags get no key. Empty input gives an empty list.
     */
    public List<Map<String, Object>> autoPageList(List<PrivilegeBean> privilegeBeans) {
        List<Map<String, Object>> list = Lists.newArrayList();
        if (!privilegeBeans.isEmpty()) {
            for (PrivilegeBean bean : privilegeBeans) {
                Map<String, Object> map = Maps.newHashMap();
                map.put("userGroup", bean.getUserGroup());
                map.put("id", bean.getId());
                int privilegeValue = bean.getPrivilegeValue();
                for (PRIVILEGE privilege : PRIVILEGE.values()) {
                    if ((privilegeValue & privilege.value) == privilege.value) {
                        map.put(privilege.name(), privilege.value);
                    }
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Every flag's name and value in declaration order, for the page's privilege choices.
     */
    public List<Map<String, Object>> autoPageGroup() {
        List<Map<String, Object>> list = Lists.newArrayList();
        for (PRIVILEGE privilege : PRIVILEGE.values()) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("name", privilege.name());
            map.put("value", privilege.value);
            list.add(map);
        }
        return list;
    }

    public String getUSER_SUPER_CLIENT_GROUP() {
        return USER_SUPER_CLIENT_GROUP;
    }

    public void setUSER_SUPER_CLIENT_GROUP(String USER_SUPER_CLIENT_GROUP) {
        this.USER_SUPER_CLIENT_GROUP = USER_SUPER_CLIENT_GROUP;
    }

    public String getPRIVILEGE_PAGE() {
        return PRIVILEGE_PAGE;
    }

    public void setPRIVILEGE_PAGE(String PRIVILEGE_PAGE) {
        this.PRIVILEGE_PAGE = PRIVILEGE_PAGE;
    }

    public String getROOT_PATH() {
        return ROOT_PATH;
    }

    public void setROOT_PATH(String ROOT_PATH) {
        this.ROOT_PATH = ROOT_PATH;
    }

    public GroupPrivilegeExecutor getGroupPrivilegeExecutor() {
        return groupPrivilegeExecutor;
    }

    public void setGroupPrivilegeExecutor(GroupPrivilegeExecutor groupPrivilegeExecutor) {
        this.groupPrivilegeExecutor = groupPrivilegeExecutor;
    }
}
