/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: a DAO of one bean class over a DataSource. The table is the
 * class's simple name without "Bean" in snake_case, and each property maps to its snake_case column.
 * Every value goes to the database as a parameter.
 */
package jallalor.framework.dao;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;

import jallalor.framework.dao.templet.sql.SqlTemplet;

public class DomainDaoSupport<T> {

    private JdbcTemplate jdbcTemplate;
    private SqlTemplet sqlTemplet;
    private Class<T> beanClass;
    private String table;

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.sqlTemplet = new SqlTemplet(dataSource);
    }

    public void initConfig(Class<T> beanClass) {
        this.beanClass = beanClass;
        this.table = beanClass.getSimpleName().replaceFirst("Bean$", "")
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    public SqlTemplet getSqlTemplet() {
        return sqlTemplet;
    }

    public List<T> getListByWhere(String where) {
        return getListByWhere(where, new Object[0]);
    }

    public List<T> getListByWhere(String where, Object[] params) {
        return jdbcTemplate.query("SELECT * FROM `" + table + "` WHERE " + where,
                BeanPropertyRowMapper.newInstance(beanClass), params);
    }

    public T getByWhere(String where, Object[] params) {
        List<T> list = getListByWhere(where, params);
        return list.isEmpty() ? null : list.get(0);
    }

    public T getById(int id) {
        return getByWhere("`id` = ?", new Object[]{id});
    }

    /** Inserts the bean's set properties (the table's defaults stand for the others), sets the generated id on it and returns it. */
    public T add(T bean) {
        BeanPropertySqlParameterSource source = new BeanPropertySqlParameterSource(bean);
        List<String> columns = setColumns(source);
        String sql = "INSERT INTO `" + table + "` (" + columns.stream().map(c -> "`" + c + "`").collect(Collectors.joining(", "))
                + ") VALUES (" + columns.stream().map(c -> ":" + JdbcUtils.convertUnderscoreNameToPropertyName(c))
                .collect(Collectors.joining(", ")) + ")";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        new NamedParameterJdbcTemplate(jdbcTemplate).update(sql, source, keyHolder);
        new BeanWrapperImpl(bean).setPropertyValue("id", keyHolder.getKey().intValue());
        return bean;
    }

    /** Writes every set property of the bean to the row of its id. */
    public T update(T bean) {
        BeanPropertySqlParameterSource source = new BeanPropertySqlParameterSource(bean);
        String sql = "UPDATE `" + table + "` SET " + setColumns(source).stream()
                .map(c -> "`" + c + "` = :" + JdbcUtils.convertUnderscoreNameToPropertyName(c))
                .collect(Collectors.joining(", ")) + " WHERE `id` = :id";
        new NamedParameterJdbcTemplate(jdbcTemplate).update(sql, source);
        return bean;
    }

    public boolean update(String sql, Object[] params) {
        return jdbcTemplate.update(sql, params) > 0;
    }

    public boolean updateColumn(String column, Object value, int id) {
        return update("UPDATE `" + table + "` SET `" + column + "` = ? WHERE `id` = ?", new Object[]{value, id});
    }

    public boolean deleteById(int id) {
        return update("DELETE FROM `" + table + "` WHERE `id` = ?", new Object[]{id});
    }

    /** The table's columns but id whose property is set (not null) in the source. */
    private List<String> setColumns(BeanPropertySqlParameterSource source) {
        return jdbcTemplate.query("SELECT * FROM `" + table + "` WHERE 1 = 0", rs -> {
            ResultSetMetaData metaData = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                String column = metaData.getColumnLabel(i);
                String property = JdbcUtils.convertUnderscoreNameToPropertyName(column);
                if (!"id".equalsIgnoreCase(column) && source.hasValue(property) && source.getValue(property) != null) {
                    columns.add(column);
                }
            }
            return columns;
        });
    }
}
