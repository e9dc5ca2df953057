/*
 * Runs read-only JDBC queries and turns each result row into a map keyed by column label, or by a
 * matched field name or dotted path, then hands that map to a per-call counter function. query is
 * the single row loop. selectList, selectTopN, filter, consumer, selectCount and page each pass it
 * a lambda that keeps the map as it is or converts it into an object, then collects, ranks or
 * counts the result. Object conversion is flat via fromSimpleMap or nested via a cloned
 * JdbcSetFieldStrategy. selectTopN and page hold rows in bounded red-black priority queues. page
 * moves from the previously shown page using the boundary rows and ids stored in PageInfo.
 */
package shz.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.SneakyThrows;
import shz.IdProducer;
import shz.PRException;
import shz.RedBlackBSTPQueue;
import shz.ToMap;
import shz.ToObject;
import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.ToSet;
import shz.core.model.PageInfo;
import shz.jdbc.sql.SqlBuilder;
import shz.msg.ServerFailureMsg;

public abstract class BaseJdbcExecutor extends JdbcExecutor {
    protected BaseJdbcExecutor(SqlBuilder sqlBuilder, IdProducer<?, ?> idProducer) {
        super(sqlBuilder, idProducer);
    }

    @Override
    @SneakyThrows
    public final <T> List<T> selectList(EP ep, Class<? extends T> cls, boolean nestedCls, boolean merge, String sql, Object... params) {
        List<Map<String, ?>> maps = new LinkedList<>();
        // Reads every row with the driver's default fetch size and no limit; the counter returns
        // null, so nothing counts toward a limit.
        query(ep, cls, nestedCls, Integer.MAX_VALUE, 0, null, map -> {
            maps.add(map);
            return null;
        }, sql, params);
        if (maps.isEmpty())
            return Collections.emptyList();
        // With no target class or a Map target, the row maps themselves are the result.
        if (cls == null || Map.class.isAssignableFrom(cls))
            return (List<T>) maps;
        List<T> result;
        if (nestedCls) {
            // The static STRATEGY is cloned because fromMap stores the current row and valTrans in
            // its fields; working on the clone keeps those fields out of the shared instance.
            JdbcSetFieldStrategy strategy = (JdbcSetFieldStrategy) STRATEGY.clone();
            result = ToList.explicitCollect(maps.stream().map(map -> strategy.fromMap(cls, map, this::valTrans)), maps.size());
        } else
            result = ToList.explicitCollect(maps.stream().map(map -> fromSimpleMap(cls, map)), maps.size());
        // Merging is delegated to ToObject.merge on the finished list.
        if (merge)
            ToObject.merge(result);
        return result;
    }

