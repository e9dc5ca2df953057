/*
 * Builds Oracle SQL text: value literals, quoted identifiers, insert/update/delete/select
 * statements, WHERE and ORDER BY fragments, ROWNUM paging, count queries and CREATE TABLE DDL, and
 * it splits SQL into segments at #{...} markers. Overloads that take values inline them through
 * toString, while the overloads without values emit ? placeholders in column order, to be bound
 * later. addQuotes wraps identifiers in double quotes, so Oracle matches them case-sensitively.
 * The class holds no state, and every method returns a new string. createTable puts an @SQL_S@
 * marker after each of its statements.
 */
package shz.jdbc.sql;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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
import shz.core.RegexHelp;
import shz.core.Serializer;
import shz.core.TimeHelp;
import shz.core.model.PageInfo;
import shz.jdbc.model.Column;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.jdbc.sql.segment.ConditionSegment;
import shz.jdbc.sql.segment.DefaultSegment;
import shz.jdbc.sql.segment.Segment;
import shz.orm.Tnp;

public class OracleSqlBuilder implements SqlBuilder {
	@Override
	public String toString(Object val) {
		// A null value returns Java null rather than text; string concatenation such as eq(column,
		// null) then writes the word null.
		if (val == null) return null;
		if (val instanceof Boolean || val instanceof Number) return val.toString();
		// Date-like values go through TimeHelp.format into Oracle to_date, so the 24-hour mask
		// must match the text TimeHelp.format produces.
		if (val instanceof Date) return "to_date('" + TimeHelp.format((Date) val) + "','YYYY-MM-DD HH24:MI:SS')";
		if (val instanceof Instant) return "to_date('" + TimeHelp.format((Instant) val) + "','YYYY-MM-DD HH24:MI:SS')";
		if (val instanceof LocalDateTime) return "to_date('" + TimeHelp.format((LocalDateTime) val) + "','YYYY-MM-DD HH24:MI:SS')";
		// The zone is dropped: toLocalDateTime keeps the wall-clock time, so 10:00 at +08:00
		// renders as 10:00.
		if (val instanceof ZonedDateTime) return "to_date('" + TimeHelp.format(((ZonedDateTime) val).toLocalDateTime()) + "','YYYY-MM-DD HH24:MI:SS')";
		// LocalDate.toString is ISO year-month-day, which is the layout the YYYY-MM-DD mask
		// expects.
		if (val instanceof LocalDate) return "to_date('" + val.toString() + "','YYYY-MM-DD')";
		if (val instanceof LocalTime) return "to_date('" + ((LocalTime) val).format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "','HH24:MI:SS')";
		// Any other type is written with its toString, passed through Help.escape for the quote
		// character, and wrapped in single quotes.
		return "'" + Help.escape(val.toString(), '\'') + "'";
	}

	@Override
	public Object valueMap(Object val) {
		// Converts LOBs and byte arrays from result sets into Java values; any Throwable while
		// reading returns the original object, and other types, including null, pass through
		// unchanged.
		try {
			if (val instanceof Blob) {
				Blob blob = (Blob) val;
				return IOHelp.read(IOHelp.getBr(blob.getBinaryStream(), StandardCharsets.UTF_8));
			}
			if (val instanceof Clob) {
				Clob clob = (Clob) val;
				// JDBC LOB positions start at 1, so this reads the whole Clob from its first
				// character.
				return clob.getSubString(1, (int) clob.length());
			}
			if (val instanceof byte[])
				return Serializer.deserialize((byte[]) val);
		} catch (Throwable e) {
			return val;
		}
		return val;
	}

	@Override
	public final String addQuotes(Tnp tnp) {
		// The schema prefix is left out when blank; schema app and table user give "app"."user".
		return (NullHelp.isBlank(tnp.tableSchema) ? "" : "\"" + tnp.tableSchema + "\".") + "\"" + tnp.tableName + "\"";
	}

