/*
 * Turns objects into batched insert, update and delete statements and reads table metadata,
 * leaving the query methods to subclasses. Writes take the table from the object's class via tnp,
 * columns from field names via columnName, and ids from a field named id. rows() lays out the
 * parameters in column order, and write() runs them on the thread's shared connection. Every
 * operation opens its handle with ep() and ends with close(), so an outer ep() held by the caller
 * wraps many calls in one transaction, while without one each call commits on its own.
 */
package shz.jdbc;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import shz.IdProducer;
import shz.PRException;
import shz.ToMap;
import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.ToSet;
import shz.core.model.PageInfo;
import shz.jdbc.model.Column;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.jdbc.sql.SqlBuilder;
import shz.jdbc.sql.WhereWrapper;
import shz.orm.Tnp;
import shz.tuple.Tuple2;

/**
 * Runs sql on one database. A thread works on one connection: the first ep() on a thread opens it
 * with autocommit off, later ones on that thread share it, and only the first one's close ends
 * it, committing first.
 */
public abstract class JdbcExecutor {
    /**
     * The dialect used for every statement text built here; public so callers can build
     * WhereWrapper expressions with it.
     */
    public final SqlBuilder sqlBuilder;
    /**
     * May be null, as DefaultJdbcExecutor passes it; batchInsert then leaves null ids as they are.
     */
    protected final IdProducer<?, ?> idProducer;
    /**
     * Per-thread slot for the first handle, set only in ep() and cleared only in close() of that
     * handle, so a first handle that is never closed keeps its connection bound to the thread.
     */
    private final ThreadLocal<EP> eps = new ThreadLocal<>();

    protected JdbcExecutor(SqlBuilder sqlBuilder, IdProducer<?, ?> idProducer) {
        this.sqlBuilder = sqlBuilder;
        this.idProducer = idProducer;
    }

    /**
     * 执行句柄: the connection of this thread.
     */
    public static final class EP {
        public final Connection conn;
        /**
         * True only for the handle that opened the connection; close() acts on the connection only
         * for it.
         */
        final boolean first;

        EP(Connection conn, boolean first) {
            this.conn = conn;
            this.first = first;
        }
    }

    /**
     * ep() calls this only when the thread holds no handle, and the connection it returns is
     * closed by close() of the first handle.
     */
    protected abstract Connection getConnection() throws Exception;

