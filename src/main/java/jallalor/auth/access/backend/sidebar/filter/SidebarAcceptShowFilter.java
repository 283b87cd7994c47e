/*
 * Runs as a servlet filter that uses the session user's comma-separated roles to decide what
 * happens to each request. Login and logout pages pass straight through, and anonymous requests
 * are redirected to the login page. Admin roles get built-in sidebar maintenance pages backed by
 * the executor. Other users may reach only pages named in the web-servlet lists of their sidebar
 * entries. initCache builds those entries per role into the shared cache, and every admin write or
 * refresh clears that cache so the next request reloads it from the executor.
 */
package jallalor.auth.access.backend.sidebar.filter;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import jallalor.auth.access.backend.sidebar.access.ISidebarAcceptAccessExecutor;
import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.auth.meta.JallalorUser;
import jallalor.auth.util.SecurityContextUtil;
import jallalor.libs.holder.WebContextHolder;

@Service
public class SidebarAcceptShowFilter implements Filter {

	//有完整权限的用户组
	private String USER_SUPER_CLIENT_GROUP = "ADMIN";

	/**
	 * Second admin role name: a user holding either this or the super group takes the admin branch
	 * in doFilter.
	 */
	private String SERVER_ADMIN = "ADMIN";

	//用户组前缀，为空时不按前缀过滤
	private String SERVER_ALIAS = "";

	//左侧栏列表和搜索的界面jsp地址
	private String SIDEBAR_PAGE_LIST = "/WEB-INF/jsp/sidebar_pages/sidebar_list.jsp";

	//错误页url
	private String SIDEBAR_PAGE_EXCEPTION= "/WEB-INF/jsp/sidebar_pages/sidebar_exception.jsp";
	
	//增加左侧栏条目的界面jsp地址
	private String SIDEBAR_PAGE_ADD = "/WEB-INF/jsp/sidebar_pages/sidebar_add.jsp";
	
	//修改左侧栏条目的界面jsp地址
	private String SIDEBAR_PAGE_EDIT = "/WEB-INF/jsp/sidebar_pages/sidebar_edit.jsp";
	
	/**
	 * Prefix for the login redirect; when blank it is filled from the first anonymous request's
	 * context path and kept for later requests.
	 */
	private String ROOT_PATH = "";

	//所有界面都用到的公共url，逗号分隔，不要结尾跟着斜线。
	private String COMMON_URL = "user_password,user_edit,upload_preparing";
	
	//视图跳转链接
	enum SIDEBAR_URI{sidebar_list, sidebar_add, sidebar_edit,sidebar_refresh,sidebar_delete};

	//登入/登出
	enum LOG_IN_OUT {login, logout};

	/**
	 * 缓存用户组下的左侧导航实体Bean <br/>
	 * key:用户组, value:左侧栏列表<br/>
	 */
	public ConcurrentHashMap<String, List<SidebarBean>> cache = new ConcurrentHashMap<String, List<SidebarBean>>();

