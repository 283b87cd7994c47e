/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: the JDBC resources of an open query, closed together.
 */
package jallalor.framework.dao.templet.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.jdbc.support.JdbcUtils;

public class DBResource implements AutoCloseable {

    private final Connection connection;
    private final Statement statement;
    private final ResultSet resultSet;

    public DBResource(Connection connection, Statement statement, ResultSet resultSet) {
        this.connection = connection;
        this.statement = statement;
        this.resultSet = resultSet;
    }

    @Override
    public void close() {
        JdbcUtils.closeResultSet(resultSet);
        JdbcUtils.closeStatement(statement);
        JdbcUtils.closeConnection(connection);
    }
}
