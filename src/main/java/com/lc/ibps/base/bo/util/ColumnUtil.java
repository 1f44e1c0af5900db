package com.lc.ibps.base.bo.util;

import com.lc.ibps.base.bo.persistence.entity.BoColumnPo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Reads column values from JDBC result sets.
 */
public class ColumnUtil {

	private ColumnUtil() {
	}

	/**
	 * The value of the column in the current row, by its type: java.util.Date for date,
	 * BigDecimal for number, String for varchar and clob.
	 */
	public static Object getValue(BoColumnPo column, ResultSet rs) throws SQLException {
		String name = column.getName();
		String type = column.getColumnType() == null ? "" : column.getColumnType().toLowerCase();
		switch (type) {
		case "date":
			Timestamp timestamp = rs.getTimestamp(name);
			return timestamp == null ? null : new Date(timestamp.getTime());
		case "number":
			return rs.getBigDecimal(name);
		case "varchar":
		case "clob":
			return rs.getString(name);
		default:
			return rs.getObject(name);
		}
	}

}
