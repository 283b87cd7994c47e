/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: runs plain SQL and reports a refusal as SqlRuntimeException.
 */
package jallalor.framework.dao.templet.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;

import jallalor.framework.dao.exception.SqlRuntimeException;

public class SqlTemplet {

    private final DataSource dataSource;

    public SqlTemplet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Runs the query; the caller closes the returned resources. */
    public DBResource excuteQuery(String sql) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.createStatement();
            return new DBResource(connection, statement, statement.executeQuery(sql));
        } catch (SQLException e) {
            JdbcUtils.closeStatement(statement);
            JdbcUtils.closeConnection(connection);
            throw new SqlRuntimeException(sql, e);
        }
    }

    public int excuteUpdate(String sql) {
        try {
            return new JdbcTemplate(dataSource).update(sql);
        } catch (DataAccessException e) {
            throw new SqlRuntimeException(sql, e);
        }
    }
}
