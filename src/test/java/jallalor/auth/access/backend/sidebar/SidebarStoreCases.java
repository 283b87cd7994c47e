/*
 * Defines one case that each subclass runs on its own store through a SidebarAcceptAccessExecutor.
 * It runs init twice, then adds, queries by role and parent, edits, counts visits and deletes.
 * Subclasses supply a freshly initialized store and a way to rerun its init.
 */
package jallalor.auth.access.backend.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import jallalor.auth.access.backend.sidebar.access.impl.SidebarAcceptAccessExecutor;
import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.auth.access.backend.sidebar.dao.ISidebarLimitDao;

/** The same menu job on each sidebar store, through SidebarAcceptAccessExecutor. */
public abstract class SidebarStoreCases {

    /** The store after its init on an empty database. */
    protected abstract ISidebarLimitDao initStore() throws Exception;

    /**
     * Reruns init on a store that already has data; the case expects no second seed row.
     */
    protected abstract void initAgain(ISidebarLimitDao store);

    @Test
    public void menusByRoleAndTheirUpdates() throws Exception {
        ISidebarLimitDao store = initStore();
        initAgain(store);
        SidebarAcceptAccessExecutor executor = new SidebarAcceptAccessExecutor();
        executor.setSidebarLimitDao(store);
        // After two inits exactly one menu exists, the seeded one, which ADMIN sees as a parent.
        assertEquals(1, executor.getAll().size());
        assertEquals("菜单管理", executor.getAllParent("ADMIN").get(0).getSpan());

        SidebarBean parent = executor.add(menu("reports", 0, "USER,AUDIT", "report_list"));
        SidebarBean child = executor.add(menu("daily", parent.getId(), "USER", "report_daily"));
        assertTrue(child.getId() > parent.getId());
        assertEquals(ids(parent), ids(executor.getAllParent("USER")));
        assertEquals(ids(child), ids(executor.getChildByParent(parent.getId(), "USER")));
        assertTrue(executor.getChildByParent(parent.getId(), "AUDIT").isEmpty());
        // Roles match whole names: USE finds nothing, although USER starts with it.
        assertTrue(executor.getAllParent("USE").isEmpty());

        // Adding AUDIT to the child's role makes it visible under the parent for AUDIT, as checked
        // below.
        executor.updateRole(child.getId(), "USER,AUDIT");
        executor.updateSpan(child.getId(), "Daily");
        assertEquals(ids(child), ids(executor.getChildByParent(parent.getId(), "AUDIT")));
        assertEquals("Daily", executor.get(child.getId()).getSpan());

        parent.setListUl(executor.getChildByParent(parent.getId(), "USER"));
        // increase looks through the menu and its listUl. The daily URL, query and all, credits
        // the child. A parent read fresh from the store has an empty listUl, so the second call
        // credits the parent itself.
        executor.increase("/report_daily?day=1", parent);
        executor.increase("/report_list", executor.get(parent.getId()));
        assertEquals(Long.valueOf(1), executor.get(child.getId()).getFrequency());
        assertEquals(Long.valueOf(1), executor.get(parent.getId()).getFrequency());

        SidebarBean edited = executor.get(parent.getId());
        edited.setHref("report_all");
        // update writes back a whole bean read from the store.
        executor.update(edited);
        assertEquals("report_all", executor.get(parent.getId()).getHref());
        executor.delete(child.getId());
        assertNull(executor.get(child.getId()));
        // Only the seeded menu and the parent remain.
        assertEquals(2, executor.getAll().size());
    }

    /**
     * span repeats li and webServlet repeats href, so page names follow from href.
     */
    private static SidebarBean menu(String li, int parent, String role, String href) {
        SidebarBean bean = new SidebarBean();
        bean.setLi(li);
        bean.setClassName("icon");
        bean.setHref(href);
        bean.setSpan(li);
        bean.setWebServlet(href);
        bean.setParent(parent);
        bean.setRole(role);
        return bean;
    }

    /**
     * Lists ids in order, so the assertions check order as well as membership.
     */
    private static List<Integer> ids(SidebarBean... beans) {
        return ids(java.util.Arrays.asList(beans));
    }

    private static List<Integer> ids(List<SidebarBean> beans) {
        return beans.stream().map(SidebarBean::getId).collect(Collectors.toList());
    }
}
