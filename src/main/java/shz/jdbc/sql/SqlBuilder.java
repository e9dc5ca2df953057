/*
 * Declares the dialect operations that JdbcExecutor builds statements from: statement heads,
 * conditions, paging and count rewrites, table and database DDL, name conversion and splitting sql
 * into segments. Fragments are joined by string concatenation, as JdbcExecutor does with
 * update(...) + where(eq(id)), so the order of the ? markers across fragments must match the order
 * of the parameters bound later.
 */
package shz.jdbc.sql;

import java.util.List;
import java.util.Set;

import shz.core.model.PageInfo;
import shz.jdbc.model.Table;
import shz.jdbc.sql.segment.Segment;
import shz.orm.Tnp;

/**
 * Builds the sql text of one database dialect. Methods without a value write ? for a parameter;
 * those with a value write it as a literal; those ending in 0 take an expression.
 */
public interface SqlBuilder {
    String toString(Object val);
    /**
     * DefaultJdbcExecutor.valTrans passes values through this.
     */
    Object valueMap(Object val);
    String addQuotes(Tnp tnp);
    String addQuotes(String column);
    String insert(Tnp tnp, List<String> columns, boolean ignore);
    String insert(Tnp tnp, List<String> columns, List<Object> values, boolean ignore);
    String update(Tnp tnp, List<String> columns, boolean ignore);
    String update(Tnp tnp, List<String> columns, List<Object> values, boolean ignore);
    String update0(Tnp tnp, List<String> columns, List<String> exprs, boolean ignore);
    String delete(Tnp tnp);
    String select(Tnp tnp, List<String> columns);
    String where(String expr);
    String and(String expr);
    /**
     * eq(name) is the form JdbcExecutor uses for by-id updates and deletes, with the id bound
     * last.
     */
    String eq(String columnName);
    String eq(String columnName, Object value);
    String eq0(String columnName, String expr);
    String gt(String columnName);
    String gt(String columnName, Object value);
    String gt0(String columnName, String expr);
    String ge(String columnName);
    String ge(String columnName, Object value);
    String ge0(String columnName, String expr);
    String lt(String columnName);
    String lt(String columnName, Object value);
    String lt0(String columnName, String expr);
    String le(String columnName);
    String le(String columnName, Object value);
    String le0(String columnName, String expr);
    String likeLeft(String columnName);
    String likeLeft(String columnName, Object value);
    String likeLeft0(String columnName, String expr);
    String likeRight(String columnName);
    String likeRight(String columnName, Object value);
    String likeRight0(String columnName, String expr);
    String like(String columnName);
    String like(String columnName, Object value);
    String like0(String columnName, String expr);
    String between(String columnName);
    String between(String columnName, Object min, Object max);
    String between0(String columnName, String minExpr, String maxExpr);
    /**
     * matched passes values.size() here and then binds the values in iteration order.
     */
    String in(String columnName, int n);
    String in(String columnName, Set<Object> values);
    String in0(String columnName, String expr);
    String exists(Tnp tnp, String expr);
    String groupBy(List<String> columns);
    String having(String expr);
    String orderBy(List<String> orderBys);
    String pageSql(String sql, PageInfo<?> pageInfo);
    String countSql(Tnp tnp);
    String sqlToCountSql(String sql);
    String createTable(Table table);
    String dropTable(Tnp tnp);
    String copyTableStructure(Tnp src, Tnp des);
    String createDatabase(String database);
    String dropDatabase(String database);
    String backupDatabase(String disk, String database);
    String restoreDatabase(String disk, String database);
    /**
     * JdbcExecutor turns simple class names into table names and field names into column names
     * with this.
     */
    String humpToUnderline(String name);
    String aliasToField(String name);
    /**
     * Pieces are DefaultSegment for plain text and ConditionSegment for #{name} parts.
     */
    List<Segment> segments(String sql);
}