	@Override
	public final String addQuotes(String column) {
		// Quotes a column that may have a table prefix and an alias. For "t.name n", fidx=6 and
		// dot=1, giving t."name" "n". For "name as n", the middle text " as " is kept and the
		// result is "name" as "n". Only the first dot counts, and only when it comes before the
		// first space. The last word is always quoted as the alias.
		int fidx = column.indexOf(" ");
		if (fidx == -1) {
			int dot = column.indexOf('.');
			if (dot == -1) return "\"" + column + "\"";
			return column.substring(0, dot + 1) + "\"" + column.substring(dot + 1) + "\"";
		}
		int lidx = column.lastIndexOf(" ");
		int dot = column.indexOf('.');
		if (dot == -1 || dot > fidx)
			return "\"" + column.substring(0, fidx) + "\"" + column.substring(fidx, lidx + 1) + "\"" + column.substring(lidx + 1) + "\"";
		else
			return column.substring(0, dot + 1) + "\"" + column.substring(dot + 1, fidx) + "\"" + column.substring(fidx, lidx + 1) + "\"" + column.substring(lidx + 1) + "\"";
	}

	//region [CURD]
	@Override
	public String insert(Tnp tnp, List<String> columns, boolean ignore) {
		// Columns are quoted by the join's prefix, separator and suffix, and one ? is made per
		// column; [id,name] gives insert into "T"("id","name")values(?,?).
		StringBuilder sb = ignore ? new StringBuilder("insert into ") : new StringBuilder("insert into ");
		sb.append(addQuotes(tnp));
		sb.append(columns.stream().collect(Collectors.joining("\",\"", "(\"", "\")")));
		sb.append("values");
		sb.append(Stream.generate(() -> "?").limit(columns.size()).collect(Collectors.joining(",", "(", ")")));
		return sb.toString();
	}

