/*
 * Runs the shared store cases against the JDBC SidebarLimitDao on a freshly dropped sidebar table.
 * A further test checks that init upgrades an older table that lacks the frequency column.
 */
package jallalor.auth.access.backend.sidebar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jallalor.auth.TestDb;
import jallalor.auth.access.backend.sidebar.access.impl.SidebarAcceptAccessExecutor;
import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.auth.access.backend.sidebar.dao.ISidebarLimitDao;
import jallalor.auth.access.backend.sidebar.dao.SidebarLimitDao;
import jallalor.framework.dao.DomainDaoSupport;

public class SidebarLimitDaoTest extends SidebarStoreCases {

    @Override
    protected ISidebarLimitDao initStore() throws Exception {
        SidebarLimitDao dao = new SidebarLimitDao();
        dao.setDomainDaoSupport(TestDb.withoutTable("sidebar"));
        dao.init();
        return dao;
    }

    /**
     * Reruns init on the existing table, which must neither fail nor add a second seed row.
     */
    @Override
    protected void initAgain(ISidebarLimitDao store) {
        ((SidebarLimitDao) store).init();
    }

    @Test
    public void initAddsTheFrequencyColumnToAnOlderTable() throws Exception {
        DomainDaoSupport<SidebarBean> support = TestDb.withoutTable("sidebar");
        // An older table with only id, li and parent; init has to add frequency before increase
        // can count.
        support.getSqlTemplet().excuteUpdate("CREATE TABLE `sidebar` (`id` INT(10) NOT NULL AUTO_INCREMENT, "
                + "`li` CHAR(56) NOT NULL DEFAULT '', `parent` INT(10) NOT NULL DEFAULT '0', PRIMARY KEY (`id`))");
        SidebarLimitDao dao = new SidebarLimitDao();
        dao.setDomainDaoSupport(support);
        dao.init();
        SidebarAcceptAccessExecutor executor = new SidebarAcceptAccessExecutor();
        executor.setSidebarLimitDao(dao);
        SidebarBean bean = new SidebarBean();
        bean.setLi("old");
        // add fills in the bean's id, which get reads back below.
        executor.increase("/old", executor.add(bean));
        assertEquals(Long.valueOf(1), executor.get(bean.getId()).getFrequency());
    }
}
