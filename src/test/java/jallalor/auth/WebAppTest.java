/*
 * Runs the application under MockMvc with the root and dispatcher Spring contexts. Each filter
 * named in a web.xml filter-mapping is wrapped in a DelegatingFilterProxy over the root context,
 * in document order. Tests send requests as users of chosen roles by putting a JallalorUser in the
 * session. They check redirects, forwards and request attributes, then read stored state back
 * through the sidebar and privilege executors of the root context. The same contexts and tables
 * serve every test, so rows and bean changes made by one test remain for the others.
 */
package jallalor.auth;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jallalor.auth.access.backend.privilege.access.GroupPrivilegeExecutor;
import jallalor.auth.access.backend.sidebar.access.ISidebarAcceptAccessExecutor;
import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.auth.access.backend.sidebar.controller.SidebarAcceptShowController;
import jallalor.auth.access.backend.sidebar.filter.SidebarAcceptShowFilter;
import jallalor.auth.meta.JallalorUser;
import jallalor.auth.util.AuthUrlPattern;
import jallalor.auth.util.SessionConstant;

/** The application as web.xml and its Spring XML join it, filters in the order of web.xml. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({@ContextConfiguration("classpath:applicationContext.xml"),
        @ContextConfiguration("classpath:dispatcher-servlet.xml")})
public class WebAppTest {

    // The privilege add action forwards here with its rows in the privilegeList attribute.
    private static final String PRIVILEGE_PAGE = "/WEB-INF/jsp/privilege/privilege.jsp";
    // The two refusal pages tell the checks apart: the privilege check forwards to the one under
    // sidebar, the menu-role check to the one under sidebar_pages.
    private static final String PRIVILEGE_REFUSED = "/WEB-INF/jsp/sidebar/sidebar_exception.jsp";
    private static final String MENU_REFUSED = "/WEB-INF/jsp/sidebar_pages/sidebar_exception.jsp";
    // a request that every filter let through reaches the dispatcher, which has no handler for a page
    private static final ResultMatcher PASSED = forwardedUrl(null);

    @Autowired
    private WebApplicationContext context;
    private MockMvc mvc;
    private ISidebarAcceptAccessExecutor sidebar;
    private GroupPrivilegeExecutor privileges;

    // Dropped once for the whole class; each store's init recreates its table.
    @BeforeClass
    public static void emptyTables() throws Exception {
        TestDb.withoutTable("privilege");
        TestDb.withoutTable("sidebar");
    }

    @Before
    public void setUp() throws Exception {
        // The autowired context is the dispatcher's; its parent is the root context, where the
        // filters and executors are looked up.
        WebApplicationContext root = (WebApplicationContext) context.getParent();
        // Only filter-mapping elements are read, so a filter is added once per mapping and its
        // url-pattern is not applied: each added filter sees every request.
        NodeList mappings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("filter-mapping");
        DefaultMockMvcBuilder builder = MockMvcBuilders.webAppContextSetup(context);
        for (int i = 0; i < mappings.getLength(); i++) {
            String name = ((Element) mappings.item(i)).getElementsByTagName("filter-name").item(0).getTextContent();
            // The proxy resolves a bean of that filter name in the root context, so every mapped
            // filter name must match a bean there.
            builder.addFilters(new DelegatingFilterProxy(name, root));
        }
        mvc = builder.build();
        // Used to seed rows and read state directly, without going through the filters.
        sidebar = root.getBean(ISidebarAcceptAccessExecutor.class);
        privileges = root.getBean(GroupPrivilegeExecutor.class);
    }

    /** A request to uri, as a user of those roles (none: a visitor), on a servlet mapped to "/". */
    private static MockHttpServletRequestBuilder request(HttpMethod method, String uri, String roles) {
        // A mock request has an empty servlet path unless one is set; here /privilege_list?page=2
        // gets /privilege_list.
        MockHttpServletRequestBuilder builder = MockMvcRequestBuilders.request(method, uri)
                .servletPath(uri.replaceFirst("\\?.*", ""));
        // Null roles leave the session without a user; an empty string still signs in a user whose
        // role is empty.
        if (roles != null) {
            JallalorUser user = new JallalorUser();
            user.setRole(roles);
            builder.sessionAttr(SessionConstant.SEESION_USER, user);
        }
        return builder;
    }

    // Stores a top-level menu, with parent left at 0, whose href is webServlet plus _view.jsp
    // (order gives order_view.jsp), and returns the stored bean with its id.
    private SidebarBean menu(String li, String webServlet, String role) {
        SidebarBean bean = new SidebarBean();
        bean.setLi(li);
        bean.setHref(webServlet + "_view.jsp");
        bean.setWebServlet(webServlet);
        bean.setRole(role);
        return sidebar.add(bean);
    }

    @Test
    public void signInGate() throws Exception {
        // A visitor without a ticket is redirected to /login on localhost:8080, with the full
        // request URL, query included, URL-encoded as the service parameter.
        mvc.perform(request(HttpMethod.GET, "/privilege_list?page=2", null)).andExpect(redirectedUrl(
                "http://localhost:8080/login?service=" + URLEncoder.encode("http://localhost:8080/privilege_list?page=2", "UTF-8")));
        // The login path is not redirected, and nothing in the dispatcher handles it, so it gets
        // 404.
        mvc.perform(request(HttpMethod.GET, "/login", null)).andExpect(status().isNotFound());
        AuthUrlPattern pattern = context.getParent().getBean(AuthUrlPattern.class);
        // Protection is decided by the path, so /js/app.js is left open while /js/app.jsp is
        // protected.
        assertFalse(pattern.isCasProtectedUrl("/js/app.js"));
        assertTrue(pattern.isCasProtectedUrl("/js/app.jsp"));
        // past the gate with a ticket, the menu filter sends the visitor to its own login page, from any folder
        context.getParent().getBean(SidebarAcceptShowFilter.class).setROOT_PATH("");
        // The ticket parameter gets the visitor past the CAS gate. With ROOT_PATH now empty the
        // redirect is exactly /login, and the filter bean keeps that value for later tests.
        mvc.perform(request(HttpMethod.GET, "/reports/2026/view.jsp?ticket=ST-1", null)).andExpect(redirectedUrl("/login"));
    }

    @Test
    public void accessInterceptor() throws Exception {
        // A MockMvc without filters, so only the dispatcher's own handling acts on these API
        // calls.
        MockMvc dispatcher = MockMvcBuilders.webAppContextSetup(context).build();
        // Without a session user the parent list is refused with 403, yet get below still answers
        // and shows the menu seeded by the store's init.
        dispatcher.perform(request(HttpMethod.GET, "/backend/sidebar/parents", null).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isForbidden());
        dispatcher.perform(request(HttpMethod.GET, "/backend/sidebar/get?id=1", null).accept(MediaType.APPLICATION_JSON))
                .andExpect(content().string(containsString("菜单管理")));
        // Any signed-in user passes, even one whose role string is empty.
        dispatcher.perform(request(HttpMethod.GET, "/backend/sidebar/parents", "CLERK").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk());
        dispatcher.perform(request(HttpMethod.GET, "/backend/sidebar/parents", "").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sidebarAdmin() throws Exception {
        // Form fields are snake_case, such as class_name and web_servlet; a successful add
        // redirects to the relative sidebar_list.
        mvc.perform(request(HttpMethod.POST, "/sidebar_add", "ADMIN").param("li", "stock").param("class_name", "icon")
                .param("href", "stock_view.jsp").param("span", "Stock").param("web_servlet", "stock")
                .param("parent", "0").param("role", "CLERK").param("sort", "3")).andExpect(redirectedUrl("sidebar_list"));
        // The list action forwards to its JSP and leaves the rows in the sidebarList request
        // attribute.
        List<SidebarBean> rows = (List<SidebarBean>) mvc.perform(request(HttpMethod.GET, "/sidebar_list", "ADMIN"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/sidebar_pages/sidebar_list.jsp"))
                .andReturn().getRequest().getAttribute("sidebarList");
        SidebarBean stock = rows.stream().filter(row -> "stock".equals(row.getLi())).findFirst().get();
        assertEquals(3, stock.getSort());

        String id = String.valueOf(stock.getId());
        // type picks the one field edited in place: as the asserts show, 1 sets the role and 2
        // sets the span.
        mvc.perform(request(HttpMethod.POST, "/sidebar_edit", "ADMIN").param("type", "1").param("id", id).param("value", "CLERK,AUDIT"));
        mvc.perform(request(HttpMethod.POST, "/sidebar_edit", "ADMIN").param("type", "2").param("id", id).param("value", "Goods"));
        // A type 1 edit without value surfaces as a ServletException from MockMvc, and the role
        // set before stays.
        assertThrows(ServletException.class, () -> mvc.perform(request(HttpMethod.POST, "/sidebar_edit", "ADMIN").param("type", "1").param("id", id)));
        assertEquals("CLERK,AUDIT", sidebar.get(stock.getId()).getRole());
        assertEquals("Goods", sidebar.get(stock.getId()).getSpan());
        mvc.perform(request(HttpMethod.GET, "/sidebar_edit?id=" + id, "ADMIN"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/sidebar_pages/sidebar_edit.jsp"));
        // cache is read straight off the filter bean; the requests above have filled it, and
        // sidebar_refresh empties it.
        SidebarAcceptShowFilter filter = context.getParent().getBean(SidebarAcceptShowFilter.class);
        assertFalse(filter.cache.isEmpty());
        mvc.perform(request(HttpMethod.GET, "/sidebar_refresh", "ADMIN"));
        assertTrue(filter.cache.isEmpty());
        // Without type, the edit posts the whole menu and redirects to the list.
        mvc.perform(request(HttpMethod.POST, "/sidebar_edit", "ADMIN").param("id", id).param("li", "goods")
                .param("web_servlet", "goods").param("role", "CLERK")).andExpect(redirectedUrl("sidebar_list"));
        assertEquals("goods", sidebar.get(stock.getId()).getWebServlet());
        // Deletion removes the row, so get then returns null.
        mvc.perform(request(HttpMethod.GET, "/sidebar_delete?id=" + id, "ADMIN")).andExpect(redirectedUrl("sidebar_list"));
        assertNull(sidebar.get(stock.getId()));
    }

    @Test
    public void pageAccessByMenu() throws Exception {
        SidebarBean menu = menu("orders", "order", "SELLER");
        // SELLER's group gets privilege value 1, enough for the view page below.
        privileges.add("SELLER", 1);
        // The page matches the menu's href, so the filters let it through and the menu's frequency
        // goes from 0 to 1.
        mvc.perform(request(HttpMethod.GET, "/order_view.jsp", "SELLER")).andExpect(PASSED);
        assertEquals(Long.valueOf(1), sidebar.get(menu.getId()).getFrequency());
        mvc.perform(request(HttpMethod.GET, "/stock_view.jsp", "SELLER")).andExpect(forwardedUrl(MENU_REFUSED));
        // reorder_view.jsp contains order_view.jsp yet is refused, so the match is not by
        // substring.
        mvc.perform(request(HttpMethod.GET, "/reorder_view.jsp", "SELLER")).andExpect(forwardedUrl(MENU_REFUSED));
        // a role edit, on the form or through the API, takes effect on the next request
        mvc.perform(request(HttpMethod.POST, "/sidebar_edit", "ADMIN").param("type", "1").param("id", menu.getId() + "").param("value", "BUYER"));
        // With the menu's role now BUYER, SELLER is refused.
        mvc.perform(request(HttpMethod.GET, "/order_view.jsp", "SELLER")).andExpect(forwardedUrl(MENU_REFUSED));
        mvc.perform(request(HttpMethod.POST, "/backend/sidebar/edit", "ADMIN").accept(MediaType.APPLICATION_JSON).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + menu.getId() + ",\"li\":\"orders\",\"webServlet\":\"order\",\"role\":\"SELLER\"}"));
        // After the JSON edit restores role SELLER the page passes again, while a role that no
        // menu lists is refused.
        mvc.perform(request(HttpMethod.GET, "/order_view.jsp", "SELLER")).andExpect(PASSED);
        mvc.perform(request(HttpMethod.GET, "/order_view.jsp", "STRANGER")).andExpect(forwardedUrl(MENU_REFUSED));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void privilegeAdmin() throws Exception {
        // Each row of privilegeList is a map that holds id and userGroup plus one key for each
        // privilege name that is set.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) mvc.perform(request(HttpMethod.POST, "/privilege_add", "ADMIN")
                .param("user_group", "GUEST").param("privilege_value", "VIEW,EDIT")).andExpect(forwardedUrl(PRIVILEGE_PAGE))
                .andReturn().getRequest().getAttribute("privilegeList");
        Map<String, Object> guest = rows.stream().filter(row -> "GUEST".equals(row.get("userGroup"))).findFirst().get();
        // Only keys made of capitals are privilege names; sorting makes the check independent of
        // map order.
        assertEquals("[EDIT, VIEW]", guest.keySet().stream().filter(key -> key.matches("[A-Z]+")).sorted().collect(Collectors.toList()).toString());

        // Editing the group to ADD alone leaves its row with an ADD entry of 2.
        rows = (List<Map<String, Object>>) mvc.perform(request(HttpMethod.POST, "/privilege_edit", "ADMIN").param("id", guest.get("id").toString())
                .param("user_group", "GUEST").param("privilege_value", "ADD")).andReturn().getRequest().getAttribute("privilegeList");
        assertEquals(2, rows.stream().filter(row -> "GUEST".equals(row.get("userGroup"))).findFirst().get().get("ADD"));

        rows = (List<Map<String, Object>>) mvc.perform(request(HttpMethod.GET, "/privilege_delete?id=" + guest.get("id"), "ADMIN"))
                .andReturn().getRequest().getAttribute("privilegeList");
        assertTrue(rows.stream().noneMatch(row -> "GUEST".equals(row.get("userGroup"))));
        // An edit without id surfaces as a ServletException.
        assertThrows(ServletException.class, () -> mvc.perform(request(HttpMethod.POST, "/privilege_edit", "ADMIN")
                .param("user_group", "GUEST").param("privilege_value", "VIEW")));
    }

    @Test
    public void privilegeCheck() throws Exception {
        // The menu lists both AUDITOR and NOBODY, but only AUDITOR gets a privilege row, with
        // value 1 + 8 = 9.
        menu("reports", "report", "AUDITOR,NOBODY");
        privileges.add("AUDITOR", 1 + 8);
        // With value 9, list, view and delete pass.
        mvc.perform(request(HttpMethod.GET, "/report_list", "AUDITOR")).andExpect(PASSED);
        mvc.perform(request(HttpMethod.GET, "/report_view.jsp", "AUDITOR")).andExpect(PASSED);
        mvc.perform(request(HttpMethod.POST, "/report_delete", "AUDITOR")).andExpect(PASSED);
        // edit is refused, and so are paths that merely start with report_edit, such as
        // report_edit_list and report_edit_login.
        mvc.perform(request(HttpMethod.POST, "/report_edit", "AUDITOR")).andExpect(forwardedUrl(PRIVILEGE_REFUSED));
        mvc.perform(request(HttpMethod.POST, "/report_edit_list", "AUDITOR")).andExpect(forwardedUrl(PRIVILEGE_REFUSED));
        mvc.perform(request(HttpMethod.POST, "/report_edit_login", "AUDITOR")).andExpect(forwardedUrl(PRIVILEGE_REFUSED));
        // NOBODY is on the menu but has no privilege row, so even a view page is refused.
        mvc.perform(request(HttpMethod.GET, "/report_view.jsp", "NOBODY")).andExpect(forwardedUrl(PRIVILEGE_REFUSED));
    }

    @Test
    public void sidebarJsonApi() throws Exception {
        mvc.perform(request(HttpMethod.POST, "/backend/sidebar/add", "ADMIN").accept(MediaType.APPLICATION_JSON)
                .contentType(MediaType.APPLICATION_JSON).content("{\"li\":\"api\",\"webServlet\":\"api\",\"role\":\"ADMIN\",\"sort\":9}"))
                .andExpect(content().string("{\"data\":true,\"success\":true}"));
        // The JSON reply to add carries no id, so the row is found by li.
        int id = sidebar.getAll().stream().filter(row -> "api".equals(row.getLi())).findFirst().get().getId();
        // list, parents and get each return the new menu, serialized with id first and li next.
        for (String read : new String[]{"list", "parents", "get?id=" + id}) {
            mvc.perform(request(HttpMethod.GET, "/backend/sidebar/" + read, "ADMIN").accept(MediaType.APPLICATION_JSON))
                    .andExpect(content().string(containsString("\"id\":" + id + ",\"li\":\"api\"")));
        }
        mvc.perform(request(HttpMethod.POST, "/backend/sidebar/edit", "ADMIN").accept(MediaType.APPLICATION_JSON)
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + ",\"li\":\"api2\",\"role\":\"ADMIN\"}"));
        assertEquals("api2", sidebar.get(id).getLi());
        mvc.perform(request(HttpMethod.POST, "/backend/sidebar/delete", "ADMIN").accept(MediaType.APPLICATION_JSON)
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + "}"));
        // A deleted id reads back as data null with success still true.
        mvc.perform(request(HttpMethod.GET, "/backend/sidebar/get?id=" + id, "ADMIN").accept(MediaType.APPLICATION_JSON))
                .andExpect(content().string("{\"data\":null,\"success\":true}"));

        // a user of two roles gets each role's children under a parent of both
        SidebarBean desk = menu("desk", "desk", "PACKER,DRIVER");
        for (String role : new String[]{"PACKER", "DRIVER"}) {
            SidebarBean child = new SidebarBean();
            child.setLi(role);
            child.setParent(desk.getId());
            child.setRole(role);
            sidebar.add(child);
        }
        // initCache is called directly on the controller from the dispatcher context; each
        // returned parent carries its children in listUl.
        List<SidebarBean> menus = context.getBean(SidebarAcceptShowController.class).initCache("PACKER,DRIVER");
        // The result holds one entry per role, in the order given, each led by that role's child.
        assertEquals("[PACKER, DRIVER]", menus.stream().map(row -> row.getListUl().get(0).getLi()).collect(Collectors.toList()).toString());
    }
}
