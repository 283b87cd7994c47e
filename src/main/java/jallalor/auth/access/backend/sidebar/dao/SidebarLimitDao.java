/*
 * Stores menu entries in the SQL table sidebar through DomainDaoSupport, which is configured for
 * SidebarBean when injected. After injection, init creates and seeds the table if it is absent, or
 * adds the frequency column to an existing table that lacks it. Role queries pair a broad SQL LIKE
 * with the in-memory ofRole check, so only exact role entries survive.
 */
package jallalor.auth.access.backend.sidebar.dao;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import jallalor.auth.access.backend.sidebar.bean.SidebarBean;
import jallalor.framework.dao.DomainDaoSupport;
import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.templet.sql.DBResource;

public class SidebarLimitDao implements ISidebarLimitDao {


    static final Logger LOGGER = LoggerFactory
            .getLogger(SidebarLimitDao.class);
    private DomainDaoSupport<SidebarBean> domainDaoSupport;


    @Autowired(required = false)
    public void setDomainDaoSupport(
            DomainDaoSupport<SidebarBean> domainDaoSupport) {
        this.domainDaoSupport = domainDaoSupport;
        // Configures the support for SidebarBean at injection time, before init or any query runs.
        this.domainDaoSupport.initConfig(SidebarBean.class);
    }

    @Override
    public SidebarBean add(SidebarBean bean) {
        return domainDaoSupport.add(bean);
    }

    @Override
    public boolean updateRole(int id, String role) {
        return domainDaoSupport.updateColumn("role", role, id);
    }

    @Override
    public boolean updateSpan(int id, String span) {
        return domainDaoSupport.updateColumn("span", span, id);
    }

    @Override
    public SidebarBean update(SidebarBean bean) {
        return domainDaoSupport.update(bean);
    }

    @Override
    public List<SidebarBean> getAllParent(String role) {
        // Parent 0 selects top-level entries. LIKE %role% is only a prefilter: for role ADMIN it
        // also returns a row with role SUPERADMIN,USER. ofRole then drops that row because
        // ,SUPERADMIN,USER, does not contain ,ADMIN,.
        return ofRole(domainDaoSupport
                .getListByWhere(
                        "`parent` = ? AND `role` like ? ORDER BY `sort` ",
                        new Object[]{0, "%" + role + "%"}), role);
    }

    @Override
    public List<SidebarBean> getChildByParent(int parent, String role) {
        return ofRole(domainDaoSupport
                .getListByWhere(
                        "`parent` = ? AND `role` like ? ORDER BY `sort` ",
                        new Object[]{parent, "%" + role + "%"}), role);
    }

    /** The rows whose comma-separated role list holds the role, not merely a name that contains it. */
    private static List<SidebarBean> ofRole(List<SidebarBean> list, String role) {
        // Wrapping both sides in commas lets the first and last list entries match too. Row
        // ADMIN,USER becomes ,ADMIN,USER, which contains ,USER,.
        return list.stream().filter(bean -> ("," + bean.getRole() + ",").contains("," + role + ","))
                .collect(Collectors.toList());
    }

    @Override
    public boolean delete(int id) {
        return domainDaoSupport.deleteById(id);
    }

    @Override
    public List<SidebarBean> getAll() {
        // 1 = 1 matches every row, so the ORDER BY on li can ride in the where text; no role
        // filtering applies.
        return domainDaoSupport.getListByWhere(" 1 = 1 ORDER BY `li` ", new Object[0]);
    }

    @Override
    public boolean increase(int id) {
        // The increment happens inside one UPDATE statement, so two concurrent hits both count
        // instead of one overwriting the value the other read.
        return domainDaoSupport
                .update("UPDATE `sidebar` SET `frequency` = `frequency` + 1 WHERE `id` = ? ",
                        new Object[]{id});
    }

    @Override
    public SidebarBean get(int id) {
        return domainDaoSupport.getById(id);
    }

    @PostConstruct
    public void init() {
        boolean sidebarTableExists = false;
        // Existence is probed by running a query, and any SqlRuntimeException is taken to mean the
        // table is missing. The try-with-resources closes the result right away.
        try (DBResource dbResource = domainDaoSupport.getSqlTemplet().excuteQuery("select count(1) from sidebar")) {
            sidebarTableExists = true;
        } catch (SqlRuntimeException e) {
            LOGGER.info("sidebar table not exists", e);
        }
        if (!sidebarTableExists) {
            try {
                // Creates the table and seeds entry 1, a top-level ADMIN entry with href
                // sidebar_list. An administrator therefore has a menu entry for managing the menu
                // from the start.
                domainDaoSupport.getSqlTemplet().excuteUpdate(
                        "CREATE TABLE `sidebar` (\n" +
                                "  `id` INT(10) NOT NULL AUTO_INCREMENT,\n" +
                                "  `li` CHAR(56) NOT NULL DEFAULT '',\n" +
                                "  `class_name` CHAR(56) NOT NULL DEFAULT '',\n" +
                                "  `href` CHAR(128) NOT NULL DEFAULT '',\n" +
                                "  `span` CHAR(56) NOT NULL DEFAULT '',\n" +
                                "  `web_servlet` CHAR(56) NOT NULL DEFAULT '',\n" +
                                "  `parent` INT(10) NOT NULL DEFAULT '0',\n" +
                                "  `role` VARCHAR(255) NOT NULL DEFAULT 'ADMIN',\n" +
                                "  `sort` INT(10) NOT NULL DEFAULT '0',\n" +
                                "  `frequency` BIGINT(20) DEFAULT '0',\n" +
                                "  PRIMARY KEY (`id`)\n" +
                                ") DEFAULT CHARSET=utf8mb4;");
                domainDaoSupport.getSqlTemplet().excuteUpdate(
                        "insert  into `sidebar`(`id`,`li`,`class_name`,`href`,`span`,`web_servlet`,`parent`,`role`,`sort`,`frequency`) values (1,'smenu_sidebar','icon icon-list','sidebar_list','菜单管理','sidebar',0,'ADMIN',0,0);");
            } catch (Exception e) {
                // Any creation failure is rethrown, so the bean fails to initialise rather than
                // running without a table.
                throw new RuntimeException("fail to init the sidebar table", e);
            }
            LOGGER.info("init the sidebar table done....");
        } else {
            // An existing table is checked for the frequency column. If selecting it fails, the
            // column is added with default 0, which increase needs.
            try (DBResource ignored = domainDaoSupport.getSqlTemplet().excuteQuery("SELECT `frequency` FROM `sidebar`")) {
            } catch (SqlRuntimeException e) {
                domainDaoSupport.getSqlTemplet().excuteUpdate("ALTER TABLE `sidebar` ADD COLUMN `frequency` BIGINT(20) DEFAULT 0;");
            }
        }
    }
}
