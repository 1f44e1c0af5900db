package com.lc.ibps.base.db.jdbc;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Component;

/**
 * Runs positional ("?") SQL with Spring's JdbcTemplate. The module has one data source, so every
 * alias is served by the same template.
 */
@Component
public class JdbcTemplateProvider {

	private JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public JdbcTemplate getJdbcTemplate(String dsAlias) {
		return jdbcTemplate;
	}

	/**
	 * A disconnected row set (a ResultSetWrappingSqlRowSet) of the query, on the tenant's data
	 * source.
	 */
	public SqlRowSet queryForRowSetByPrimary4Tenant(String dsAlias, JdbcTemplate jdbcTemplate, String sql, Object[] params) {
		return queryForRowSetByPrimary(jdbcTemplate, sql, params);
	}

	/**
	 * A disconnected row set (a ResultSetWrappingSqlRowSet) of the query.
	 */
	public SqlRowSet queryForRowSetByPrimary(JdbcTemplate jdbcTemplate, String sql, Object[] params) {
		return jdbcTemplate.queryForRowSet(sql, params);
	}

	public <T> List<T> query(JdbcTemplate jdbcTemplate, RowMapper<T> rowMapper, String sql, Object[] params) {
		return jdbcTemplate.query(sql, rowMapper, params);
	}

	/**
	 * Runs the INSERT now and answers the auto-increment key it generated.
	 */
	public int insertAndGetAutoIncrementId(JdbcTemplate jdbcTemplate, String sql, Object[] params) {
		KeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(con -> {
			PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			new ArgumentPreparedStatementSetter(params).setValues(ps);
			return ps;
		}, keyHolder);
		return keyHolder.getKey().intValue();
	}

}
