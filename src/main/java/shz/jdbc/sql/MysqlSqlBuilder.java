/*
 * Builds MySQL statement text. addQuotes wraps table and column names in backticks, and toString
 * renders values as literals. Most builders come in three forms: "?" placeholders for later
 * binding, literals inlined through toString, and the 0-suffixed forms that paste a caller's
 * expression verbatim. Condition fragments such as "`a` = ?" are joined by callers with where and
 * and, while pageSql and sqlToCountSql wrap a finished query. createTable turns Table and Column
 * metadata into a drop-then-create script. segments splits text at #{...} markers.
 */
package shz.jdbc.sql;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.core.Help;
import shz.core.IOHelp;
import shz.core.NullHelp;
import shz.core.Serializer;
import shz.core.TimeHelp;
import shz.core.ToList;
import shz.core.model.PageInfo;
import shz.jdbc.model.Column;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.jdbc.sql.segment.ConditionSegment;
import shz.jdbc.sql.segment.DefaultSegment;
import shz.jdbc.sql.segment.Segment;
import shz.orm.Tnp;

public class MysqlSqlBuilder implements SqlBuilder {

	@Override
	public String toString(Object val) {
		// A null value returns Java null, not the SQL word NULL. Booleans and numbers go in bare.
		// Date and time types are normalised to Timestamp text inside single quotes. Any other
		// value uses its own toString, passed through Help.escape with the single-quote character,
		// then wrapped in quotes.
		if (val == null) return null;
		else if (val instanceof Boolean || val instanceof Number) return val.toString();
		else if (val instanceof Date) return "'" + Timestamp.valueOf(TimeHelp.toLdt(val)).toString() + "'";
		else if (val instanceof Instant) return "'" + Timestamp.from((Instant) val) + "'";
		else if (val instanceof LocalDateTime) return "'" + Timestamp.valueOf((LocalDateTime) val) + "'";
		else if (val instanceof ZonedDateTime) return "'" + Timestamp.from(((ZonedDateTime) val).toInstant()) + "'";
		else return "'" + Help.escape(val.toString(), '\'') + "'";
	}

	@Override
	public Object valueMap(Object val) {
		// Converts a value read back from JDBC. A Blob is read fully as UTF-8 text, and a Clob is
		// taken whole. A byte array goes through Serializer.deserialize. If any Throwable is
		// raised along the way, the original value is returned unchanged instead.
		try {
			if (val instanceof Blob) {
				Blob blob = (Blob) val;
				return IOHelp.read(IOHelp.getBr(blob.getBinaryStream(), StandardCharsets.UTF_8));
			} else if (val instanceof Clob) {
				final Clob clob = (Clob) val;
				// JDBC Clob positions start at 1, and the length is cast to int, so the whole
				// content is read in a single call.
				return clob.getSubString(1L, (int) clob.length());
			} else if (val instanceof byte[]) {
				return Serializer.deserialize((byte[]) val);
			} else {
				return val;
			}
		} catch (final Throwable e) {
			return val;
		}
	}

	@Override
	public final String addQuotes(final Tnp tnp) {
		// The schema prefix is added only when the schema is not blank. Schema "s" with table "t"
		// gives `s`.`t`, and a blank schema gives just `t`.
		return (NullHelp.isBlank(tnp.tableSchema) ? "" : ("`" + tnp.tableSchema + "`.")) + ("`" + tnp.tableName + "`");
	}

	@Override
	public final String addQuotes(String column) {
		// A name may carry a prefix before its first dot and an alias after a space. "u.name"
		// becomes u.`name`, and "name n" becomes `name` `n`.
		int fidx = column.indexOf(" ");
		if (fidx == -1) {
			int dot = column.indexOf('.');
			return dot == -1 ? ("`" + column + "`") : column.substring(0, dot + 1) + "`" + column.substring(dot + 1) + "`";
		} else {
			int lidx = column.lastIndexOf(" ");
			int dot = column.indexOf('.');
			// Only a dot before the first space counts as a prefix. The text between the first and
			// last space is kept verbatim. For example, "u.name as n" becomes u.`name` as `n`.
			return dot == -1 || dot > fidx ? "`" + column.substring(0, fidx) + "`" + column.substring(fidx, lidx + 1) + "`" + column.substring(lidx + 1) + "`" : column.substring(0, dot + 1) + "`" + column.substring(dot + 1, fidx) + "`" + column.substring(fidx, lidx + 1) + "`" + column.substring(lidx + 1) + "`";
		}
	}