	@Override
	public String insert(Tnp tnp, List<String> columns, List<Object> values, boolean ignore) {
		StringBuilder sb = ignore ? new StringBuilder("insert into ") : new StringBuilder("insert into ");
		sb.append(addQuotes(tnp));
		sb.append(columns.stream().collect(Collectors.joining("\",\"", "(\"", "\")")));
		sb.append("values");
		// Literals are rendered by toString and must match the columns in count and order.
		sb.append(values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")")));
		return sb.toString();
	}

	@Override
	public String update(Tnp tnp, List<String> columns, boolean ignore) {
		StringBuilder sb = ignore ? new StringBuilder("update ") : new StringBuilder("update ");
		sb.append(addQuotes(tnp)).append(" set ");
		// Gives "a" = ?,"b" = ?; the statement has no WHERE, so on its own it applies to every
		// row.
		sb.append(columns.stream().collect(Collectors.joining("\" = ?,\"", "\"", "\" = ?")));
		return sb.toString();
	}

	@Override
	public String update(Tnp tnp, List<String> columns, List<Object> values, boolean ignore) {
		StringBuilder sb = ignore ? new StringBuilder("update ") : new StringBuilder("update ");
		sb.append(addQuotes(tnp)).append(" set ");
		int size = columns.size();
		// The first pair is written before the loop so commas fall only between pairs; an empty
		// column list throws IndexOutOfBoundsException here.
		sb.append("\"").append(columns.get(0)).append("\" = ").append(toString(values.get(0)));
		for (int i = 1; i < size; i++)
			sb.append(",\"").append(columns.get(i)).append("\" = ").append(toString(values.get(i)));
		return sb.toString();
	}

	@Override
	public String update0(Tnp tnp, List<String> columns, List<String> exprs, boolean ignore) {
		StringBuilder sb = ignore ? new StringBuilder("update ") : new StringBuilder("update ");
		sb.append(addQuotes(tnp)).append(" set ");
		int size = columns.size();
		// Expressions are appended verbatim, so they can refer to columns, as in "n" = "n" + 1.
		sb.append("\"").append(columns.get(0)).append("\" = ").append(exprs.get(0));
		for (int i = 1; i < size; i++)
			sb.append(",\"").append(columns.get(i)).append("\" = ").append(exprs.get(i));
		return sb.toString();
	}

	@Override
	public final String delete(Tnp tnp) {
		return "delete from " + addQuotes(tnp);
	}

	@Override
	public final String select(Tnp tnp, List<String> columns) {
		StringBuilder sb = new StringBuilder("select ");
		// A null or empty list selects *; each column goes through addQuotes, so prefixes and
		// aliases survive.
		if (NullHelp.isEmpty(columns)) sb.append("*");
		else sb.append(columns.stream().map(this::addQuotes).collect(Collectors.joining(",")));
		sb.append(" from ").append(addQuotes(tnp));
		return sb.toString();
	}
	//endregion

	//region [sub sql]
	@Override
	public final String where(String expr) {
		// Fragments start with a space so they can be appended straight onto a statement.
		return " where " + expr;
	}

	@Override
	public final String and(String expr) {
		return " and " + expr;
	}

	@Override
	public final String eq(String columnName) {
		// Each comparison comes in three forms: without a value it emits ?, with a value it
		// inlines toString(value), and the 0 form splices in raw expression text.
		return addQuotes(columnName) + " = ?";
	}

	@Override
	public final String eq(String columnName, Object value) {
		return addQuotes(columnName) + " = " + toString(value);
	}

	@Override
	public final String eq0(String columnName, String expr) {
		return addQuotes(columnName) + " = " + expr;
	}

	@Override
	public final String gt(String columnName) {
		return addQuotes(columnName) + " > ?";
	}

	@Override
	public final String gt(String columnName, Object value) {
		return addQuotes(columnName) + " > " + toString(value);
	}

	@Override
	public final String gt0(String columnName, String expr) {
		return addQuotes(columnName) + " > " + expr;
	}

	@Override
	public final String ge(String columnName) {
		return addQuotes(columnName) + " >= ?";
	}

	@Override
	public final String ge(String columnName, Object value) {
		return addQuotes(columnName) + " >= " + toString(value);
	}

	@Override
	public final String ge0(String columnName, String expr) {
		return addQuotes(columnName) + " >= " + expr;
	}

	@Override
	public final String lt(String columnName) {
		return addQuotes(columnName) + " < ?";
	}

	@Override
	public final String lt(String columnName, Object value) {
		return addQuotes(columnName) + " < " + toString(value);
	}

	@Override
	public final String lt0(String columnName, String expr) {
		return addQuotes(columnName) + " < " + expr;
	}

	@Override
	public final String le(String columnName) {
		return addQuotes(columnName) + " <= ?";
	}

	@Override
	public final String le(String columnName, Object value) {
		return addQuotes(columnName) + " <= " + toString(value);
	}

	@Override
	public final String le0(String columnName, String expr) {
		return addQuotes(columnName) + " <= " + expr;
	}

	@Override
	public final String likeLeft(String columnName) {
		// likeLeft matches values that end with the argument, and likeRight matches values that
		// start with it.
		return addQuotes(columnName) + " like concat('%',?)";
	}

	@Override
	public final String likeLeft(String columnName, Object value) {
		return addQuotes(columnName) + " like concat('%'," + toString(value) + ")";
	}

	@Override
	public final String likeLeft0(String columnName, String expr) {
		return addQuotes(columnName) + " like concat('%'," + expr + ")";
	}

	@Override
	public final String likeRight(String columnName) {
		return addQuotes(columnName) + " like concat(?,'%')";
	}

	@Override
	public final String likeRight(String columnName, Object value) {
		return addQuotes(columnName) + " like concat(" + toString(value) + ",'%')";
	}

	@Override
	public final String likeRight0(String columnName, String expr) {
		return addQuotes(columnName) + " like concat(" + expr + ",'%')";
	}

	@Override
	public final String like(String columnName) {
		// Oracle CONCAT takes exactly two arguments, so the leading and trailing % need nested
		// calls.
		return addQuotes(columnName) + " like concat(concat('%',?),'%')";
	}

	@Override
	public final String like(String columnName, Object value) {
		return addQuotes(columnName) + " like concat(concat('%'," + toString(value) + "),'%')";
	}

	@Override
	public final String like0(String columnName, String expr) {
		return addQuotes(columnName) + " like concat(concat('%'," + expr + "),'%')";
	}

	@Override
	public final String between(String columnName) {
		return addQuotes(columnName) + " between ? and ?";
	}

	@Override
	public final String between(String columnName, Object min, Object max) {
		return addQuotes(columnName) + " between " + toString(min) + " and " + toString(max);
	}

	@Override
	public final String between0(String columnName, String minExpr, String maxExpr) {
		return addQuotes(columnName) + " between " + minExpr + " and " + maxExpr;
	}

	@Override
	public final String in(String columnName, int n) {
		// One placeholder collapses to eq; n=3 gives "c" in (?,?,?).
		if (n == 1) return eq(columnName);
		return addQuotes(columnName) + " in " + Stream.generate(() -> "?").limit(n).collect(Collectors.joining(",", "(", ")"));
	}

	@Override
	public final String in(String columnName, Set<Object> values) {
		// The literal order follows the set's iteration order, and a one-element set becomes eq.
		if (values.size() == 1) return eq(columnName, values.iterator().next());
		return addQuotes(columnName) + " in " + values.stream().map(this::toString).collect(Collectors.joining(",", "(", ")"));
	}

	@Override
	public final String in0(String columnName, String expr) {
		return addQuotes(columnName) + " in (" + expr + ")";
	}

	@Override
	public final String exists(Tnp tnp, String expr) {
		// Builds exists(select * from table where expr) by reusing select and where.
		return " exists(" + select(tnp, null) + where(expr) + ")";
	}

	@Override
	public final String groupBy(List<String> columns) {
		// An empty list returns "", so no group by clause appears.
		return NullHelp.isEmpty(columns) ? "" : " group by " + columns.stream().map(this::addQuotes).collect(Collectors.joining(","));
	}

	@Override
	public final String having(String expr) {
		return " having " + expr;
	}

	@Override
	public final String orderBy(List<String> orderBys) {
		// An empty list still yields an order by clause, with null as its constant sort key.
		if (NullHelp.isEmpty(orderBys)) return " order by null";
		// Items without a direction get asc; otherwise everything from the first space is kept
		// verbatim, so "t.age desc" becomes t."age" desc.
		return " order by " + orderBys.stream().map(s -> {
			int idx = s.indexOf(" ");
			if (idx == -1) {
				int dot = s.indexOf(".");
				if (dot == -1) return "\"" + s + "\" asc";
				return s.substring(0, dot + 1) + "\"" + s.substring(dot + 1) + "\" asc";
			} else {
				int dot = s.indexOf(".");
				if (dot == -1) return "\"" + s.substring(0, idx) + "\"" + s.substring(idx);
				return s.substring(0, dot + 1) + "\"" + s.substring(dot + 1, idx) + "\"" + s.substring(idx);
			}
		}).collect(Collectors.joining(","));
	}

	@Override
	public final String pageSql(String sql, PageInfo<?> pageInfo) {
		// ROWNUM is assigned as rows are produced, so the inner query caps at max and the outer
		// query filters on the captured rownum_. With min 10 and max 20, rows 11 to 20 come back,
		// and each row carries an extra rownum_ column.
		return "select * from ( select row_.*, rownum rownum_ from ( " + sql + " ) row_ where rownum <= " + pageInfo.getMax() + " ) where rownum_ > " + pageInfo.getMin();
	}

	@Override
	public final String countSql(Tnp tnp) {
		return "select count(*) from " + addQuotes(tnp);
	}

	@Override
	public final String sqlToCountSql(String sql) {
		// Any query can be counted by wrapping it as a derived table aliased tc.
		return "select count(*) from (" + sql + ") tc ";
	}
	//endregion

	//region TABLE
	@Override
	public String createTable(Table table) {
		StringBuilder sb = new StringBuilder();
		// Built the same way as addQuotes(Tnp), but from the Table's own schema and name.
		String schemAndName = (NullHelp.isBlank(table.getTableSchem()) ? "" : "\"" + table.getTableSchem() + "\".") + "\"" + table.getTableName() + "\"";
		sb.append("CREATE TABLE ").append(schemAndName).append(" (");
		for (Column column : table.getColumns()) {
			sb.append("\"").append(column.getColumnName()).append("\"");
			appendColumnType(sb, column);
			// Only columnNoNulls adds NOT NULL; columnNullable and columnNullableUnknown both
			// leave the column nullable.
			if (column.getNullable() == DatabaseMetaData.columnNoNulls)
				sb.append(" NOT NULL");
			sb.append(",");
		}
		// Replaces the comma after the last column with the closing parenthesis.
		sb.replace(sb.length() - 1, sb.length(), ")");
		// @SQL_S@ ends each statement: the create, each column comment, the table comment and each
		// constraint.
		sb.append("@SQL_S@");
		for (Column column : table.getColumns())
			if (column.getRemarks() != null)
				sb.append("COMMENT ON COLUMN ").append(schemAndName).append(".\"").append(column.getColumnName()).append("\" IS '").append(Help.escape(column.getRemarks(), '\'')).append("'").append("@SQL_S@");
		// The table comment is always emitted, with empty text when there are no remarks.
		sb.append("COMMENT ON TABLE ").append(schemAndName).append(" IS '").append(table.getRemarks() == null ? "" : Help.escape(table.getRemarks(), '\'')).append("'").append("@SQL_S@");
		if (NullHelp.nonEmpty(table.getPrimaryKeys())) {
			// Every key column first gets its own IS NOT NULL check constraint.
			for (PrimaryKey primaryKey : table.getPrimaryKeys())
				sb.append("ALTER TABLE ").append(schemAndName).append(" ADD CHECK (\"").append(primaryKey.getColumnName()).append("\" IS NOT NULL)").append("@SQL_S@");
			// One key over all its columns: a table takes a single primary key.
			sb.append("ALTER TABLE ").append(schemAndName).append(" ADD PRIMARY KEY ").append(table.getPrimaryKeys().stream().map(PrimaryKey::getColumnName).collect(Collectors.joining("\",\"", "(\"", "\")"))).append("@SQL_S@");
		}
		return sb.toString();
	}

	@SuppressWarnings("DuplicateBranchesInSwitch")
	private void appendColumnType(StringBuilder sb, Column column) {
		sb.append(" ");
		// Maps the JDBC type code to Oracle column type text built from typeName, columnSize and
		// decimalDigits.
		switch (column.getDataType()) {
			case Types.CHAR:
			case Types.VARCHAR:
				// Character lengths are written with BYTE length semantics.
				sb.append(column.getTypeName()).append("(").append(column.getColumnSize()).append(" ").append(" BYTE").append(")");
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.FLOAT:
			case Types.DOUBLE:
				// The type name is split on whitespace so that a trailing word follows the
				// precision; NUMBER with size 10 and 2 digits gives NUMBER(10,2).
				String[] split = column.getTypeName().split("\\s+");
				sb.append(split[0]).append("(").append(column.getColumnSize()).append(",").append(column.getDecimalDigits()).append(")");
				if (split.length == 2) sb.append(" ").append(split[1]);
				break;
			// National character lengths count characters and binary lengths bytes, with no BYTE.
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BIT:
			case Types.BOOLEAN:
				sb.append(column.getTypeName()).append("(").append(column.getColumnSize()).append(")");
				break;
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				// A one-word name gets precision columnSize if it is 1 to 38, otherwise 38; sizes
				// 0 and 50 both give NUMBER(38). Multi-word names are written as they are.
				split = column.getTypeName().split("\\s+");
				if (split.length == 1)
					sb.append(split[0]).append("(").append(column.getColumnSize() > 0 && column.getColumnSize() <= 38 ? column.getColumnSize() : 38).append(")");
				else sb.append(column.getTypeName());
				break;
			// LONG, LONG RAW and the like take no length.
			case Types.LONGNVARCHAR:
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
			default:
				// The remaining types, and any unlisted code, use the type name alone.
				sb.append(column.getTypeName());
		}
	}

	@Override
	public final String dropTable(Tnp tnp) {
		return "DROP TABLE " + addQuotes(tnp);
	}

	//region [NO_IMPL]
	@Override
	public String copyTableStructure(Tnp src, Tnp des) {
		return null;
	}

	@Override
	public String createDatabase(String database) {
		return null;
	}

	@Override
	public String dropDatabase(String database) {
		return null;
	}

	@Override
	public String backupDatabase(String disk, String database) {
		return null;
	}

	@Override
	public String restoreDatabase(String disk, String database) {
		return null;
	}
	//endregion

	//endregion

	//region SPECIAL
	@Override
	public final String humpToUnderline(String name) {
		// Oracle stores unquoted identifiers in upper case, and this delegates to the upper-case
		// variant.
		return Help.humpToUnderlineUpperCase(name);
	}

	@Override
	public final String aliasToField(String name) {
		return Help.underlineToHump(name, false);
	}

	@Override
	public List<Segment> segments(String sql) {
		// First rewrites each shortest case-insensitive select...from span so that two-token items
		// "expr alias" get their alias run through humpToUnderline; then splits the text at #{...}
		// markers.
		sql = RegexHelp.replace(sql, Pattern.compile("(?i:select)(.+?)(?i:from)"), selectMatcher -> {
			String clause = selectMatcher.group(0);
			StringBuilder sb = new StringBuilder(clause.length() + 50);
			// Copies the six-character select keyword in its original case; the copy after the
			// list starts at selects.length()+6, which is the from keyword.
			sb.append(clause, 0, 6);
			String selects = selectMatcher.group(1);
			String[] selectArray = selects.split(",");
			// Only items of exactly two tokens are changed; "a as b" has three and stays as
			// written.
			String[] parts = selectArray[0].trim().split("\\s+");
			if (selectArray.length == 1) {
				if (parts.length == 2) sb.append(" ").append(parts[0]).append(" ").append(humpToUnderline(parts[1])).append(" ");
				else sb.append(selectArray[0]);
			} else {
				if (parts.length == 2) sb.append(" ").append(parts[0]).append(" ").append(humpToUnderline(parts[1]));
				else sb.append(selectArray[0]);
				for (int i = 1; i < selectArray.length; i++) {
					parts = selectArray[i].trim().split("\\s+");
					if (parts.length == 2) sb.append(",").append(parts[0]).append(" ").append(humpToUnderline(parts[1]));
					else sb.append(",").append(selectArray[i]);
				}
				// Makes sure a space separates the rewritten list from from.
				if (sb.charAt(sb.length() - 1) != ' ') sb.append(" ");
			}
			sb.append(clause, selects.length() + 6, clause.length());
			return sb.toString();
		});
		String regex = "#\\{[^}]+\\}";
		Matcher matcher = Pattern.compile(regex).matcher(sql);
		List<Segment> segments = new LinkedList<>();
		int start = 0;
		// "a = #{id} and b" gives text "a = ", condition "id", then text " and b"; adjacent
		// markers add no empty text segment.
		while (matcher.find()) {
			int end = matcher.start();
			if (end > start)
				segments.add(new DefaultSegment(sql.substring(start, end)));
			String s = matcher.group(0);
			segments.add(new ConditionSegment(s.substring(2, s.length() - 1)));
			start = matcher.end();
		}
		if (start < sql.length())
			segments.add(new DefaultSegment(sql.substring(start)));
		// The linked list is copied into an ArrayList so callers get indexed access.
		return new ArrayList<>(segments);
	}
	//endregion
}
