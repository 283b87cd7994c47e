/*
 * Declares the menu service the controller calls: role-filtered lookups of top-level and child
 * menu entries, create, update and delete operations, and a hit counter bumped for a request path.
 */
package jallalor.auth.access.backend.sidebar.access;

import java.util.List;

import jallalor.auth.access.backend.sidebar.bean.SidebarBean;

public interface ISidebarAcceptAccessExecutor {
    List<SidebarBean> getAllParent(String role);

    List<SidebarBean> getChildByParent(int parent, String role);

    List<SidebarBean> getAll();

    SidebarBean add(SidebarBean bean);

    boolean updateRole(int id, String role);

    boolean updateSpan(int id, String span);

    SidebarBean update(SidebarBean bean);

    boolean delete(int id);

    boolean increase(String requestUrl, SidebarBean bean);

    SidebarBean get(int id);
}
