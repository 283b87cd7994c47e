/*
 * Thin service layer over PrivilegeDao for user-group privilege rows. It builds PrivilegeBean
 * objects from raw group names and bitmask values and passes them to the DAO. It also resolves a
 * possibly comma-separated role to its first matching row. The DAO must be set through
 * setPrivilegeDao before any call.
 */
package jallalor.auth.access.backend.privilege.access;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import jallalor.auth.access.backend.privilege.bean.PrivilegeBean;
import jallalor.auth.access.backend.privilege.dao.PrivilegeDao;

public class GroupPrivilegeExecutor {

    private PrivilegeDao privilegeDao;

    public List<PrivilegeBean> getAll() {
        return privilegeDao.getAll();
    }

    public PrivilegeBean add(String userGroup, int privilegeValue) {
        PrivilegeBean bean = new PrivilegeBean();
        bean.setUserGroup(userGroup);
        bean.setPrivilegeValue(privilegeValue);
        return privilegeDao.add(bean);
    }

    public PrivilegeBean get(String userGroup) {
        // Groups are tried left to right, skipping blank entries. For the role "staff,guest", a
        // staff row wins over a guest row. The method returns null when no group has a row.
        String[] userGroups = userGroup.split(",");// Priority order
        for (String group : userGroups)
            if (StringUtils.isNotBlank(group)) {
                PrivilegeBean bean = privilegeDao.get(group);
                if (bean != null) return bean;
            }
        return null;
    }

    public boolean delete(int id) {
        return privilegeDao.delete(id);
    }

    public PrivilegeBean update(int id, String userGroup, int privilegeValue) {
        PrivilegeBean bean = new PrivilegeBean();
        bean.setId(id);
        bean.setUserGroup(userGroup);
        bean.setPrivilegeValue(privilegeValue);
        return privilegeDao.update(bean);
    }

    public PrivilegeDao getPrivilegeDao() {
        return privilegeDao;
    }

    public void setPrivilegeDao(PrivilegeDao privilegeDao) {
        this.privilegeDao = privilegeDao;
    }
}
