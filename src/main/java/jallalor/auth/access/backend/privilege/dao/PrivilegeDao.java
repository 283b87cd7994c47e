/*
 * Data access for the privilege table, where each row maps a user group name to an integer bitmask
 * of granted privileges. Every query and write is delegated to a DomainDaoSupport configured for
 * PrivilegeBean. Spring injects that support through the setter first and then runs init. init
 * probes the table with a count query and creates the table when the probe throws.
 */
package jallalor.auth.access.backend.privilege.dao;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import jallalor.auth.access.backend.privilege.bean.PrivilegeBean;
import jallalor.framework.dao.DomainDaoSupport;
import jallalor.framework.dao.exception.SqlRuntimeException;
import jallalor.framework.dao.templet.sql.DBResource;

public class PrivilegeDao {

    final static Logger LOGGER = LoggerFactory.getLogger(PrivilegeDao.class);

    private DomainDaoSupport<PrivilegeBean> domainDaoSupport;

    @Autowired
    public void setDomainDaoSupport(DomainDaoSupport<PrivilegeBean> domainDaoSupport) {
        // initConfig runs at injection time, so it has already run when init, which Spring calls
        // only after injection, issues its probe.
        this.domainDaoSupport = domainDaoSupport;
        this.domainDaoSupport.initConfig(PrivilegeBean.class);
    }

    public List<PrivilegeBean> getAll() {
        // The always-true condition selects every row of the table.
        return domainDaoSupport.getListByWhere(" 1 = 1 ");
    }

    public PrivilegeBean get(String userGroup) {
        // The group name is bound as a parameter rather than joined into the SQL text.
        return domainDaoSupport.getByWhere("1 = 1 AND `user_group` = ? ", new Object[]{userGroup});
    }

    public PrivilegeBean add(PrivilegeBean bean) {
        return domainDaoSupport.add(bean);
    }

    public boolean delete(int id) {
        return domainDaoSupport.deleteById(id);
    }

    public PrivilegeBean update(PrivilegeBean bean) {
        return domainDaoSupport.update(bean);
    }

    // ---------------------------------------------------------------------------------------
    // CREATE TABLE
    // ---------------------------------------------------------------------------------------
    @PostConstruct
    public void init() {
        // dbResource stays null when the probe throws SqlRuntimeException. The exception is logged
        // and taken to mean the table is absent.
        DBResource dbResource = null;
        try {
            dbResource = domainDaoSupport.getSqlTemplet().excuteQuery("select count(1) from privilege");
        } catch (SqlRuntimeException e) {
            LOGGER.info("privilege table not exists", e);
        }

        // ----------------------------------------------
        // create the table if absent
        // ----------------------------------------------
        if(dbResource == null){

            try {
                domainDaoSupport.getSqlTemplet().excuteUpdate(
                        "CREATE TABLE `privilege` (\n"
                                + "  `id` INT(10) NOT NULL AUTO_INCREMENT,\n"
                                + "  `user_group` CHAR(125) NOT NULL DEFAULT '',\n"
                                + "  `privilege_value` INT(10) NOT NULL DEFAULT '1',\n"
                                + "  PRIMARY KEY (`id`)\n"
                                + ") DEFAULT CHARSET=utf8mb4;");
            } catch (Exception e) {
                // A failed create stops startup of this bean with a SqlRuntimeException that
                // carries the cause.
                throw new SqlRuntimeException("fail to init the privilege table", e);
            }
            LOGGER.info("init the privilege table done....");

        }else{
            // The table exists, so the probe result only needs to be released.
            dbResource.close();
        }
    }
}