    /**
     * Core row loop that passes each row to counter. A counter's Integer result counts toward
     * limit only when limit is positive and the result is non-null. With limit 3 and a counter
     * returning 1 per row, the loop stops after the third accepted row; a counter returning null
     * never ends it. Resources are closed in finally, and any failure is rethrown wrapped by
     * PRException.
     */
    protected final void query(EP ep, Class<?> cls, boolean nestedCls, int fetchSize, int limit, Predicate<Map<String, Object>> filterMap, Function<Map<String, Object>, Integer> counter, String sql, Object... params) {
        PreparedStatement pst = null;
        ResultSet rst = null;
        try {
            // Switches the connection only when it is not already read-only.
            if (!ep.conn.isReadOnly())
                ep.conn.setReadOnly(true);
            pst = ep.conn.prepareStatement(sql);
            // Integer.MAX_VALUE leaves the driver's fetch size untouched; a value of 1 or less is
            // passed as Integer.MIN_VALUE, and anything else is passed as given.
            if (fetchSize != Integer.MAX_VALUE)
                pst.setFetchSize(fetchSize <= 1 ? Integer.MIN_VALUE : fetchSize);
            // setPreparedStatement runs first, then setPst with params, both before the query
            // executes.
            setPreparedStatement(pst);
            setPst(pst, params);
            rst = pst.executeQuery();
            ResultSetMetaData metaData = rst.getMetaData();
            int count = metaData.getColumnCount();
            boolean isMap = cls == null || Map.class.isAssignableFrom(cls);
            // flagArray holds one key per column, with index i for column i+1. The key is the
            // column label for map targets, otherwise the matched field name or dotted path. An
            // unmatched column gets null, and every later loop skips it.
            String[] flagArray = isMap ? getFlagArray(metaData, count) : getFlagArray(cls, nestedCls, metaData, count);
            // Sized so the map, built with load factor 1, holds all columns without resizing: 10
            // columns gives ceil(13.33) = 14.
            int capacity = (int) Math.ceil(count / 0.75f);
            int sum = 0;
            String[] filterFlagArray;
            // filterMap always sees raw column labels, so object targets get a second, label-based
            // array; with no filterMap no row is pre-read.
            if (filterMap == null)
                filterFlagArray = null;
            else if (isMap)
                filterFlagArray = flagArray;
            else
                filterFlagArray = getFlagArray(metaData, count);
            while (rst.next()) {
                Map<String, Object> map = new HashMap<>(capacity, 1);
                if (filterFlagArray != null) {
                    for (int i = 0; i < count; i++)
                        if (filterFlagArray[i] != null)
                            map.put(filterFlagArray[i], rst.getObject(i + 1));
                    // Rows whose label map is empty or rejected by filterMap are dropped before
                    // any conversion.
                    if (map.isEmpty() || !filterMap.test(map))
                        continue;
                    // Re-keys the values already read from labels to field keys, so each column is
                    // fetched from the ResultSet only once.
                    if (!isMap) {
                        Map<String, Object> temp = new HashMap<>(capacity, 1);
                        for (int i = 0; i < count; i++)
                            if (flagArray[i] != null)
                                temp.put(flagArray[i], map.get(filterFlagArray[i]));
                        map = temp;
                    }
                }
                // Still empty here only when no filter ran, so the row is read straight into field
                // keys.
                if (map.isEmpty())
                    for (int i = 0; i < count; i++)
                        if (flagArray[i] != null)
                            map.put(flagArray[i], rst.getObject(i + 1));
                // A row with no mapped column never reaches counter.
                if (map.isEmpty())
                    continue;
                Integer num = counter.apply(map);
                if (limit > 0 && num != null) {
                    sum += num;
                    if (sum >= limit)
                        break;
                }
            }
        } catch (Throwable t) {
            throw PRException.of(t);
        } finally {
            close(rst, pst, ep);
        }
    }

    /**
     * Column labels in column order, used for map targets and for the filterMap view.
     */
    private String[] getFlagArray(ResultSetMetaData metaData, int count) {
        String[] flagArray = new String[count];
        try {
            for (int i = 0; i < count; i++)
                flagArray[i] = metaData.getColumnLabel(i + 1);
        } catch (SQLException e) {
            throw PRException.of(e);
        }
        return flagArray;
    }

    /**
     * Field-based keys for object targets; AccessibleHelp.fields must report at least one field,
     * and nestedCls chooses between dotted-path matching and plain field matching.
     */
    private String[] getFlagArray(Class<?> cls, boolean nestedCls, ResultSetMetaData metaData, int count) {
        List<Field> fields;
        ServerFailureMsg.requireNon((fields = AccessibleHelp.fields(cls)).isEmpty(), "%s类无属性", cls.getTypeName());
        String[] flagArray = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                String key;
                String columnLabel;
                if (nestedCls)
                    key = getFlagKey(fields, columnLabel = metaData.getColumnLabel(i + 1), "");
                else
                    key = getFlagKey(fields, columnLabel = metaData.getColumnLabel(i + 1));
                // notIgnoreUnknownField defaults to false, so an unmatched column keeps a null
                // slot; a subclass returning true sends the unmatched label to requireNon with
                // that message.
                ServerFailureMsg.requireNon(key == null && notIgnoreUnknownField(), "无法匹配字段%s", columnLabel);
                flagArray[i] = key;
            }
            return flagArray;
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * Depth-first search of fields for a column label. A match on columnName(field) returns the
     * bare field name, and a match on mapField plus the field name returns the label itself as a
     * dotted path. Collection fields with one non-common element type, and plain object fields,
     * are searched with the prefix extended by the field name and a dot; Map and common-typed
     * fields are not descended into. Example: label order.id on a class whose field order has a
     * field id fails at the top level, recurses with prefix order., and returns order.id.
     */
    private String getFlagKey(List<Field> fields, String columnName, String mapField) {
        if (fields.isEmpty())
            return null;
        for (Field field : fields)
            if (columnName.equals(columnName(field)))
                return field.getName();
            else if (columnName.equals(mapField + field.getName()))
                return columnName;
            else if (Collection.class.isAssignableFrom(field.getType())) {
                Type[] types;
                Class<?> cls;
                if ((types = AccessibleHelp.getTypes(field)) != null && types.length == 1
                        && !AccessibleHelp.isCommon(cls = AccessibleHelp.typeToClass(types[0]))) {
                    String key = getFlagKey(AccessibleHelp.fields(cls), columnName, mapField + field.getName() + ".");
                    // A miss inside one element type moves on to the next field instead of ending
                    // the search.
                    if (key == null)
                        continue;
                    return key;
                }
            } else if (Map.class.isAssignableFrom(field.getType()) || AccessibleHelp.isCommon(field.getType()))
                continue;
            else {
                String key = getFlagKey(AccessibleHelp.fields(field.getType()), columnName, mapField + field.getName() + ".");
                if (key != null)
                    return key;
            }
        return null;
    }

