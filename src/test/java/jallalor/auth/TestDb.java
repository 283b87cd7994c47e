/*
 * Opens a DomainDaoSupport on the test database and drops one table, so a store's init starts from
 * nothing.
 */
package jallalor.auth;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import jallalor.framework.dao.DomainDaoSupport;

/** The test database of the settings (the build points jdbc.url at it), emptied of one table. */
public class TestDb {

    public static <T> DomainDaoSupport<T> withoutTable(String table) throws IOException {
        Properties settings = PropertiesLoaderUtils.loadProperties(new ClassPathResource("auth.properties"));
        DomainDaoSupport<T> support = new DomainDaoSupport<>();
        // The URL comes from a system property and the credentials from auth.properties on the
        // classpath.
        support.setDataSource(new DriverManagerDataSource(System.getProperty("jdbc.url"),
                settings.getProperty("jdbc.username"), settings.getProperty("jdbc.password")));
        // IF EXISTS lets this run on a database that lacks the table.
        support.getSqlTemplet().excuteUpdate("DROP TABLE IF EXISTS `" + table + "`");
        return support;
    }
}