	@Override
	public final String insert(final Tnp tnp, final List<String> columns, final boolean ignore) {
		// Column names are joined inside backticks directly, not through addQuotes, so they must
		// be bare names. Columns [a,b] give "insert into `t`(`a`,`b`)values(?,?)", with one
		// placeholder per column.
		StringBuilder sb = ignore ? new StringBuilder("insert ignore into ") : new StringBuilder("insert into ");
		sb.append(addQuotes(tnp));
		sb.append(columns.stream().collect(Collectors.joining("`,`", "(`", "`)")));
		sb.append("values");
		sb.append(Stream.generate(() -> "?").limit(columns.size()).collect(Collectors.joining(",", "(", ")")));
		return sb.toString();
	}

	@Override
	public final String insert(final Tnp tnp, final List<String> columns, final List<Object> values, final boolean ignore) {
		final StringBuilder sb = ignore ? new StringBuilder("insert ignore into ") : new StringBuilder("insert into ");
		sb.append(addQuotes(tnp));
		sb.append(columns.stream().collect(Collectors.joining("`,`", "(`", "`)")));
		sb.append("values");
		// Values are matched to columns by position and inlined as literals through toString.
		sb.append(values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")")));
		return sb.toString();
	}

	@Override
	public final String update(final Tnp tnp, final List<String> columns, final boolean ignore) {
		StringBuilder sb = ignore ? new StringBuilder("update ignore ") : new StringBuilder("update ");
		sb.append(addQuotes(tnp)).append(" set ");
		// Columns [a,b] give "update `t` set `a` = ?,`b` = ?", and the values are bound in column
		// order.
		sb.append(columns.stream().collect(Collectors.joining("` = ?,`", "`", "` = ?")));
		return sb.toString();
	}

	@Override
	public final String update(final Tnp tnp, final List<String> columns, final List<Object> values, final boolean ignore) {
		StringBuilder sb = ignore ? new StringBuilder("update ignore ") : new StringBuilder("update ");
		sb.append(addQuotes(tnp)).append(" set ");
		final int size = columns.size();
		// The first pair is written before the loop so that commas go only between pairs. This
		// means at least one column is needed, and values.get(i) must line up with columns.get(i).
		sb.append("`").append(columns.get(0)).append("` = ").append(toString(values.get(0)));
		for (int i = 1; i < size; i++) {
			sb.append(",`").append(columns.get(i)).append("` = ").append(toString(values.get(i)));
		}
		return sb.toString();
	}

	@Override
	public final String update0(final Tnp tnp, final List<String> columns, final List<String> exprs, final boolean ignore) {
		StringBuilder sb = ignore ? new StringBuilder("update ignore ") : new StringBuilder("update ");
		sb.append(addQuotes(tnp)).append(" set ");
		final int size = columns.size();
		// Each expression is inserted verbatim as the right-hand side of its column, with no
		// quoting or escaping.
		sb.append("`").append(columns.get(0)).append("` = ").append(exprs.get(0));
		for (int i = 1; i < size; i++) {
			sb.append(",`").append(columns.get(i)).append("` = ").append(exprs.get(i));
		}
		return sb.toString();
	}

	@Override
	public final String delete(final Tnp tnp) {
		return "delete from " + addQuotes(tnp);
	}

	@Override
	public final String select(final Tnp tnp, final List<String> columns) {
		StringBuilder sb = new StringBuilder("select ");
		if (NullHelp.isEmpty(columns)) sb.append("*");
		else sb.append(columns.stream().map(this::addQuotes).collect(Collectors.joining(",")));
		sb.append(" from ").append(addQuotes(tnp));
		return sb.toString();
	}

	@Override
	public final String where(final String expr) {
		// The leading space lets where and and be appended straight onto the previous fragment.
		return " where " + expr;
	}

	@Override
	public final String and(final String expr) {
		return " and " + expr;
	}

	@Override
	public final String eq(final String columnName) {
		// Each comparison follows the same pattern as eq. The single-argument form leaves one "?"
		// to bind. The value form inlines a literal through toString, and the 0 form pastes the
		// expression as given.
		return addQuotes(columnName) + " = ?";
	}

	@Override
	public final String eq(final String columnName, final Object value) {
		return addQuotes(columnName) + " = " + toString(value);
	}

	@Override
	public final String eq0(final String columnName, final String expr) {
		return addQuotes(columnName) + " = " + expr;
	}

	@Override
	public final String gt(final String columnName) {
		return addQuotes(columnName) + " > ?";
	}

	@Override
	public final String gt(final String columnName, final Object value) {
		return addQuotes(columnName) + " > " + toString(value);
	}

	@Override
	public final String gt0(final String columnName, final String expr) {
		return addQuotes(columnName) + " > " + expr;
	}

	@Override
	public final String ge(final String columnName) {
		return addQuotes(columnName) + " >= ?";
	}

	@Override
	public final String ge(final String columnName, final Object value) {
		return addQuotes(columnName) + " >= " + toString(value);
	}

	@Override
	public final String ge0(final String columnName, final String expr) {
		return addQuotes(columnName) + " >= " + expr;
	}

	@Override
	public final String lt(final String columnName) {
		return addQuotes(columnName) + " < ?";
	}

	@Override
	public final String lt(final String columnName, final Object value) {
		return addQuotes(columnName) + " < " + toString(value);
	}

	@Override
	public final String lt0(final String columnName, final String expr) {
		return addQuotes(columnName) + " < " + expr;
	}

	@Override
	public final String le(final String columnName) {
		return addQuotes(columnName) + " <= ?";
	}

	@Override
	public final String le(final String columnName, final Object value) {
		return addQuotes(columnName) + " <= " + toString(value);
	}

	@Override
	public final String le0(final String columnName, final String expr) {
		return addQuotes(columnName) + " <= " + expr;
	}

	@Override
	public final String likeLeft(final String columnName) {
		// Produces concat('%',?), which matches column values ending with the bound argument.
		return addQuotes(columnName) + " like concat('%',?)";
	}

	@Override
	public final String likeLeft(final String columnName, final Object value) {
		return addQuotes(columnName) + " like concat('%'," + toString(value) + ")";
	}

	@Override
	public final String likeLeft0(final String columnName, final String expr) {
		return addQuotes(columnName) + " like concat('%'," + expr + ")";
	}

	@Override
	public final String likeRight(final String columnName) {
		// Produces concat(?,'%'), which matches column values starting with the bound argument.
		return addQuotes(columnName) + " like concat(?,'%')";
	}

	@Override
	public final String likeRight(final String columnName, final Object value) {
		return addQuotes(columnName) + " like concat("+ toString(value) + ",'%')";
	}

	@Override
	public final String likeRight0(final String columnName, final String expr) {
		return addQuotes(columnName) + " like concat(" + expr + ",'%')";
	}

	@Override
	public final String like(final String columnName) {
		// Wraps the argument in '%' on both sides, which matches column values containing it
		// anywhere.
		return addQuotes(columnName) + " like concat('%',?,'%')";
	}

	@Override
	public final String like(final String columnName, final Object value) {
		return addQuotes(columnName) + " like concat('%'," + toString(value) + ",'%')";
	}

	@Override
	public final String like0(final String columnName, final String expr) {
		return addQuotes(columnName) + " like concat('%'," + expr + ",'%')";
	}

	@Override
	public final String between(final String columnName) {
		// Two placeholders are left here, and they are bound in order: minimum first, then
		// maximum.
		return addQuotes(columnName) + " between ? and ?";
	}

	@Override
	public final String between(final String columnName, final Object min, final Object max) {
		return addQuotes(columnName) + " between " + toString(min) + " and " + toString(max);
	}

	@Override
	public final String between0(final String columnName, final String minExpr, final String maxExpr) {
		return addQuotes(columnName) + " between " + minExpr + " and " + maxExpr;
	}

	@Override
	public final String in(final String columnName, final int n) {
		// A count of one falls back to "= ?", which still takes exactly one placeholder. A count
		// of 3 gives "`c` in (?,?,?)".
		if (n == 1) {
			return eq(columnName);
		} else {
			return addQuotes(columnName) + " in " + Stream.generate(() -> "?").limit(n).collect(Collectors.joining(",", "(", ")"));
		}
	}

	@Override
	public final String in(final String columnName, final Set<Object> values) {
		// A one-element set becomes an equality test on that element. Otherwise the literals
		// appear in the set's iteration order.
		if (values.size() == 1) {
			return eq(columnName, values.iterator().next());
		} else {
			return addQuotes(columnName) + " in " + values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")"));
		}
	}

	@Override
	public final String in0(final String columnName, final String expr) {
		return addQuotes(columnName) + " in (" + expr + ")";
	}

	@Override
	public final String exists(final Tnp tnp, final String expr) {
		// Builds " exists(select * from <table> where <expr>)". The null column list makes select
		// emit "*".
		return " exists(" + select(tnp, null) + where(expr) + ")";
	}

	@Override
	public final String groupBy(final List<String> columns) {
		// An empty or null list yields an empty string, so the result can always be appended.
		return NullHelp.isEmpty(columns) ? "" : (" group by " + columns.stream().map(this::addQuotes).collect(Collectors.joining(",")));
	}

	@Override
	public final String having(final String expr) {
		return " having " + expr;
	}

	@Override
	public final String orderBy(final List<String> orderBys) {
		if (NullHelp.isEmpty(orderBys)) {
			// With no columns this gives " order by null", so a caller can append it
			// unconditionally.
			return " order by null";
		} else {
			return " order by " + String.join(",", ToList.explicitCollect(orderBys.stream().map(s -> {
				final int idx = s.indexOf(" ");
				if (idx == -1) {
					final int dot = s.indexOf(".");
					// Entries without a space get " asc" added, so "name" becomes "`name` asc".
					// Entries with a space keep everything from the first space onward, so "u.name
					// desc" becomes u.`name` desc.
					return dot == -1 ? ("`" + s + "` asc") : (s.substring(0, dot + 1) + "`" + s.substring(dot + 1) + "` asc");
				} else {
					final int dot = s.indexOf(".");
					return dot == -1 ? ("`" + s.substring(0, idx) + "`" + s.substring(idx)) : (s.substring(0, dot + 1) + "`" + s.substring(dot + 1, idx) + "`" + s.substring(idx));
				}
			}), orderBys.size()));
		}
	}

	@Override
	public final String pageSql(final String sql, final PageInfo<?> pageInfo) {
		// Uses MySQL's "limit offset, count" form with getMin as the offset. A min of 20 and a
		// size of 10 give " limit 20, 10".
		return sql + String.format(" limit %d, %d", pageInfo.getMin(), pageInfo.getSize());
	}

	@Override
	public final String countSql(final Tnp tnp) {
		return "select count(*) from " + addQuotes(tnp);
	}

	@Override
	public final String sqlToCountSql(String sql) {
		// MySQL requires an alias on a derived table, which is why the inner query is named tc.
		return "select count(*) from (" + sql + ") tc ";
	}

	@Override
	public String createTable(final Table table) {
		final StringBuilder sb = new StringBuilder();
		String schemAndName = (NullHelp.isBlank(table.getTableSchem()) ? "" : "`" + table.getTableSchem() + "`.") + ("`" + table.getTableName() + "`");
		// The drop and the create are two statements, and each one ends with the marker "@SQL_S@"
		// after it.
		sb.append("DROP TABLE IF EXISTS ").append(schemAndName).append("@SQL_S@");
		sb.append("CREATE TABLE IF NOT EXISTS ").append(schemAndName).append("(");
		for (final Column column : table.getColumns()) {
			sb.append("`").append(column.getColumnName()).append("`");
			appendColumnType(sb, column);
			appendCharacter(sb, column);
			appendDefaultValue(sb, column);
			if (column.getRemarks() != null) {
				sb.append(" COMMENT '").append(Help.escape(column.getRemarks(), '\'')).append("'");
			}
			// Every column definition ends with a comma. The primary-key clause does the same.
			sb.append(",");
		}
		if (NullHelp.nonEmpty(table.getPrimaryKeys())) {
			sb.append("PRIMARY KEY ").append(table.getPrimaryKeys().stream().map(PrimaryKey::getColumnName).collect(Collectors.joining("`,`", "(`", "`)"))).append(",");
		}
		// Swaps the trailing comma left by the last column or by the primary-key clause for the
		// closing parenthesis.
		sb.replace(sb.length() - 1, sb.length(), ")");
		sb.append("ENGINE = InnoDB CHARACTER SET = utf8mb4 COLLATE = utf8mb4_general_ci COMMENT = '").append(table.getRemarks() == null ? "" : Help.escape(table.getRemarks(), '\'')).append("' ROW_FORMAT = Dynamic").append("@SQL_S@");
		return sb.toString();
	}

	private void appendColumnType(StringBuilder sb, Column column) {
		sb.append(" ");
		// Maps the JDBC type to a MySQL column type built from the metadata type name, column size
		// and decimal digits.
		switch (column.getDataType()) {
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BOOLEAN:
			case Types.BINARY:
			case Types.BIT:
				// Character, binary, bit and boolean types take the metadata size in parentheses,
				// for example VARCHAR(255).
				sb.append(column.getTypeName()).append("(").append(column.getColumnSize()).append(")");
				break;
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.SMALLINT:
				String[] split = column.getTypeName().split("\\s+");
				// The size is added only when the type name is a single word. A name such as "INT
				// UNSIGNED" is kept whole, because adding the size after it would place it after
				// UNSIGNED.
				if (split.length == 1) {
					sb.append(split[0]).append("(").append(column.getColumnSize()).append(")");
				} else {
					sb.append(column.getTypeName());
				}
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				split = column.getTypeName().split("\\s+");
				// The precision and scale go after the first word, and a second word follows them.
				// For example, "DECIMAL UNSIGNED" with size 10 and 2 digits becomes DECIMAL(10,2)
				// UNSIGNED.
				sb.append(split[0]).append("(").append(column.getColumnSize()).append(",").append(column.getDecimalDigits()).append(")");
				if (split.length == 2) {
					sb.append(" ").append(split[1]);
				}
				break;
			case Types.DOUBLE: //DOUBLE and FLOAT keep their bare type: metadata gives an undeclared scale as 0
			case Types.FLOAT:
			default://ARRAY+STRUCT+DISTINCT+JAVA_OBJECT+NULL+OTHER+REF+REF_CURSOR+ROWID
				sb.append(column.getTypeName());
		}
	}

	private void appendCharacter(StringBuilder sb, Column column) {
		// Character and large-object types get an explicit utf8mb4 character set and collation.
		// Every other type gets nothing.
		switch (column.getDataType()) {
			case Types.LONGNVARCHAR:
			case Types.NVARCHAR:
			case Types.NCHAR:
			case Types.CHAR:
			case Types.BLOB:
			case Types.CLOB:
			case Types.SQLXML:
			case Types.NCLOB:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				sb.append(" CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci");
			default:
				break;
		}
	}

	private void appendDefaultValue(StringBuilder sb, Column column) {
		// A column without a default gets nothing more if it is NOT NULL, and gets " DEFAULT NULL"
		// if it is nullable.
		sb.append(column.getNullable() == DatabaseMetaData.columnNoNulls ? " NOT NULL" : " NULL");
		if (column.getColumnDef() == null) {
			if (column.getNullable() == DatabaseMetaData.columnNoNulls) return;
			sb.append(" DEFAULT NULL");
		} else {
			sb.append(" DEFAULT ");
			// Numeric, binary, date, time and the other listed types take the default text
			// unquoted. This keeps expressions such as CURRENT_TIMESTAMP as expressions.
			switch (column.getDataType()) {
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
				case Types.BIGINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.ROWID:
				case Types.NULL:
				case Types.BIT:
				case Types.BOOLEAN:
				case Types.DATALINK:
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
				case Types.OTHER:
				case Types.JAVA_OBJECT:
				case Types.DISTINCT:
				case Types.STRUCT:
				case Types.ARRAY:
				case Types.REF_CURSOR:
				case Types.TIME_WITH_TIMEZONE:
				case Types.TIMESTAMP_WITH_TIMEZONE:
				case Types.REF:
					sb.append(column.getColumnDef());
					break;
				case Types.BLOB:
				case Types.NCLOB:
				case Types.CLOB:
				case Types.LONGVARCHAR:
				case Types.LONGNVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
				default:
					// Character and large-object types, and any type not listed above, have the
					// default wrapped in single quotes.
					sb.append("'").append(column.getColumnDef()).append("'");
			}
		}
	}

	@Override
	public final String dropTable(final Tnp tnp) {
		return "DROP TABLE IF EXISTS " + addQuotes(tnp);
	}

	@Override
	public String copyTableStructure(final Tnp src, final Tnp des) {
		// MySQL's CREATE TABLE ... LIKE copies the source's column definitions and indexes, but
		// not its rows.
		return "CREATE TABLE IF NOT EXISTS " + addQuotes(des) + " LIKE " + addQuotes(src);
	}

	@Override
	public final String createDatabase(final String database) {
		return "CREATE DATABASE IF NOT EXISTS `" + database + "` DEFAULT CHARSET utf8mb4 COLLATE utf8mb4_general_ci";
	}

	@Override
	public final String dropDatabase(final String database) {
		return "DROP DATABASE IF EXISTS `" + database + "`";
	}

	@Override
	public final String backupDatabase(final String disk, final String database) {
		return "BACKUP DATABASE IF EXISTS `" + database + "` TO DISK = `" + disk + "` WITH FORMAT";
	}

	@Override
	public final String restoreDatabase(final String disk, final String database) {
		return "RESTORE DATABASE IF EXISTS `" + database + "` FROM DISK = `" + disk + "`";
	}

	@Override
	public final String humpToUnderline(String name) {
		// Delegates to Help.humpToUnderlineLowerCase for the name conversion.
		return Help.humpToUnderlineLowerCase(name);
	}

	@Override
	public final String aliasToField(String name) {
		// Field names are returned unchanged.
		return name;
	}

	@Override
	public List<Segment> segments(String sql) {
		// A marker is "#{" followed by one or more non-"}" characters and then "}".
		String regex = "#\\{[^}]+\\}";
		Matcher matcher = Pattern.compile(regex).matcher(sql);
		List<Segment> segments = new LinkedList<>();
		int start = 0;
		while (matcher.find()) {
			int end = matcher.start();
			// Plain text is added only when it is non-empty, so adjacent markers produce no empty
			// segments in between.
			if (end > start) {
				segments.add(new DefaultSegment(sql.substring(start, end)));
			}
			String s = matcher.group(0);
			// Strips the leading "#{" and the trailing "}". For example, "a = #{x} and b" yields
			// "a = ", condition "x", then " and b".
			segments.add(new ConditionSegment(s.substring(2, s.length() - 1)));
			start = matcher.end();
		}
		if (start < sql.length()) {
			segments.add(new DefaultSegment(sql.substring(start)));
		}
		// Segments are collected in a LinkedList while scanning. The result is returned as an
		// ArrayList.
		return new ArrayList<>(segments);
	}
}