    /**
     * Flat lookup that checks only direct fields by columnName(field) and yields the field name.
     */
    private String getFlagKey(List<Field> fields, String columnName) {
        if (fields.isEmpty())
            return null;
        for (Field field : fields)
            if (columnName.equals(columnName(field)))
                return field.getName();
        return null;
    }

    /**
     * Hook for subclasses deciding whether unmatched columns are reported instead of skipped.
     */
    protected boolean notIgnoreUnknownField() {
        return false;
    }

    /**
     * Converts raw column values while fields are set; both the flat and the nested conversion
     * pass this method.
     */
    protected abstract Object valTrans(Object value);

    /**
     * Field-setting strategy for nested targets: collection, map and object fields are rebuilt
     * from the same row map through dotted keys. fromMap must run first, because the sup functions
     * read the map and valTrans fields it sets.
     */
    static final class JdbcSetFieldStrategy extends ToObject.SetFieldStrategy {
        Map<String, ?> map;
        Function<Object, Object> valTrans;

        @Override
        public Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection() {
            return field -> (key, cls) -> {
                String prefix = key.apply(field);
                // A blank prefix from the key function yields an empty collection without scanning
                // keys.
                if (NullHelp.isBlank(prefix))
                    return Collections.emptySet();
                // Every row key starting with the prefix repeats the same fromPrefix build over
                // the whole row; nulls are dropped before ToSet.collect.
                return ToSet.collect(keys(field).stream().filter(Objects::nonNull).filter(k -> k.startsWith(prefix)).map(k -> fromPrefix(prefix, cls)).filter(Objects::nonNull), true);
            };
        }

        @Override
        public Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap() {
            return field -> (key, types) -> {
                String prefix = key.apply(field);
                if (NullHelp.isBlank(prefix))
                    return Collections.emptyMap();
                // Keys and values are both built from the same prefix, with types[0] as the key
                // class and types[1] as the value class.
                return ToMap.collect(
                        keys(field).stream().filter(Objects::nonNull).filter(k -> k.startsWith(prefix)),
                        k -> fromPrefix(prefix, types[0]), k -> fromPrefix(prefix, types[1]), true
                );
            };
        }

        @Override
        public Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject() {
            return field -> (key, cls) -> {
                String prefix = key.apply(field);
                if (NullHelp.isBlank(prefix))
                    return null;
                // The nested object is built only when at least one row key carries the prefix;
                // otherwise the field gets null.
                return keys(field).stream().filter(Objects::nonNull).anyMatch(k -> k.startsWith(prefix)) ? fromPrefix(prefix, cls) : null;
            };
        }

        /**
         * Ignores the field and returns all keys of the current row; a subclass can narrow it.
         */
        protected Collection<String> keys(Field field) {
            return map.keySet();
        }

        protected Object fromPrefix(String prefix, Class<?> cls) {
            // Nested field f is read from the key prefix + "." + f.getName(), and this strategy is
            // passed on so deeper levels recurse the same way.
            return ToObject.fromMap(cls, map, f -> prefix + "." + f.getName(), valTrans, this);
        }

