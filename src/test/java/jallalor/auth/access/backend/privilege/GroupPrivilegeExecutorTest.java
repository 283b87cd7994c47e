/*
 * Checks GroupPrivilegeExecutor over a PrivilegeDao whose privilege table was dropped, so init
 * recreates it empty. The group string passed to get is comma-separated. Here GUEST,AUDIT,USER
 * yields the AUDIT row, and a string that matches no group yields null. update and delete work by
 * id, and delete reports whether a row went.
 */
package jallalor.auth.access.backend.privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jallalor.auth.TestDb;
import jallalor.auth.access.backend.privilege.access.GroupPrivilegeExecutor;
import jallalor.auth.access.backend.privilege.bean.PrivilegeBean;
import jallalor.auth.access.backend.privilege.dao.PrivilegeDao;

public class GroupPrivilegeExecutorTest {

    @Test
    public void groupsOnMariaDb() throws Exception {
        PrivilegeDao dao = new PrivilegeDao();
        dao.setDomainDaoSupport(TestDb.withoutTable("privilege"));
        dao.init();
        GroupPrivilegeExecutor executor = new GroupPrivilegeExecutor();
        executor.setPrivilegeDao(dao);
        assertTrue(executor.getAll().isEmpty());

        PrivilegeBean user = executor.add("USER", 1);
        PrivilegeBean audit = executor.add("AUDIT", 3);
        assertTrue(audit.getId() > user.getId());
        assertEquals("AUDIT", executor.get("GUEST,AUDIT,USER").getUserGroup());
        // Empty parts after the commas match nothing.
        assertNull(executor.get("GUEST,,"));

        executor.update(user.getId(), "USER", 5);
        assertEquals(5, executor.get("USER").getPrivilegeValue());
        assertTrue(executor.delete(audit.getId()));
        assertFalse(executor.delete(audit.getId()));

        // A second init on a table that has rows keeps them.
        dao.init();
        assertEquals(1, executor.getAll().size());
    }
}
