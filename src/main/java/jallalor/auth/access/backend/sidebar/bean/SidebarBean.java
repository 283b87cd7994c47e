/*
 * Holds one sidebar menu: the stored fields plus listUl, a list of child menus filled at run time
 * and kept out of the Spring Data mapping by @Transient. Callers read and replace fields directly,
 * with no checks.
 */
package jallalor.auth.access.backend.sidebar.bean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;

/** A left-sidebar menu: a row of the sidebar table, a MongoDB document and the JSON of the sidebar API. */
public class SidebarBean {

    private int id;
    private String li;
    private String className;
    private String href;
    private String span;
    private String webServlet;
    /**
     * Id of the parent menu; the shown cases use 0 for a top-level menu.
     */
    private int parent;
    private String role;
    private int sort;
    /**
     * Starts at 0 so a new bean reads zero visits; as a boxed Long, setFrequency can still make it
     * null.
     */
    private Long frequency = 0L;

    // the child menus: not stored
    @Transient
    private List<SidebarBean> listUl = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLi() {
        return li;
    }

    public void setLi(String li) {
        this.li = li;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getSpan() {
        return span;
    }

    public void setSpan(String span) {
        this.span = span;
    }

    public String getWebServlet() {
        return webServlet;
    }

    public void setWebServlet(String webServlet) {
        this.webServlet = webServlet;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public Long getFrequency() {
        return frequency;
    }

    public void setFrequency(Long frequency) {
        this.frequency = frequency;
    }

    /**
     * Returns the live list, so adding to it changes this bean's children.
     */
    public List<SidebarBean> getListUl() {
        return listUl;
    }

    /**
     * Replaces the list outright; after a null here, getListUl returns null.
     */
    public void setListUl(List<SidebarBean> listUl) {
        this.listUl = listUl;
    }
}