        <T> T fromMap(Class<? extends T> cls, Map<String, ?> map, Function<Object, Object> valTrans) {
            // Stores the row before ToObject.fromMap runs, so the sup callbacks it triggers read
            // this row; top-level fields use their plain names.
            this.map = map;
            this.valTrans = valTrans;
            return ToObject.fromMap(cls, map, Field::getName, this.valTrans, this);
        }
    }

    /**
     * Shared template only; callers clone it before use because fromMap writes to its fields.
     */
    protected static final JdbcSetFieldStrategy STRATEGY = new JdbcSetFieldStrategy();

    protected <T> T fromSimpleMap(Class<T> cls, Map<String, ?> map) {
        // Flat conversion: keys are plain field names, and null is passed as the strategy.
        return ToObject.fromMap(cls, map, Field::getName, this::valTrans, null);
    }

    @Override
    @SneakyThrows
    public final <T> List<T> selectTopN(EP ep, Class<? extends T> cls, boolean nestedCls,
                                        int n, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, BiFunction<T, T, Integer> comparator,
                                        int fetchSize, String sql, Object... params) {
        // Min-queue of at most n items, whose smallest item is evicted when a larger row arrives,
        // so the n largest by comparator remain. Example with n 3 over 5,1,7,3,9: the queue holds
        // {1,5,7}, then 3 evicts 1 and 9 evicts 3, leaving {5,7,9}.
        RedBlackBSTPQueue.RedBlackBSTMinPQueue<T> queue = RedBlackBSTPQueue.RedBlackBSTMinPQueue.of(comparator::apply);
        JdbcSetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls) ? null : (JdbcSetFieldStrategy) STRATEGY.clone();
        // limit 0 reads every row; the counter returns null.
        query(ep, cls, nestedCls, fetchSize, 0, filterMap, map -> {
            T t = strategy == null ? (T) map : strategy.fromMap(cls, map, this::valTrans);
            if (t == null || (filter != null && !filter.test(t)))
                return null;
            while (queue.size() > n)
                queue.poll();
            if (queue.size() == n) {
                if (comparator.apply(t, queue.peek()) > 0) {
                    queue.poll();
                    queue.offer(t);
                }
            } else
                queue.offer(t);
            return null;
        }, sql, params);
        int size = queue.size();
        if (size == 0)
            return Collections.emptyList();
        T[] result = (T[]) Array.newInstance(cls == null ? Map.class : cls, size);
        // Polling yields the smallest first, so filling from the end gives descending order:
        // [9,7,5] in the example.
        for (int i = size - 1; i >= 0; i--)
            result[i] = queue.poll();
        return Arrays.asList(result);
    }

    @Override
    @SneakyThrows
    public final <T> List<T> filter(EP ep, Class<? extends T> cls, boolean nestedCls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        List<T> result = new LinkedList<>();
        JdbcSetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls) ? null : (JdbcSetFieldStrategy) STRATEGY.clone();
        // Each accepted object returns 1, so limit caps the number of collected objects.
        query(ep, cls, nestedCls, fetchSize, limit, filterMap, map -> {
            T t = strategy == null ? (T) map : strategy.fromMap(cls, map, this::valTrans);
            if (t == null || (filter != null && !filter.test(t)))
                return null;
            result.add(t);
            return 1;
        }, sql, params);
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    @Override
    @SneakyThrows
    public final <T> void consumer(EP ep, Class<? extends T> cls, boolean nestedCls, int limit, Predicate<Map<String, Object>> filterMap, Function<T, Integer> counter, int fetchSize, String sql, Object... params) {
        JdbcSetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls) ? null : (JdbcSetFieldStrategy) STRATEGY.clone();
        // The caller's counter decides what counts toward limit: a null return never counts, and
        // the loop stops once the returned numbers sum to at least limit.
        query(ep, cls, nestedCls, fetchSize, limit, filterMap, map -> counter.apply(strategy == null ? (T) map : strategy.fromMap(cls, map, this::valTrans)), sql, params);
    }

    /**
     * Pages relative to the page already held in pageInfo. Page 1 is a top-n read, the last page
     * takes the smallest remaining rows, and other pages scan the rows beyond the stored boundary
     * row. Every path past page 1 recounts total with selectCount, which reruns the whole query.
     */
    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public final <T> PageInfo<T> page(EP ep, Class<? extends T> cls, boolean nestedCls, PageInfo<T> pageInfo, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, BiFunction<T, T, Integer> comparator, int fetchSize, String sql, Object... params) {
        int page = pageInfo.getPage();
        int size = pageInfo.getSize();
        // page and size must both be at least 1.
        NullHelp.requireNon(page < 1 || size < 1);
        if (page == 1) {
            List<T> result = selectTopN(ep, cls, nestedCls, size, filterMap, filter, comparator, fetchSize, sql, params);
            int size0 = result.size();
            if (size0 == 0)
                pageInfo.setData(Collections.emptyList());
            else {
                // A short first page is the whole result, so its size is the total and no count
                // query runs.
                pageInfo.setTotal(size0 < size ? size0 : selectCount(ep, cls, filterMap, filter, fetchSize, sql, params));
                pageInfo.reset();
                pageInfo.setData(result);
                pageInfo.setCurrent(page);
                // Only the last row and its id are stored, which is what a later forward move
                // needs.
                pageInfo.setCurrentLast(result.get(size0 - 1));
                Field idField = idField(cls);
                Objects.requireNonNull(idField);
                pageInfo.setCurrentLastId(AccessibleHelp.getField(idField, pageInfo.getCurrentLast()));
            }
            return pageInfo;
        }
        int current = pageInfo.getCurrent();
        NullHelp.requireNon(current < 1);
        // offset is the signed distance from the page last shown; zero returns pageInfo unchanged.
        int offset = page - current;
        if (offset == 0)
            return pageInfo;
        Field idField = idField(cls);
        Objects.requireNonNull(idField);
        Object currentId;
        T currentT;
        // When the needed boundary object is absent, only its stored id is available, so the row
        // is reloaded by a select on the id column and must exist.
        if ((offset > 0 && pageInfo.getCurrentLast() == null) || (offset < 0 && pageInfo.getCurrentFirst() == null)) {
            currentId = offset > 0 ? pageInfo.getCurrentLastId() : pageInfo.getCurrentFirstId();
            NullHelp.requireNonBlank(currentId);
            String sqlById = sqlBuilder.select(tnp(cls), columns(cls)) + sqlBuilder.where(sqlBuilder.eq(columnName(idField))) + sqlBuilder.orderBy(null);
            List<T> ts = selectList(ep, cls, nestedCls, false, sqlById, currentId);
            currentT = ts.isEmpty() ? null : ts.get(0);
            Objects.requireNonNull(currentT);
        } else {
            currentT = offset > 0 ? pageInfo.getCurrentLast() : pageInfo.getCurrentFirst();
            currentId = AccessibleHelp.getField(idField, currentT);
            NullHelp.requireNonBlank(currentId);
        }
        pageInfo.setTotal(selectCount(ep, cls, filterMap, filter, fetchSize, sql, params));
        pageInfo.reset();
        if (pageInfo.getTotal() == 0 || page > pageInfo.getPages())
            pageInfo.setData(Collections.emptyList());
        else if (page == pageInfo.getPages()) {
            // Max-queue keeping the n smallest rows: a new row replaces the current largest when
            // it compares less than or equal.
            RedBlackBSTPQueue.RedBlackBSTMaxPQueue<T> queue = RedBlackBSTPQueue.RedBlackBSTMaxPQueue.of(comparator::apply);
            JdbcSetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls) ? null : (JdbcSetFieldStrategy) STRATEGY.clone();
            // n is the row count of the last page: total 23, size 10 and page 3 give 23 + 10 - 30
            // = 3.
            int n = pageInfo.getTotal() + size - page * size;
            query(ep, cls, nestedCls, fetchSize, 0, filterMap, map -> {
                T t = strategy == null ? (T) map : strategy.fromMap(cls, map, this::valTrans);
                if (t == null || (filter != null && !filter.test(t)))
                    return null;
                while (queue.size() > n)
                    queue.poll();
                if (queue.size() == n) {
                    if (comparator.apply(t, queue.peek()) <= 0) {
                        queue.poll();
                        queue.offer(t);
                    }
                } else
                    queue.offer(t);
                return null;
            }, sql, params);
            int size0 = queue.size();
            if (size0 == 0)
                pageInfo.setData(Collections.emptyList());
            else {
                T[] result = (T[]) Array.newInstance(cls, size0);
                // Polling the largest first keeps this page in the same descending order as page
                // 1.
                for (int i = 0; i < size0; i++)
                    result[i] = queue.poll();
                pageInfo.setData(Arrays.asList(result));
                pageInfo.setCurrent(page);
                pageInfo.setCurrentFirst(result[0]);
                pageInfo.setCurrentFirstId(AccessibleHelp.getField(idField, pageInfo.getCurrentFirst()));
            }
        } else {
            // Forward moves use a min-queue to keep the n rows nearest below the boundary;
            // backward moves use a max-queue for the n nearest above.
            RedBlackBSTPQueue<T> heap = offset > 0 ? RedBlackBSTPQueue.RedBlackBSTMinPQueue.of(comparator::apply) : RedBlackBSTPQueue.RedBlackBSTMaxPQueue.of(comparator::apply);
            JdbcSetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls) ? null : (JdbcSetFieldStrategy) STRATEGY.clone();
            AtomicBoolean mark = new AtomicBoolean();
            // The window covers every page between the boundary and the target: offset 2 with size
            // 10 keeps 20 rows.
            int n = Math.abs(offset) * size;
            query(ep, cls, nestedCls, fetchSize, 0, filterMap, map -> {
                T t = strategy == null ? (T) map : strategy.fromMap(cls, map, this::valTrans);
                if (t == null || (filter != null && !filter.test(t)))
                    return null;
                // Forward moves keep only rows below currentT, and backward moves only rows above
                // it. For ties, mark records whether the boundary row itself has been seen.
                // Forward keeps ties after it, backward keeps ties before it, and the boundary row
                // is never kept.
                int cmp = comparator.apply(t, currentT);
                if (cmp > 0) {
                    if (offset > 0)
                        return null;
                } else if (cmp < 0) {
                    if (offset < 0)
                        return null;
                } else if (mark.get()) {
                    if (offset < 0)
                        return null;
                } else {
                    mark.set(Objects.equals(currentId, AccessibleHelp.getField(idField, t)));
                    if (mark.get() || offset > 0)
                        return null;
                }
                while (heap.size() > n)
                    heap.poll();
                if (heap.size() == n) {
                    cmp = comparator.apply(t, heap.peek());
                    if ((cmp > 0 && offset > 0) || (cmp <= 0 && offset < 0)) {
                        heap.poll();
                        heap.offer(t);
                    }
                } else
                    heap.offer(t);
                return null;
            }, sql, params);
            // Only the farthest page of the window is returned: with n 20 and size 10, 20 kept
            // rows give 10 and 15 kept rows give 5.
            int size0 = heap.size() + size - n;
            if (size0 <= 0)
                pageInfo.setData(Collections.emptyList());
            else {
                T[] result = (T[]) Array.newInstance(cls, size0);
                // Forward fills from the end with the smallest rows and backward fills from the
                // start with the largest, so both give descending order.
                if (offset > 0) {
                    for (int i = size0 - 1; i >= 0; i--)
                        result[i] = heap.poll();
                } else {
                    for (int i = 0; i < size0; i++)
                        result[i] = heap.poll();
                }
                pageInfo.setData(Arrays.asList(result));
                pageInfo.setCurrent(page);
                pageInfo.setCurrentFirst(result[0]);
                pageInfo.setCurrentFirstId(AccessibleHelp.getField(idField, pageInfo.getCurrentFirst()));
                pageInfo.setCurrentLast(result[size0 - 1]);
                pageInfo.setCurrentLastId(AccessibleHelp.getField(idField, pageInfo.getCurrentLast()));
            }
        }
        return pageInfo;
    }

    @Override
    @SneakyThrows
    public final <T> int selectCount(EP ep, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        // Counts rows passing filterMap and, when given, filter; objects are built only when
        // filter needs them.
        AtomicInteger count = new AtomicInteger();
        JdbcSetFieldStrategy strategy = cls == null || Map.class.isAssignableFrom(cls) ? null : (JdbcSetFieldStrategy) STRATEGY.clone();
        // nestedCls is passed as false, so object targets match columns to direct fields only.
        query(ep, cls, false, fetchSize, 0, filterMap, map -> {
            if (filter != null) {
                T t = strategy == null ? (T) map : strategy.fromMap(cls, map, this::valTrans);
                if (t == null || !filter.test(t))
                    return null;
            }
            count.incrementAndGet();
            return null;
        }, sql, params);
        return count.get();
    }
}
