/*
 * Storage contract for menu entries, implemented over SQL and over MongoDB. Parent 0 marks a
 * top-level entry, role lists are comma-separated, and increase bumps one entry's frequency
 * counter.
 */
package jallalor.auth.access.backend.sidebar.dao;

import java.util.List;

import jallalor.auth.access.backend.sidebar.bean.SidebarBean;

public interface ISidebarLimitDao {

    SidebarBean add(SidebarBean bean);

    boolean updateRole(int id, String role);

    boolean updateSpan(int id, String span);

    SidebarBean update(SidebarBean bean);

    List<SidebarBean> getAllParent(String role);

    List<SidebarBean> getChildByParent(int parent, String role);

    boolean delete(int id);

    List<SidebarBean> getAll();

    boolean increase(int id);

    SidebarBean get(int id);
}
