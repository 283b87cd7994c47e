/*
 * Delegates every menu operation to an injected ISidebarLimitDao and adds logic only in increase,
 * which decides which menu entry a request path counts against. The DAO must be set through
 * setSidebarLimitDao before any call.
 */
package jallalor.auth.access.backend.sidebar.access.impl;

import java.util.List;

import jallalor.auth.access.backend.sidebar.access.ISidebarAcceptAccessExecutor;
import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.auth.access.backend.sidebar.dao.ISidebarLimitDao;

public class SidebarAcceptAccessExecutor implements ISidebarAcceptAccessExecutor {
    private ISidebarLimitDao sidebarLimitDao;

    @Override
    public List<SidebarBean> getAllParent(String role) {
        return sidebarLimitDao.getAllParent(role);
    }

    @Override
    public List<SidebarBean> getChildByParent(int parent, String role) {
        return sidebarLimitDao.getChildByParent(parent, role);
    }

    @Override
    public List<SidebarBean> getAll() {
        return sidebarLimitDao.getAll();
    }

    @Override
    public SidebarBean add(SidebarBean bean) {
        return sidebarLimitDao.add(bean);
    }

    @Override
    public boolean updateRole(int id, String role) {
        return sidebarLimitDao.updateRole(id, role);
    }

    @Override
    public boolean updateSpan(int id, String span) {
        return sidebarLimitDao.updateSpan(id, span);
    }

    @Override
    public SidebarBean update(SidebarBean bean) {
        return sidebarLimitDao.update(bean);
    }

    @Override
    public boolean delete(int id) {
        return sidebarLimitDao.delete(id);
    }

    @Override
    public boolean increase(String requestUri, SidebarBean bean) {
        // When the entry has children, only a child is counted, never the parent itself. The first
        // child in list order wins if its href and the request path contain one another. For
        // example, path /backend/sidebar_list contains child href sidebar_list, so that child's
        // frequency rises.
        if (bean.getListUl().size() > 0) {
            for (SidebarBean child : bean.getListUl()) {
                if (requestUri.contains(child.getHref())) {
                    return sidebarLimitDao.increase(child.getId());
                } else if (child.getHref().contains(requestUri)) {
                    return sidebarLimitDao.increase(child.getId());
                }
            }
            // No child matched, so nothing is counted, yet the method still reports true.
            return true;
        } else {
            // A leaf entry counts against its own id.
            return sidebarLimitDao.increase(bean.getId());
        }
    }

    @Override
    public SidebarBean get(int id) {
        return sidebarLimitDao.get(id);
    }

    public ISidebarLimitDao getSidebarLimitDao() {
        return sidebarLimitDao;
    }

    public void setSidebarLimitDao(ISidebarLimitDao sidebarLimitDao) {
        this.sidebarLimitDao = sidebarLimitDao;
    }

}