	/**
	 * Supplies sidebar data and write operations to doFilter and initCache; it is set only through
	 * its setter, so it must be set before the first logged-in request.
	 */
	private ISidebarAcceptAccessExecutor sidebarAcceptAccessExecutor;

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@SuppressWarnings("deprecation")
	@Override public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws ServletException {

		// Any failure, including IO errors from forward or redirect, is caught below and rethrown
		// inside a ServletException, the only checked exception doFilter declares.
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;

			/* 请求url */
			String requestUri = request.getRequestURI();
			// Page address with its query string, minus any ticket parameters; it is used only as
			// the key passed to increase when a non-admin request is allowed.
			String requestParamUri = autoHref(request.getServletPath(),request.getQueryString());
			/* 容器解析后的请求路径（已解码、规范化，不含路径参数） */
			String requestPath = request.getContextPath() + request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
			// Text after the last slash, e.g. "/app/login.do" gives "login.do", which the login
			// and logout test below accepts.
			String lastSegment = requestPath.substring(requestPath.lastIndexOf('/') + 1);

			WebContextHolder.setRequest(request);
			WebContextHolder.setResponse(response);
			
			//获得用户登录
			JallalorUser user = SecurityContextUtil.getSessionUser();

			//登入页面和登出不做处理
			if ((StringUtils.isNotBlank(LOG_IN_OUT.login.name()) && isPage(lastSegment, LOG_IN_OUT.login.name())) ||
					(StringUtils.isNotBlank(LOG_IN_OUT.logout.name()) && isPage(lastSegment, LOG_IN_OUT.logout.name()))) {
				chain.doFilter(servletRequest, servletResponse);
				return;
			}
			//用户已经登录
			if (user != null) {
				//获取用户权限和有权限界面信息
				List<SidebarBean> sidebar = initCache(SERVER_ALIAS, user.getRole());
				// The merged sidebar of all the user's roles is placed on the request for admins
				// and non-admins alike, before any forward or pass-through.
				request.setAttribute("sidebar", sidebar);

				// 判断用户的权限，假设是系统管理员，则直接忽略逻辑
				String[] roles = StringUtils.split(user.getRole(), ",");
				//假设用户权限组里有管理员权限
				if (ArrayUtils.indexOf(roles, SERVER_ADMIN) >= 0 || ArrayUtils.indexOf(roles, USER_SUPER_CLIENT_GROUP) >= 0) {
					//假设请求url包含sidebar_list
					if (requestUri.indexOf(SIDEBAR_URI.sidebar_list.name()) > -1) {
						// Branches are tried in order by plain substring of the raw URI, so a URI
						// containing both sidebar_list and another action name is handled as the
						// list page.
						request.setAttribute("sidebarList", sidebarAcceptAccessExecutor.getAll());
						request.setAttribute("parents", sidebarAcceptAccessExecutor.getAllParent(USER_SUPER_CLIENT_GROUP));
						request.getRequestDispatcher(SIDEBAR_PAGE_LIST).forward(request, response);
						return;
					}
					//假设请求url包含sidebar_add
					else if (requestUri.indexOf(SIDEBAR_URI.sidebar_add.name()) > -1) {
						//获取jsp页面提交请求后的实体Bean信息
						if ("POST".equals(request.getMethod().toUpperCase())) {
							// A new bean is built from the form fields; after saving, the redirect
							// goes to sidebar_list relative to the current path.
							SidebarBean bean = buildBean(request);
							sidebarAcceptAccessExecutor.add(bean);
							//清空所有用户组的权限缓存
							cache.clear();
							response.sendRedirect(SIDEBAR_URI.sidebar_list.name());
							return;
						}
						//jsp页面请求
						else {
							request.setAttribute("parents", sidebarAcceptAccessExecutor.getAllParent(USER_SUPER_CLIENT_GROUP));
							request.getRequestDispatcher(SIDEBAR_PAGE_ADD).forward(request, response);
							return;
						}
					}
					//假设请求url包含sidebar_refresh
					else if (requestUri.indexOf(SIDEBAR_URI.sidebar_refresh.name()) > -1) {
						//清空用户组缓存信息，下次请求时重新加载
						cache.clear();
						// Ends the request without forward or redirect; the cleared cache is
						// rebuilt lazily by initCache on later requests.
						return;
					}
					//左侧栏编辑内容的提交请求
					else if (requestUri.indexOf(SIDEBAR_URI.sidebar_edit.name()) > -1 && "POST".equals(request.getMethod().toUpperCase())) {
						//修改角色
						if (NumberUtils.toInt(request.getParameter("type")) == 1) {
							// NumberUtils.toInt gives 0 for a missing or non-numeric type, which
							// falls through to the full-bean update; type 1 changes only the role
							// of entry id to value.
							sidebarAcceptAccessExecutor.updateRole(NumberUtils.toInt(request.getParameter("id")), request.getParameter("value"));
							cache.clear();
							return;
						}
						//修改列表span信息
						else if (NumberUtils.toInt(request.getParameter("type")) == 2) {
							sidebarAcceptAccessExecutor.updateSpan(NumberUtils.toInt(request.getParameter("id")), request.getParameter("value"));
							cache.clear();
							return;
						}
						//修改实体bean信息
						else {
							// Full update: every field comes from the form, and the id comes from
							// the id parameter, or 0 if it is missing or not a number.
							SidebarBean bean = buildBean(request);
							bean.setId(NumberUtils.toInt(request.getParameter("id")));
							sidebarAcceptAccessExecutor.update(bean);
							cache.clear();
							response.sendRedirect(SIDEBAR_URI.sidebar_list.name());
							return;
						}
					}					
					//jsp界面请求
					else if (requestUri.indexOf(SIDEBAR_URI.sidebar_edit.name()) > -1 && "GET".equals(request.getMethod().toUpperCase())) {
						// Only GET reaches the edit form; a request to the edit URI that is
						// neither POST nor GET falls through to the chain.
						request.setAttribute("parents", sidebarAcceptAccessExecutor.getAllParent(USER_SUPER_CLIENT_GROUP));
						request.setAttribute("bean", sidebarAcceptAccessExecutor.get(NumberUtils.toInt(request.getParameter("id"))));
						request.getRequestDispatcher(SIDEBAR_PAGE_EDIT).forward(request, response);
						return;
					}
					
					else if (requestUri.indexOf(SIDEBAR_URI.sidebar_delete.name()) > -1) {
						// A missing or non-numeric id becomes 0.
						sidebarAcceptAccessExecutor.delete(NumberUtils.toInt(request.getParameter("id"), 0));
						cache.clear();
						response.sendRedirect(SIDEBAR_URI.sidebar_list.name());
						return;
					}
					// Any other URI reached by an admin passes on with no page check.
					chain.doFilter(servletRequest, response);
					return;
				} 
				//假设不是管理员，拥有哪个权限就能访问哪个权限的页面,否则跳转到exception界面告知无权限
				else {
					// With no sidebar entries across all the user's roles, no page is allowed.
					if(sidebar == null || sidebar.isEmpty()) {
						request.getRequestDispatcher(SIDEBAR_PAGE_EXCEPTION).forward(request, response);
						
					}else {
						//从该用户组的缓存权限中获取各个界面权限 再进行判断用户能否访问这个页面
						for (SidebarBean bean : sidebar) {
							// Each list was built by initCache as comma-separated names ending
							// with COMMON_URL, so the common pages are open to any user with at
							// least one entry; blank items are skipped.
							for(String webServlet :bean.getWebServlet().split(",")) {
								if (StringUtils.isNotBlank(webServlet) && coversPath(requestPath, webServlet)) {
									// The first entry whose list covers the path wins: its visit
									// is recorded with the cleaned URL and the request passes on.
									sidebarAcceptAccessExecutor.increase(requestParamUri, bean);
									chain.doFilter(servletRequest, response);
									return;
								}
							}
						}
						// No entry covered the path, so the user is shown the error page.
						request.getRequestDispatcher(SIDEBAR_PAGE_EXCEPTION).forward(request, response);
					}
					return;
				}
			} 
			//用户未登录，跳转到登录界面
			else {
				// Filled once from the context path, e.g. "/app" gives "/app/", so the redirect
				// below goes to "/app/login".
				if (StringUtils.isBlank(ROOT_PATH)) {
					ROOT_PATH = request.getContextPath() + "/";
				}
				response.sendRedirect(ROOT_PATH + LOG_IN_OUT.login.name());
			}	
		} 
		//全局捕捉
		catch (Throwable t) {
			throw new ServletException(t);
		}	
	}


	public static boolean isPage(String segment, String name) {
		// Matches the exact name or the name followed by an extension, e.g. "login" and
		// "login.jsp" but not "loginx".
		return segment.equals(name) || segment.startsWith(name + ".");
	}

	//界面名须从路径的某一段开头，且不在一个词的中间结束
	private static boolean coversPath(String path, String webServlet) {
		// The name must follow a slash and must either end in a non-alphanumeric character or be
		// followed by one; "user_edit" covers "/app/user_edit.do" but not "/app/user_editor",
		// while a name ending in "/" needs no boundary.
		return Pattern.compile("/" + Pattern.quote(StringUtils.removeStart(webServlet, "/"))
				+ "(?:(?<![A-Za-z0-9])|(?![A-Za-z0-9]))").matcher(path).find();
	}

	/**
	 * 获取左侧栏每个用户组ul标签内部li信息
	 *
	 */
	@SuppressWarnings("unchecked")
	public List<SidebarBean> initCache(String alias, String userRoles) {
		//获取可以访问的用户组
		String[] rolesTemp = StringUtils.split(userRoles, ",");
		//将每个用户组添加到缓存 键为用户组 值为左侧栏列表
		for(String userRole :rolesTemp) {
			//alias为空、userRole以alias开头或为超级用户组时，继续initCache操作
			if(StringUtils.isBlank(alias) || userRole.startsWith(alias) ||  userRole.equals(USER_SUPER_CLIENT_GROUP)) {
				// Cached lists are reused, but a missing or empty one is reloaded on every call.
				List<SidebarBean> list=cache.get(userRole);
				if (list == null || list.isEmpty()) {
					// Parents come from the executor for this role; each parent's children are
					// then fetched for the same role.
					list = sidebarAcceptAccessExecutor.getAllParent(userRole);
					for (SidebarBean bean : list) {
						//开始为每个左侧栏父标签添加子标签
						List<SidebarBean> childList = sidebarAcceptAccessExecutor.getChildByParent(bean.getId(), userRole);
						if (!childList.isEmpty()) {
							bean.setListUl(childList);
							// A parent's own web-servlet value is replaced by its children's
							// values, e.g. children "a" and "b" give "a,b," followed by
							// COMMON_URL.
							String webServlet="";
							for(SidebarBean child :childList) {
								webServlet += child.getWebServlet()+",";
							}
							webServlet = webServlet+COMMON_URL;
							bean.setWebServlet(webServlet);
						}else {
							// A parent with no children keeps its own value with COMMON_URL
							// appended.
							bean.setWebServlet(bean.getWebServlet()+","+COMMON_URL);
						}
					}
					// The cache is keyed by the single role, so users who share a role share the
					// same bean objects.
					cache.put(userRole, list);
				}
			}
		}
		// The second loop reads the cache for every role, so a role skipped by the alias check
		// adds only what the cache already holds for it.
		List<SidebarBean> list =Lists.newArrayList();
		//每个用户组获取对应的界面权限信息
		for(String userRole :rolesTemp) {
			List<SidebarBean> tmpList=cache.get(userRole);
			if(CollectionUtils.isNotEmpty(tmpList)){
				list.addAll(tmpList);
			}
		}
		return list;
	}

	/**
	 * 前端jsp请求和提交实体后构建实体Bean
	 */
	public SidebarBean buildBean(HttpServletRequest request) {
		SidebarBean bean = new SidebarBean();
		bean.setClassName(request.getParameter("class_name"));
		bean.setHref(request.getParameter("href"));
		bean.setLi(request.getParameter("li"));
		// Missing or non-numeric parent and sort values become 0.
		bean.setParent(NumberUtils.toInt(request.getParameter("parent"), 0));
		bean.setRole(request.getParameter("role"));
		bean.setSort(NumberUtils.toInt(request.getParameter("sort"), 0));
		bean.setWebServlet(request.getParameter("web_servlet"));
		bean.setSpan(request.getParameter("span"));
		
		return bean;
	}
	
	/**
	 * 自动整理成完整的url
	 * @param url 基本url
	 * @param params 请求参数
	 */
	public String autoHref(String url, String params) {
		String result = url;
		if(StringUtils.isNotBlank(params)) {
			result = result + "?";
			String[] paramsTemp = params.split("&");
			for(String param :paramsTemp) {
				// A parameter with no "=" still yields its whole text as the name.
				String[] paramTemp = param.split("=");
				//跳过ticket参数
				if(!"ticket".equals(paramTemp[0])) {
					result = result + param + "&";
				}
			}
			// Drops the trailing "&", or the "?" if every parameter was a ticket, e.g. "/p" with
			// "a=1&ticket=x" gives "/p?a=1", and "ticket=x" alone gives "/p".
			result = result.substring(0, result.length()-1);
		}
		return result;
	}

	public ISidebarAcceptAccessExecutor getSidebarAcceptAccessExecutor() {
		return sidebarAcceptAccessExecutor;
	}

	public void setSidebarAcceptAccessExecutor(ISidebarAcceptAccessExecutor sidebarAcceptAccessExecutor) {
		this.sidebarAcceptAccessExecutor = sidebarAcceptAccessExecutor;
	}

	/**
	 * These setters let configuration replace the defaults; none of them clears the cache.
	 */
	public void setSERVER_ADMIN(String sERVER_ADMIN) {
		SERVER_ADMIN = sERVER_ADMIN;
	}

	public void setUSER_SUPER_CLIENT_GROUP(String uSER_SUPER_CLIENT_GROUP) {
		USER_SUPER_CLIENT_GROUP = uSER_SUPER_CLIENT_GROUP;
	}

	public void setSIDEBAR_PAGE_LIST(String sIDEBAR_PAGE_LIST) {
		SIDEBAR_PAGE_LIST = sIDEBAR_PAGE_LIST;
	}

	public void setSIDEBAR_PAGE_ADD(String sIDEBAR_PAGE_ADD) {
		SIDEBAR_PAGE_ADD = sIDEBAR_PAGE_ADD;
	}

	public void setSIDEBAR_PAGE_EDIT(String sIDEBAR_PAGE_EDIT) {
		SIDEBAR_PAGE_EDIT = sIDEBAR_PAGE_EDIT;
	}

	public void setCOMMON_URL(String cOMMON_URL) {
		COMMON_URL = cOMMON_URL;
	}

	public void setSIDEBAR_PAGE_EXCEPTION(String sIDEBAR_PAGE_EXCEPTION) {
		SIDEBAR_PAGE_EXCEPTION = sIDEBAR_PAGE_EXCEPTION;
	}

	/**
	 * A non-blank alias limits which roles initCache loads to those starting with it, plus the
	 * super group.
	 */
	public void setSERVER_ALIAS(String sERVER_ALIAS) {
		SERVER_ALIAS = sERVER_ALIAS;
	}

	/**
	 * Setting a non-blank root path stops it from being derived from the first anonymous request.
	 */
	public void setROOT_PATH(String rOOT_PATH) {
		ROOT_PATH = rOOT_PATH;
	}
	
}
