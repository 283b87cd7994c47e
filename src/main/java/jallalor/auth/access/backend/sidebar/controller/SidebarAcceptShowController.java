/*
 * Serves the backend menu endpoints as JSON through ResultPack. They read the current user's menu
 * tree, list top-level entries, fetch one entry, and add, edit or delete entries. Reads go through
 * the access executor and use the session user's role string. Every write then clears the cache
 * field of SidebarAcceptShowFilter, so the filter drops entries it cached before the change.
 */
package jallalor.auth.access.backend.sidebar.controller;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Resource;

import org.json.JSONException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import jallalor.auth.access.backend.sidebar.access.ISidebarAcceptAccessExecutor;
import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.auth.access.backend.sidebar.filter.SidebarAcceptShowFilter;
import jallalor.auth.meta.JallalorUser;
import jallalor.auth.util.SecurityContextUtil;
import jallalor.libs.web.util.ResultPack;

@Controller
@RequestMapping(value = "/backend/sidebar/")
public class SidebarAcceptShowController {

    @Resource
    private ISidebarAcceptAccessExecutor sidebarAcceptAccessExecutor;

    @Resource
    private SidebarAcceptShowFilter sidebarAcceptShowFilter;

    @RequestMapping(value = "list", headers = "Accept=application/json", method = RequestMethod.GET)
    public void list(ModelMap modelMap, @RequestParam(defaultValue = "") String key) {
        JallalorUser user = SecurityContextUtil.getSessionUser();
        List<SidebarBean> sidebar = this.initCache(user.getRole());
        ResultPack.packOk(modelMap, sidebar);
    }

    @RequestMapping(value = "add", headers = "Accept=application/json", method = RequestMethod.POST)
    public void add(ModelMap modelMap, @RequestBody SidebarBean bean) {
        sidebarAcceptAccessExecutor.add(bean);
        // The cache is cleared only after the store has changed, whatever add returned.
        sidebarAcceptShowFilter.cache.clear();
        ResultPack.packOk(modelMap, true);
    }

    @RequestMapping(value = "delete", headers = "Accept=application/json", method = RequestMethod.POST)
    public void delete(ModelMap modelMap, @RequestBody SidebarBean bean) {
        sidebarAcceptAccessExecutor.delete(bean.getId());
        sidebarAcceptShowFilter.cache.clear();
        ResultPack.packOk(modelMap, true);
    }

    @RequestMapping(value = "edit", headers = "Accept=application/json", method = RequestMethod.POST)
    public void edit(ModelMap modelMap, @RequestBody SidebarBean bean) {
        sidebarAcceptAccessExecutor.update(bean);
        sidebarAcceptShowFilter.cache.clear();
        ResultPack.packOk(modelMap, true);
    }

    @RequestMapping(value = "parents", headers = "Accept=application/json", method = RequestMethod.GET)
    public void parents(ModelMap modelMap) {
        JallalorUser user = SecurityContextUtil.getSessionUser();
        // Passes the whole role string unsplit. A user with several comma-joined roles is
        // therefore matched as one role here, unlike in initCache.
        List<SidebarBean> parents = sidebarAcceptAccessExecutor.getAllParent(user.getRole());
        ResultPack.packOk(modelMap, parents);
    }

    @RequestMapping(value = "get", headers = "Accept=application/json", method = RequestMethod.GET)
    public void get(ModelMap modelMap, @RequestParam(defaultValue = "0") int id) throws JSONException {
        SidebarBean bean = sidebarAcceptAccessExecutor.get(id);
        ResultPack.packOk(modelMap, bean);
    }

    /**
     * 得到首页的导航菜单
     */
    public List<SidebarBean> initCache(String userRoles) {
        List<SidebarBean> list = Lists.newArrayList();
        // Roles are comma-separated and each is queried on its own. For example, "ADMIN,USER" runs
        // the parent query for ADMIN and then for USER.
        String[] rolesTemp = userRoles.split(",");
        for (String userRole : rolesTemp) {
            List<SidebarBean> parents = sidebarAcceptAccessExecutor.getAllParent(userRole);
            // Parents are appended role by role without merging, so an entry granted to two of the
            // user's roles appears once for each.
            list.addAll(parents);
            for (SidebarBean bean : parents) {
                // Children are fetched for the same role as their parent, so a child shows only if
                // that role is also in the child's own role list.
                List<SidebarBean> childList = sidebarAcceptAccessExecutor.getChildByParent(bean.getId(), userRole);
                // An empty child list leaves listUl untouched, which makes the entry a leaf for
                // increase.
                if (!childList.isEmpty()) {
                    bean.setListUl(childList);
                }
            }
        }
        return list;
    }

}
