/*
 * Keeps menu entries in MongoDB through the base DAO's template and helpers, as an alternative
 * ISidebarLimitDao. init seeds the same menu-management entry that the SQL store seeds. Ids come
 * from getNextId, and role checks run inside the query as an anchored regex.
 */
package jallalor.auth.access.backend.sidebar.dao;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.framework.dao.mongo.AbstractMongoBaseDao;

public class SidebarLimitMongoDao extends AbstractMongoBaseDao<SidebarBean> implements ISidebarLimitDao {

    @PostConstruct
    public void init() {
        // The seed is looked up by its span text, so it is added only when no entry with that span
        // exists.
        SidebarBean menuSideBar = findOneByQuery(new Query(Criteria.where("span").is("菜单管理")));
        if (menuSideBar == null) {
            menuSideBar = new SidebarBean();
            menuSideBar.setLi("smenu_sidebar");
            menuSideBar.setClassName("icon icon-list");
            menuSideBar.setHref("sidebar_list");
            menuSideBar.setWebServlet("sidebar");
            menuSideBar.setSpan("菜单管理");
            menuSideBar.setParent(0);
            menuSideBar.setRole("ADMIN");
            menuSideBar.setSort(0);
            menuSideBar.setFrequency(0L);
            add(menuSideBar);
        }
    }

    @Override
    public SidebarBean add(SidebarBean sidebarBean) {
        // The int id is set before inserting because every lookup and update here matches on id.
        sidebarBean.setId(getNextId().intValue());
        mongoTemplate.insert(sidebarBean);
        return sidebarBean;
    }

    @Override
    public boolean updateRole(int id, String role) {
        Query query = new Query(Criteria.where("id").is(id));
        Update update = Update.update("role", role);
        // Reports true whether or not a document with that id existed. The same holds for
        // updateSpan, delete and increase.
        this.findAndUpdate(query, update);
        return true;
    }

    @Override
    public boolean updateSpan(int id, String span) {
        Query query = new Query(Criteria.where("id").is(id));
        Update update = Update.update("span", span);
        this.findAndUpdate(query, update);
        return true;
    }

    @Override
    public SidebarBean update(SidebarBean bean) {
        this.save(bean);
        return bean;
    }

    @Override
    public List<SidebarBean> getAllParent(String role) {
        Criteria criteria = new Criteria();
        // The role must be a whole entry of the comma-separated list: for ADMIN, USER,ADMIN
        // matches but SUPERADMIN does not. Pattern.quote keeps characters in the role from acting
        // as regex syntax.
        criteria.andOperator(Criteria.where("parent").is(0), Criteria.where("role").regex("(^|,)" + Pattern.quote(role) + "(,|$)"));
        return findByQuery(Query.query(criteria).with(new Sort(new Sort.Order(Sort.Direction.ASC, "sort"))), Integer.MAX_VALUE, 0);
    }

    @Override
    public List<SidebarBean> getChildByParent(int parent, String role) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where("parent").is(parent), Criteria.where("role").regex("(^|,)" + Pattern.quote(role) + "(,|$)"));
        return findByQuery(Query.query(criteria).with(new Sort(new Sort.Order(Sort.Direction.ASC, "sort"))), Integer.MAX_VALUE, 0);
    }

    @Override
    public boolean delete(int id) {
        this.removeById(id);
        return true;
    }

    @Override
    public List<SidebarBean> getAll() {
        Criteria criteria = Criteria.where("");
        // Returns every entry sorted by li, like the SQL store's getAll.
        return findByQuery(Query.query(criteria).with(new Sort(new Sort.Order(Sort.Direction.ASC, "li"))), Integer.MAX_VALUE, 0);
    }

    @Override
    public boolean increase(int id) {
        Query query = new Query(Criteria.where("id").is(id));
        Update update = new Update();
        // inc adds 1 on the server, so concurrent hits are not lost.
        update.inc("frequency", 1);
        this.findAndUpdate(query, update);
        return true;
    }

    @Override
    public SidebarBean get(int id) {
        return findById(id);
    }
}