    public final EP ep() {
        EP ep = eps.get();
        // A nested call gets a new handle on the same connection, marked not first, so closing it
        // releases nothing.
        if (ep != null) return new EP(ep.conn, false);
        try {
            Connection conn = getConnection();
            // With autocommit off, changes stay pending until the first handle's close commits
            // them or write commits a batch.
            conn.setAutoCommit(false);
            ep = new EP(conn, true);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
        // The handle is stored only after the connection is ready; if opening fails nothing is
        // stored and the next ep() tries again.
        eps.set(ep);
        return ep;
    }

    /**
     * Rolls back the whole connection, including work done on this thread by outer callers before
     * this handle; it does not close, so the caller still calls close().
     */
    public final void catchThrow(EP ep) {
        try {
            ep.conn.rollback();
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    public final void close(ResultSet rst, Statement st, EP ep) {
        try {
            if (rst != null) rst.close();
            if (st != null) st.close();
            // A null or nested handle only releases the result set and statement.
            if (ep == null || !ep.first) return;
            // The slot is cleared before commit, so even a failed commit leaves the thread free to
            // open a fresh connection.
            eps.remove();
            try {
                ep.conn.commit();
            } finally {
                // The connection is closed even when commit throws; after a rollback in catchThrow
                // the commit has nothing left to apply.
                ep.conn.close();
            }
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    public abstract <T> List<T> selectList(EP ep, Class<? extends T> cls, boolean nestedCls, boolean merge, String sql, Object... params);

    /**
     * The n largest rows by comparator, largest first.
     */
    public abstract <T> List<T> selectTopN(EP ep, Class<? extends T> cls, boolean nestedCls, int n, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, String sql, Object... params);

    public abstract <T> List<T> filter(EP ep, Class<? extends T> cls, boolean nestedCls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, String sql, Object... params);

    public abstract <T> void consumer(EP ep, Class<? extends T> cls, boolean nestedCls, int limit, Predicate<Map<String, Object>> filterMap, Function<T, Integer> counter, int fetchSize, String sql, Object... params);

    /**
     * Pages in descending comparator order, moving from the current page by its cursor rows.
     */
    public abstract <T> PageInfo<T> page(EP ep, Class<? extends T> cls, boolean nestedCls, PageInfo<T> pageInfo, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, String sql, Object... params);

    public abstract <T> int selectCount(EP ep, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, String sql, Object... params);

    /**
     * The count that a count sql returns.
     */
    public final int selectCount(String sql, Object... params) {
        // A null class makes rows come back as maps keyed by column label.
        List<Map<String, Object>> rows = selectList(ep(), null, false, false, sql, params);
        // Reads the first column of the first row through Number, so a Long or a BigDecimal count
        // both work; no row gives 0.
        return rows.isEmpty() ? 0 : ((Number) rows.get(0).values().iterator().next()).intValue();
    }

    /**
     * Shorthand that opens its own handle and maps rows without nested fields.
     */
    public final <T> void consumer(Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Function<T, Integer> counter, int fetchSize, String sql, Object... params) {
        consumer(ep(), cls, false, limit, filterMap, counter, fetchSize, sql, params);
    }

    /**
     * Each row of the table as a map, of the given columns (all when null) and where.
     */
    public final void consumer(Tnp tnp, int limit, Function<Map<String, Object>, Integer> counter, int fetchSize, List<String> columns, WhereWrapper where) {
        // No order is requested, so rows arrive in the database's order; the where parameters are
        // passed on as the query parameters.
        Tuple2<String, Object[]> tuple2 = selectSql(tnp, columns, where, null);
        consumer(ep(), null, false, limit, null, counter, fetchSize, tuple2._1, tuple2._2);
    }

    /**
     * Inserts the objects, whose id the id producer gives where it is null.
     */
    @SuppressWarnings("unchecked")
    public final <T> void batchInsert(boolean commit, List<String> columns, List<T> values, int batchSize) {
        // An empty list returns before the first element is read for its class.
        if (values.isEmpty()) return;
        // The first element's runtime class names the table and the fields read from every
        // element.
        Class<?> cls = values.get(0).getClass();
        Field idField = idField(cls);
        // Ids are produced only when both a producer and an id field exist, and only for objects
        // whose id is still null; each produced id is written into the object before the rows are
        // built.
        if (idProducer != null && idField != null)
            for (T value : values)
                if (AccessibleHelp.getField(idField, value) == null)
                    AccessibleHelp.setField(idField, value, ((IdProducer<T, ?>) idProducer).produce(value));
        // Insert without ignore; each row's parameters follow the order of columns.
        write(commit, sqlBuilder.insert(tnp(cls), columns, false), rows(cls, columns, values, null), batchSize);
    }

    public final <T> void batchUpdateById(boolean commit, List<String> columns, List<T> values, int batchSize) {
        if (values.isEmpty()) return;
        Class<?> cls = values.get(0).getClass();
        Field idField = idField(cls);
        // The id column goes last in each row, matching the ? of the where clause appended after
        // the set columns.
        String idName = columnName(idField);
        // For columns [nick_name, age] each row is {nickName, age, id}, one parameter for each ?
        // of the update and then the where.
        write(commit, sqlBuilder.update(tnp(cls), columns, false) + sqlBuilder.where(sqlBuilder.eq(idName)), rows(cls, columns, values, idField), batchSize);
    }

    /**
     * Updates each object's non-blank fields only.
     */
    public final <T> void batchUpdateById(boolean commit, List<T> values, int batchSize) {
        if (values.isEmpty()) return;
        // Candidate columns are the common-type fields other than the id, read from the first
        // element's class.
        List<Field> fields = AccessibleHelp.fields(values.get(0).getClass(), f -> AccessibleHelp.isCommon(f.getType()) && !isIdField(f), Integer.MAX_VALUE);
        Map<List<String>, List<T>> byColumns = new LinkedHashMap<>();
        // Objects are grouped by the exact list of their non-blank columns, in field order, so
        // each group shares one statement; A with name and age and B with only age give the groups
        // [name, age] and [age].
        for (T value : values)
            byColumns.computeIfAbsent(ToList.collect(fields.stream().filter(f -> NullHelp.nonBlank(AccessibleHelp.getField(f, value))).map(this::columnName)),
                    k -> new ArrayList<>()).add(value);
        // Each group runs its own write; without an outer handle each group therefore commits and
        // closes on its own.
        byColumns.forEach((columns, group) -> {
            // An object whose fields are all blank is left out.
            if (!columns.isEmpty()) batchUpdateById(commit, columns, group, batchSize);
        });
    }

    public final void batchDeleteById(boolean commit, Class<?> cls, Collection<?> ids, int batchSize) {
        // Deletes by the id column of cls; every id becomes a row of one parameter.
        String sql = sqlBuilder.delete(tnp(cls)) + sqlBuilder.where(sqlBuilder.eq(columnName(idField(cls))));
        write(commit, sql, ToList.explicitCollect(ids.stream().map(id -> new Object[]{id}), ids.size()), batchSize);
    }

    /**
     * Those of the ids that the table of cls holds.
     */
    public final <E> Set<E> existsId(Class<?> cls, String idName, Collection<E> ids) {
        // Looks the ids up against their own column, so found maps each present id's string form
        // to itself.
        Map<String, ?> found = matched(cls, idName, idName, ids);
        // Ids are compared by String.valueOf, so a Long 5 and a String 5 both match a stored 5.
        return ToSet.collect(ids.stream().filter(id -> found.containsKey(String.valueOf(id))), true);
    }

    /**
     * Each of the values that the column matchName of the table holds, to that row's id.
     */
    public final <E> Map<E, Object> existsColumn(Class<?> cls, String idName, String matchName, Collection<E> values) {
        Map<String, ?> found = matched(cls, idName, matchName, values);
        Map<E, Object> result = new LinkedHashMap<>();
        for (E value : values)
            if (found.containsKey(String.valueOf(value))) result.put(value, found.get(String.valueOf(value)));
        return result;
    }

    private Map<String, Object> matched(Class<?> cls, String idName, String matchName, Collection<?> values) {
        // Selects the match column and the id for the rows whose match column is among the values,
        // with one placeholder per value.
        String sql = sqlBuilder.select(tnp(cls), Arrays.asList(matchName, idName)) + sqlBuilder.where(sqlBuilder.in(matchName, values.size()));
        Map<String, Object> found = new HashMap<>();
        this.<Map<String, Object>>consumer(ep(), null, false, 0, null, map -> {
            // Keys are the string form of the match column, so rows sharing a value collapse and
            // the id of the last row read stays.
            found.put(String.valueOf(map.get(matchName)), map.get(idName));
            return null;
        }, Integer.MAX_VALUE, sql, values.toArray());
        return found;
    }

    /**
     * The values of the columns of each object, then its id when idField is given.
     */
    private List<Object[]> rows(Class<?> cls, List<String> columns, List<?> values, Field idField) {
        // All fields of cls keyed by their column name, so each requested column finds its field.
        Map<String, Field> fields = ToMap.collect(AccessibleHelp.fields(cls).stream(), this::columnName, Function.identity(), false);
        // One slot per column plus one for the id; with 2 columns and an id field, n is 3 and the
        // id sits at index 2.
        int n = columns.size() + (idField == null ? 0 : 1);
        return ToList.explicitCollect(values.stream().map(value -> {
            Object[] row = new Object[n];
            for (int i = 0; i < columns.size(); i++)
                row[i] = AccessibleHelp.getField(fields.get(columns.get(i)), value);
            if (idField != null) row[n - 1] = AccessibleHelp.getField(idField, value);
            return row;
        }), values.size());
    }

    /**
     * Runs sql once for each row of parameters, batchSize rows a batch (all in one when less than
     * 1), committing each batch when commit is true; a failure rolls back.
     */
    private void write(boolean commit, String sql, List<Object[]> rows, int batchSize) {
        // Shares the thread's connection; the finally close commits and closes it only when this
        // call opened it.
        EP ep = ep();
        PreparedStatement pst = null;
        try {
            // a query on this connection may have flagged it read-only
            if (ep.conn.isReadOnly()) ep.conn.setReadOnly(false);
            pst = ep.conn.prepareStatement(sql);
            // A batchSize below 1 means one batch of all rows. With 5 rows and batchSize 2,
            // batches run after rows 2, 4 and 5.
            int size = batchSize < 1 ? rows.size() : batchSize, n = 0;
            for (Object[] row : rows) {
                setPst(pst, row);
                pst.addBatch();
                // The n == rows.size() test flushes the last, partial batch.
                if (++n % size == 0 || n == rows.size()) {
                    pst.executeBatch();
                    // Without commit the batches stay in the connection's transaction until the
                    // first handle closes.
                    if (commit) ep.conn.commit();
                }
            }
        } catch (Throwable t) {
            // Rolls back what is not yet committed; batches already committed with commit true
            // stay in the database.
            catchThrow(ep);
            throw PRException.of(t);
        } finally {
            close(null, pst, ep);
        }
    }

    /**
     * A hook on each statement before its parameters are set.
     */
    protected void setPreparedStatement(PreparedStatement pst) {
    }

    /**
     * JDBC parameter indexes start at 1, so params[0] fills the first ?; null params sets nothing.
     */
    protected void setPst(PreparedStatement pst, Object[] params) throws SQLException {
        if (params == null) return;
        for (int i = 0; i < params.length; i++)
            pst.setObject(i + 1, params[i]);
    }

    /**
     * Table name only, taken from the simple class name through humpToUnderline; the schema stays
     * null.
     */
    public Tnp tnp(Class<?> cls) {
        return Tnp.of().tableName(sqlBuilder.humpToUnderline(cls.getSimpleName()));
    }

    /**
     * The column names of the fields of cls that one column holds, as a new list.
     */
    public final List<String> columns(Class<?> cls) {
        // Only fields whose type AccessibleHelp.isCommon accepts become columns, in the order
        // AccessibleHelp.fields gives.
        return ToList.collect(AccessibleHelp.fields(cls).stream().filter(f -> AccessibleHelp.isCommon(f.getType())).map(this::columnName));
    }

    public final List<String> columns(Class<?> cls, Set<String> excludes) {
        List<String> columns = columns(cls);
        // Excludes are matched against column names, not field names.
        if (excludes != null) columns.removeAll(excludes);
        return columns;
    }

    /**
     * Overridable; every field-to-column lookup here goes through it.
     */
    public String columnName(Field field) {
        return sqlBuilder.humpToUnderline(field.getName());
    }

    /**
     * A field counts as the id only when named exactly id; idField, and through it the batch
     * writes, rely on this.
     */
    public boolean isIdField(Field field) {
        return "id".equals(field.getName());
    }

    /**
     * The first id field of cls, or null.
     */
    public final Field idField(Class<?> cls) {
        // Stops the scan at the first match.
        List<Field> fields = AccessibleHelp.fields(cls, this::isIdField, 1);
        return fields.isEmpty() ? null : fields.get(0);
    }

    public final Tuple2<String, Object[]> selectSql(Tnp tnp, List<String> columns, WhereWrapper where, List<String> orderBys) {
        String sql = sqlBuilder.select(tnp, columns);
        // The where expression is appended as given; its ? markers line up with getParams.
        if (where != null) sql += sqlBuilder.where(where.getExpr());
        if (NullHelp.nonEmpty(orderBys)) sql += sqlBuilder.orderBy(orderBys);
        // Without a where the parameters are an empty array, not null.
        return new Tuple2<>(sql, where == null ? new Object[0] : where.getParams());
    }

    /**
     * The tables that DatabaseMetaData.getTables reports, each with its columns and primary key.
     */
    public final List<Table> getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) {
        // Reads metadata on the thread's connection; the close at the end commits and closes it
        // only if this call opened it.
        EP ep = ep();
        ResultSet rst = null;
        try {
            DatabaseMetaData metaData = ep.conn.getMetaData();
            rst = metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
            List<Table> tables = new ArrayList<>();
            while (rst.next()) {
                Table table = new Table();
                table.setTableSchem(rst.getString("TABLE_SCHEM"));
                table.setTableName(rst.getString("TABLE_NAME"));
                table.setRemarks(rst.getString("REMARKS"));
                table.setColumns(new ArrayList<>());
                table.setPrimaryKeys(new ArrayList<>());
                // Each table's own catalog is used for its column and key lookups, rather than the
                // catalog argument, which may be null.
                String cat = rst.getString("TABLE_CAT");
                // The % pattern asks for every column; each nested result set is closed before the
                // next table is read.
                try (ResultSet columns = metaData.getColumns(cat, table.getTableSchem(), table.getTableName(), "%")) {
                    while (columns.next()) {
                        Column column = new Column();
                        column.setColumnName(columns.getString("COLUMN_NAME"));
                        column.setDataType(columns.getInt("DATA_TYPE"));
                        column.setTypeName(columns.getString("TYPE_NAME"));
                        column.setColumnSize(columns.getInt("COLUMN_SIZE"));
                        column.setDecimalDigits(columns.getInt("DECIMAL_DIGITS"));
                        column.setNullable(columns.getInt("NULLABLE"));
                        column.setColumnDef(columns.getString("COLUMN_DEF"));
                        column.setRemarks(columns.getString("REMARKS"));
                        table.getColumns().add(column);
                    }
                }
                // A composite key adds one PrimaryKey per column, in the order getPrimaryKeys
                // returns them.
                try (ResultSet primaryKeys = metaData.getPrimaryKeys(cat, table.getTableSchem(), table.getTableName())) {
                    while (primaryKeys.next()) {
                        PrimaryKey primaryKey = new PrimaryKey();
                        primaryKey.setColumnName(primaryKeys.getString("COLUMN_NAME"));
                        table.getPrimaryKeys().add(primaryKey);
                    }
                }
                tables.add(table);
            }
            return tables;
        } catch (SQLException e) {
            throw PRException.of(e);
        } finally {
            close(rst, null, ep);
        }
    }
}
