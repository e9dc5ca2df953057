/*
 * Moves and inspects data over JDBC by wrapping a JdbcExecutor and running each unit of work
 * inside apply. apply obtains an EP from the executor, calls catchThrow on failure and always
 * closes the EP afterwards. The consumer overloads stream a query's rows, mapped to objects, to a
 * list consumer through EtlHelp.execute. copyTo, updateById, deleteById and syncTo build on
 * consumer: they read rows from this server and insert, update or delete them on this server or on
 * a target server, running inside the target's accept. The match methods scan tables row by row
 * and report which MatchInfo groups had all their strings found among one table's column values.
 * Most overloads only build SQL from a Tnp or a class with executor.selectSql and delegate.
 */
package shz.jdbc;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.sql.DataSource;

import shz.BloomFilter;
import shz.EtlHelp;
import shz.PRException;
import shz.ToMap;
import shz.core.FileHelp;
import shz.core.IOHelp;
import shz.core.ToList;
import shz.jdbc.model.Table;
import shz.jdbc.sql.WhereWrapper;
import shz.orm.Tnp;
import shz.tuple.Tuple2;

import static java.lang.Character.isWhitespace;
import static java.util.function.Function.identity;
import static shz.core.AccessibleHelp.fields;
import static shz.core.AccessibleHelp.getField;
import static shz.core.AccessibleHelp.setField;
import static shz.core.Help.uuid;
import static shz.core.ToList.collect;
import static shz.core.ToList.explicitCollect;
import static shz.core.NullHelp.isAnyEmpty;
import static shz.core.NullHelp.isBlank;
import static shz.core.NullHelp.isEmpty;
import static shz.core.NullHelp.requireNon;
import static shz.core.NullHelp.requireNonAnyNull;
import static shz.core.NullHelp.requireNonBlank;
import static shz.core.NullHelp.requireNonEmpty;

/**
 * Public work goes through apply or accept. Overloads that take a class resolve its Tnp and column
 * list on this server's executor before delegating.
 */
public class JdbcServer {
    /**
     * Source executor for every read this server makes. Subclasses can replace it because it is
     * protected and not final.
     */
    protected JdbcExecutor executor;

    protected JdbcServer(JdbcExecutor executor) {
        this.executor = executor;
    }

    public static JdbcServer of(JdbcExecutor executor) {
        return new JdbcServer(executor);
    }

    /**
     * Builds the executor from a DataSource, or from a URL and connection properties in the next
     * factory.
     */
    public static JdbcServer of(DataSource dataSource) {
        return of(new DefaultJdbcExecutor(dataSource));
    }

    public static JdbcServer of(String url, Properties prop) {
        return of(new DefaultJdbcExecutor(url, prop));
    }

    public final JdbcExecutor getExecutor() {
        return executor;
    }

    public final <T> T apply(Function<JdbcExecutor, T> func) {
        // The EP is the executor's per-call context. catchThrow and close both receive it, so it
        // has to be obtained before func runs.
        JdbcExecutor.EP ep = executor.ep();
        // With no EP, func never runs and apply returns null, so accept and everything built on it
        // silently does nothing.
        if (ep == null) return null;
        try {
            return func.apply(executor);
        } catch (Throwable t) {
            // catchThrow runs before the throwable is wrapped and rethrown, so the executor can
            // react to the failure while the EP is still open.
            executor.catchThrow(ep);
            throw PRException.of(t);
        } finally {
            // Runs on success and on failure, so the EP is released even when catchThrow or the
            // rethrow itself throws.
            executor.close(null, null, ep);
        }
    }

    public final void accept(Consumer<JdbcExecutor> consumer) {
        // Wraps the consumer as a function returning null, so it shares apply's EP handling and
        // error wrapping.
        apply(je -> {
            consumer.accept(je);
            return null;
        });
    }

    /**
     * limit, filterMap and fetchSize go to je.consumer, which streams the query row by row into
     * the per-item consumer that EtlHelp.execute supplies. EtlHelp also gets the list consumer,
     * the object filter and fetchSize, and from them hands the caller lists of cls objects.
     */
    public final <T> void consumer(Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        accept(je -> EtlHelp.execute(
                singleConsumer -> je.consumer(cls, limit, filterMap, singleConsumer, fetchSize, sql, params),
                consumer, filter, fetchSize
        ));
    }

    public final <T> void consumer(Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, Tnp tnp, List<String> columns, WhereWrapper where, List<String> orderBys) {
        // _1 is the SELECT text and _2 its bound parameters; both go unchanged into the SQL
        // overload.
        Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, columns, where, orderBys);
        consumer(consumer, cls, limit, filterMap, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void consumer(Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, Tnp tnp) {
        // Null columns, where and order leave those parts of the query to selectSql.
        Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, null, null, null);
        consumer(consumer, cls, limit, filterMap, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void consumer(Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, Class<?> fromCls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        // executor.tnp turns the entity class into the Tnp the SQL is built from.
        consumer(consumer, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), columns, where, orderBys);
    }

    public final <T> void consumer(Consumer<List<T>> consumer, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, Class<?> fromCls) {
        consumer(consumer, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), null, null, null);
    }

    /**
     * Copies the query's rows from this server into the target with batch inserts. When hasId is
     * set, each id is copied at most once.
     */
    public final <T> void copyTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, boolean hasId, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        accept(je -> {
            // The row count, taken from a count query derived from sql, is used to size the bloom
            // filter and to skip empty results.
            int count = je.selectCount(je.sqlBuilder.sqlToCountSql(sql), params);
            // An empty or failed count ends the copy before the target is touched.
            if (count < 1) return;
            if (hasId) {
                // Sized from the source row count, so the filter is built for at most that many
                // distinct ids.
                BloomFilter bloomFilter = BloomFilter.of(count);
                // The id field is chosen by the target executor's isIdField, but its column name
                // comes from the source executor, because the name is looked up in the source row
                // maps.
                List<Field> fields = fields(cls, to.executor::isIdField, 1);
                requireNonEmpty(fields);
                String idName = je.columnName(fields.get(0));
                // consumer opens its own accept on this server inside the target's accept, so
                // source reads and target inserts interleave. Each delivered list is inserted with
                // the target's column list for cls.
                to.accept(toJe -> consumer(values -> toJe.batchInsert(commit, toJe.columns(cls), values, 0),
                        cls, limit, map -> {
                            Object idValue = map.get(idName);
                            // Rows without an id are dropped before mapping, since they cannot be
                            // checked for duplicates.
                            if (isBlank(idValue)) return false;
                            String s = idValue.toString();
                            if (bloomFilter.exists(s)) return false;
                            // The id is recorded before the caller's filterMap runs. A row that
                            // filterMap rejects still marks its id, so a later row with the same
                            // id is dropped too.
                            bloomFilter.add(s);
                            return filterMap == null || filterMap.test(map);
                        }, filter, fetchSize, sql, params
                ));
            } else to.accept(toJe -> consumer(values -> toJe.batchInsert(commit, toJe.columns(cls), values, 0),
                    cls, limit, map -> filterMap == null || filterMap.test(map), filter, fetchSize, sql, params)
            );
        });
    }

    public final <T> void copyTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, Tnp tnp, List<String> columns, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, columns, where, orderBys);
        // The Tnp forms always pass hasId as true, so cls needs a field the target treats as an
        // id.
        copyTo(to, commit, cls, limit, true, filterMap, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void copyTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, Class<?> fromCls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        copyTo(to, commit, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), columns, where, orderBys);
    }

    public final <T> void copyTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, Class<?> fromCls) {
        // Selects exactly the columns the source executor maps for fromCls.
        copyTo(to, commit, cls, limit, filterMap, filter, fetchSize, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }

    /**
     * Reads from this server and runs batchUpdateById on the target for each delivered list,
     * writing only the given columns. update sits where the other methods put their object filter,
     * and limit is passed to je.consumer as 0.
     */
    public final <T> void updateById(JdbcServer to, boolean commit, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> update, int fetchSize, List<String> columns, String sql, Object... params) {
        to.accept(je -> consumer(values -> je.batchUpdateById(commit, columns, values, 0), cls, 0, filterMap, update, fetchSize, sql, params));
    }

    public final <T> void updateById(JdbcServer to, boolean commit, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> update, int fetchSize, List<String> updateColumns, Tnp tnp, List<String> selectColumns, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, selectColumns, where, orderBys);
        updateById(to, commit, cls, filterMap, update, fetchSize, updateColumns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(JdbcServer to, boolean commit, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> update, int fetchSize, List<String> updateColumns, Tnp tnp) {
        updateById(to, commit, cls, filterMap, update, fetchSize, updateColumns, tnp, null, null, null);
    }

    public final <T> void updateById(JdbcServer to, boolean commit, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> update, List<String> updateColumns, Tnp tnp) {
        // Same as the fetchSize form with a fetch size of 2000.
        updateById(to, commit, cls, filterMap, update, 2000, updateColumns, tnp, null, null, null);
    }

    public final <T> void updateById(JdbcServer to, boolean commit, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> update, int fetchSize, List<String> updateColumns, Class<?> fromCls, List<String> selectColumns, WhereWrapper where, List<String> orderBys) {
        updateById(to, commit, cls, filterMap, update, fetchSize, updateColumns, executor.tnp(fromCls), selectColumns, where, orderBys);
    }

    public final <T> void updateById(JdbcServer to, boolean commit, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> update, int fetchSize, List<String> updateColumns, Class<?> fromCls) {
        // Selects every column of fromCls and updates only updateColumns.
        updateById(to, commit, cls, filterMap, update, fetchSize, updateColumns, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }

    public final <T> void updateById(JdbcServer to, boolean commit, Class<? extends T> cls, Predicate<Map<String, Object>> filterMap, Predicate<T> update, List<String> updateColumns, Class<?> fromCls) {
        updateById(to, commit, cls, filterMap, update, 2000, updateColumns, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }

    /**
     * Same-server form: the query and the updates both run on this server's executor.
     */
    public final <T> void updateById(boolean commit, Class<? extends T> cls, Predicate<T> update, int fetchSize, List<String> columns, String sql, Object... params) {
        accept(je -> consumer(values -> je.batchUpdateById(commit, columns, values, 0), cls, 0, null, update, fetchSize, sql, params));
    }

    public final <T> void updateById(boolean commit, Class<? extends T> cls, Predicate<T> update, int fetchSize, List<String> columns, WhereWrapper where) {
        // Reads all mapped columns of cls from its own table, then writes back only the listed
        // columns.
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), executor.columns(cls), where, null);
        updateById(commit, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(boolean commit, Class<? extends T> cls, Predicate<T> update, int fetchSize, Set<String> excludes, WhereWrapper where) {
        List<String> columns = executor.columns(cls);
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        // removeAll runs after selectSql has produced the SQL string, so the query still reads
        // every column and only the update skips the excluded ones.
        columns.removeAll(excludes);
        updateById(commit, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(boolean commit, Class<? extends T> cls, Predicate<T> update, int fetchSize, WhereWrapper where) {
        List<String> columns = executor.columns(cls);
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        // Reads and writes back every mapped column of cls.
        updateById(commit, cls, update, fetchSize, columns, tuple2._1, tuple2._2);
    }

    public final <T> void updateById(boolean commit, Class<? extends T> cls, Predicate<T> update) {
        // Fetch size 2000 and no where condition, so every row of cls's table goes through update.
        updateById(commit, cls, update, 2000, null);
    }

    public final <T> void updateNonBlankById(boolean commit, Class<? extends T> cls, Predicate<T> update, int fetchSize, WhereWrapper where) {
        // The query is built outside accept, before any EP is opened.
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), executor.columns(cls), where, null);
        // Uses the batchUpdateById form that takes no column list.
        accept(je -> consumer(values -> je.batchUpdateById(commit, values, 0), cls, 0, null, update, fetchSize, tuple2._1, tuple2._2));
    }

    public final <T> void updateNonBlankById(boolean commit, Class<? extends T> cls, Predicate<T> update) {
        updateNonBlankById(commit, cls, update, 2000, null);
    }

    public final <T> void deleteById(boolean commit, Class<? extends T> cls, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        // Each delivered list is deleted in one batchDeleteById call, keyed by the id values read
        // from the objects by reflection.
        accept(je -> consumer(values -> {
            // The id field is looked up again for every list. If cls has none, each list is
            // skipped without an error, so nothing is deleted.
            Field idField = je.idField(cls);
            if (idField == null) return;
            je.batchDeleteById(commit, cls, explicitCollect(values.stream().map(value -> getField(idField, value)), values.size()), 0);
        }, cls, 0, null, filter, fetchSize, sql, params));
    }

    public final <T> void deleteById(boolean commit, Class<? extends T> cls, Predicate<T> filter, int fetchSize, List<String> columns, WhereWrapper where) {
        // columns only decides what the selected objects carry; the delete itself uses just the
        // id.
        Tuple2<String, Object[]> tuple2 = executor.selectSql(executor.tnp(cls), columns, where, null);
        deleteById(commit, cls, filter, fetchSize, tuple2._1, tuple2._2);
    }

    public final <T> void deleteById(boolean commit, Class<? extends T> cls, Predicate<T> filter, int fetchSize, Set<String> excludes, WhereWrapper where) {
        // Selects the columns of cls minus the excluded ones.
        deleteById(commit, cls, filter, fetchSize, executor.columns(cls, excludes), where);
    }

    public final <T> void deleteById(boolean commit, Class<? extends T> cls, Predicate<T> filter, int fetchSize, WhereWrapper where) {
        deleteById(commit, cls, filter, fetchSize, executor.columns(cls), where);
    }

    public final <T> void deleteById(boolean commit, Class<? extends T> cls, Predicate<T> filter) {
        // Selects every column of cls with no where condition, in pages of 2000.
        deleteById(commit, cls, filter, 2000, executor.columns(cls), null);
    }

    /**
     * One search group: a tag and the strings that must all appear among one table's column
     * values. Its books and counts are keyed by table name, so tables scanned on different threads
     * keep separate marks.
     */
    public final static class MatchInfo {
        private final String tag;
        private final List<String> data;
        private final int len;
        /**
         * For each table and column, one flag per data entry; true means that entry already
         * matched a value in that column.
         */
        private final Map<String/*tableName*/, Map<String/*columnName*/, boolean[]>> booksMap;
        /**
         * Number of entries marked in a table, summed over all its columns.
         */
        private final Map<String/*tableName*/, AtomicInteger> countsMap;
        /**
         * Set to len once a table has matched the whole group. From then on the group is skipped
         * everywhere.
         */
        private final AtomicInteger completedCount;
        /**
         * Random id given to bookPredicate, which decides whether a completed group is reported.
         */
        private final String uuid;

        public MatchInfo(String tag, List<String> data) {
            this.tag = tag;
            this.data = data;
            // Fixed at construction, so the data list must not change size afterwards.
            len = data.size();
            // Initial capacity holds twice the processor count at the 0.75 load factor. For
            // example, 8 processors give n = 16 and a capacity of ceil(16 / 0.75) = 22.
            int n = Runtime.getRuntime().availableProcessors() << 1;
            booksMap = new ConcurrentHashMap<>((int) Math.ceil(n / 0.75F));
            countsMap = new ConcurrentHashMap<>((int) Math.ceil(n / 0.75F));
            completedCount = new AtomicInteger();
            uuid = uuid();
        }

        /**
         * Each column value marks at most one not-yet-marked data entry, then stops. The marks are
         * counted per table; when one table's count reaches len, completedCount is set to len, once,
         * the info is reported only if bookPredicate accepts its uuid, and limit drops by one. Its
         * books for the table are then removed, so later calls for that table return early.
         */
        private void match(String tableName, String columnName, Object columnValue, AtomicInteger limit, Predicate<String> bookPredicate, BiPredicate<Object, Object> matchPredicate, Consumer<String> result) {
            // Once any table has completed the group, calls for every table return here.
            if (completedCount.get() >= len) return;
            Map<String, boolean[]> books = booksMap.get(tableName);
            if (books == null) return;
            // Each column gets its flag array on first use, sized to the data list.
            boolean[] book = books.computeIfAbsent(columnName, k -> new boolean[len]);
            for (int i = 0; i < len; i++) {
                if (book[i]) continue;
                // matchPredicate gets the column value first and the data entry second.
                if (!matchPredicate.test(columnValue, data.get(i))) continue;
                // The table's count grows once per newly marked entry. For example, with data [a,
                // b], a row with col1 = a and col2 = b brings the count to 2 = len, and the group
                // is reported with columnName col2.
                int count = countsMap.computeIfAbsent(tableName, k -> new AtomicInteger()).incrementAndGet();
                book[i] = true;
                // getAndSet lets only the first caller that sees the count reach len report and
                // decrement limit, even when several threads finish at once.
                if (count >= len && completedCount.getAndSet(len) < len) {
                    if (bookPredicate.test(uuid)) {
                        limit.decrementAndGet();
                        result.accept("[" + tag + "],tableName=" + tableName + ",columnName=" + columnName);
                    }
                    booksMap.remove(tableName);
                }
                break;
            }
        }

        public static List<MatchInfo> fromInputStream(InputStream is) {
            // Reads the whole stream, then decodes it with the platform default charset.
            byte[] bytes = IOHelp.read(is);
            // An empty stream gives an empty immutable list.
            if (bytes.length == 0) return Collections.emptyList();
            // Splits on single \n or \r characters. A \r\n pair leaves an empty line, which has no
            // space and so parses to null and is filtered out.
            return collect(Arrays.stream(new String(bytes).split("\n|\r")).map(MatchInfo::fromString).filter(Objects::nonNull));
        }

        /**
         * Parses one line into a tag and its data. A line with no space, or with fewer than two
         * parts after splitting, gives null.
         */
        private static MatchInfo fromString(String s) {
            int idx = s.indexOf(" ");
            if (idx == -1) return null;
            String[] data;
            // When the line starts with a space, the leading whitespace is skipped and runs of
            // digits separate the parts. For example, '  abc1def22ghi' gives tag abc with data
            // [def, ghi].
            if (idx == 0) {
                while (++idx < s.length() && isWhitespace(s.charAt(idx))) ;
                data = s.substring(idx).split("\\d+");
            } else {
                // Otherwise the first character acts as a marker. For example, with '; ;tag;a;b',
                // c is ';' and the loop stops at once on the ';' after the space, leaving sb as
                // ';'.
                char c = s.charAt(0);
                StringBuilder sb = new StringBuilder().append(s, 0, idx);
                while (++idx < s.length() && s.charAt(idx) != c) sb.append(s.charAt(idx - 1));
                // A line whose first character does not come back after the space holds no data.
                if (idx == s.length()) return null;
                // The text after the marker is split with sb as a regular expression. In the
                // example, 'tag;a;b' gives tag 'tag' and data [a, b].
                data = s.substring(idx + 1).split(sb.toString());
            }
            // The first part is always the tag, so at least one data part must follow it.
            if (data.length < 2) return null;
            // A single data entry is held in an immutable singleton list.
            if (data.length == 2) return new MatchInfo(data[0], Collections.singletonList(data[1]));
            else return new MatchInfo(data[0], explicitCollect(Arrays.stream(data).skip(1), data.length - 1));
        }

        public static List<MatchInfo> fromFile(File file) {
            List<String> strings = new LinkedList<>();
            // FileHelp fills the list from the file; each string is then parsed like a line of the
            // stream form.
            FileHelp.readString(file, strings);
            if (strings.isEmpty()) return Collections.emptyList();
            return collect(strings.stream().map(MatchInfo::fromString).filter(Objects::nonNull));
        }
    }

    /**
     * Scans every given table and reports each MatchInfo that one table fully matches, then lists
     * the groups still unmatched. With es null, tables are scanned one after another on this
     * thread; otherwise each table is a task on es.
     */
    public final void match(List<Tnp> tnps, int fetchSize, int maxRow, Predicate<String> bookPredicate, BiPredicate<Object, Object> matchPredicate, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process, ExecutorService es) {
        if (isAnyEmpty(tnps, matchInfoList)) return;
        accept(je -> {
            // Number of groups still to report. It falls only when a completed group passes
            // bookPredicate, and scanning stops once it reaches zero.
            AtomicInteger limit = new AtomicInteger(matchInfoList.size());
            // Progress message with the table name, its scan time in ms, tables left out of the
            // total and matches left out of the total.
            final String format = process == null ? null : "tableName:%s已查询完成,耗时:%d毫秒,剩余表数:%d/" + tnps.size() + ",剩余匹配数:%d/" + matchInfoList.size();
            long startTime = System.currentTimeMillis();
            if (es == null) {
                int unCompleted = tnps.size();
                for (Tnp tnp : tnps) {
                    // Stops before the next table once every group has been reported.
                    if (limit.get() <= 0) break;
                    long tableStart = System.currentTimeMillis();
                    match0(je, tnp, fetchSize, maxRow, limit, bookPredicate, matchPredicate, matchInfoList, result);
                    if (process != null) process.accept(String.format(
                            format, tnp.tableName, System.currentTimeMillis() - tableStart,
                            --unCompleted, limit.get()));
                }
            } else {
                AtomicInteger unCompleted = new AtomicInteger(tnps.size());
                // Released once, by whichever happens first: a task fails, a task finishes with
                // limit exhausted or no tables left, or the submit loop stops because limit is
                // used up.
                CountDownLatch latch = new CountDownLatch(1);
                for (Tnp tnp : tnps) {
                    // All tasks share the one executor taken by the outer accept, and they share
                    // the MatchInfo objects and limit.
                    if (limit.get() > 0) es.execute(() -> {
                        long tableStart = System.currentTimeMillis();
                        try {
                            match0(je, tnp, fetchSize, maxRow, limit, bookPredicate, matchPredicate, matchInfoList, result);
                            // the remaining count drives the latch, so it is kept even without a process consumer
                            int remaining = unCompleted.decrementAndGet();
                            // The remaining-table count is captured right after the decrement, so
                            // each message shows the count as this task left it.
                            if (process != null) process.accept(String.format(
                                    format, tnp.tableName, System.currentTimeMillis() - tableStart,
                                    remaining, limit.get()));
                        } catch (Throwable t) {
                            // A failed task releases the waiting thread. The rethrown exception
                            // stays on the worker thread and does not reach match's caller.
                            if (latch.getCount() == 1) latch.countDown();
                            throw PRException.of(t);
                        } finally {
                            // The getCount check keeps a second release from mattering after the
                            // first task has already counted down.
                            if ((limit.get() <= 0 || unCompleted.get() <= 0) && latch.getCount() == 1) latch.countDown();
                        }
                    });
                    else {
                        // Ends the wait at once when limit ran out during submission. Tasks
                        // already submitted may still be running.
                        if (latch.getCount() == 1) latch.countDown();
                        break;
                    }
                }
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Cancels tasks still queued or running, so a caller-supplied pool cannot be
                // reused afterwards. ForkJoinPool.commonPool ignores this call.
                if (!es.isShutdown()) es.shutdownNow();
            }
            // Total time is measured from before the first table, covering the wait on the latch.
            if (process != null) process.accept("总耗时:" + (System.currentTimeMillis() - startTime) + "毫秒");
            // Lists at most limit groups whose completedCount never reached len. A group that
            // completed but was rejected by bookPredicate is not listed, even though limit still
            // counts it.
            if (limit.get() > 0) {
                result.accept("\n\n");
                result.accept("未匹配信息:");
                matchInfoList.stream().filter(matchInfo -> matchInfo.completedCount.get() < matchInfo.len)
                        .limit(limit.get()).forEach(matchInfo -> result.accept("[" + matchInfo.tag + "],data=" + String.join(",", matchInfo.data)));
            }
        });
    }

    /**
     * Streams one table through je.consumer, offering every column of each row to every group that
     * is not yet complete. It then clears that table's marks from all groups.
     */
    private void match0(JdbcExecutor je, Tnp tnp, int fetchSize, int maxRow, AtomicInteger limit, Predicate<String> bookPredicate, BiPredicate<Object, Object> matchPredicate, List<MatchInfo> matchInfoList, Consumer<String> result) {
        // Rows read so far from this table, compared against maxRow.
        AtomicInteger cur = new AtomicInteger();
        // limit.get() is read once here, when the scan of this table starts.
        je.consumer(tnp, limit.get(), map -> {
            cur.incrementAndGet();
            // limit before this row, used to work out how many groups the row completed.
            int old = limit.get();
            for (MatchInfo matchInfo : matchInfoList) {
                if (matchInfo.completedCount.get() >= matchInfo.len) continue;
                // Creates the table's books before matching, since MatchInfo.match does nothing
                // for a table that has no books. The completed-group check above keeps books from
                // being recreated after completion removed them.
                matchInfo.booksMap.computeIfAbsent(tnp.tableName, k -> ToMap.get(map.size()).build());
                for (Map.Entry<String, Object> kv : map.entrySet()) {
                    matchInfo.match(tnp.tableName, kv.getKey(), kv.getValue(), limit, bookPredicate, matchPredicate, result);
                    // Stops offering columns once this row completed the group.
                    if (matchInfo.completedCount.get() >= matchInfo.len) break;
                }
                // Skips the remaining groups as soon as nothing is left to report.
                if (limit.get() <= 0) break;
            }
            // Returns how many groups this row reported (old minus the current limit). Once maxRow
            // rows have been read, it returns the limit as it stood before the row instead; what
            // je.consumer does with this value is up to je.consumer.
            return cur.get() >= maxRow ? old : old - limit.get();
        }, fetchSize, null, null);
        // Drops every info's books and count for this table after the scan, so marks never carry
        // over to the next table.
        for (MatchInfo matchInfo : matchInfoList) {
            matchInfo.booksMap.remove(tnp.tableName);
            matchInfo.countsMap.remove(tnp.tableName);
        }
    }

    public final void match(List<Tnp> tnps, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process) {
        // Defaults: fetch size 2000, no row cap, every uuid accepted, Objects.equals for matching,
        // and the common pool for parallel scans.
        match(tnps, 2000, Integer.MAX_VALUE, s -> true, Objects::equals, matchInfoList, result, process, ForkJoinPool.commonPool());
    }

    public final void match(String catalog, String schemaPattern, String tableNamePattern, String[] types, int fetchSize, int maxRow, Predicate<String> bookPredicate, BiPredicate<Object, Object> matchPredicate, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process, ExecutorService es) {
        // The predicates and result are checked here because the table-list form does not check
        // them.
        requireNonAnyNull(bookPredicate, matchPredicate, result);
        if (isEmpty(matchInfoList)) return;
        accept(je -> {
            // Table metadata comes from the catalog, schema pattern, table name pattern and table
            // types, in that order.
            List<Table> tables = je.getTables(catalog, schemaPattern, tableNamePattern, types);
            // When no table matches the patterns, nothing is scanned and no unmatched list is
            // written.
            if (tables.isEmpty()) return;
            // Each table from the metadata becomes a Tnp that has only its schema and its name.
            match(explicitCollect(tables.stream().map(table -> Tnp.of()
                            .tableSchema(table.getTableSchem())
                            .tableName(table.getTableName())),
                    tables.size()), fetchSize, maxRow, bookPredicate, matchPredicate, matchInfoList, result, process, es);
        });
    }

    public final void match(String schemaPattern, String tableNamePattern, int fetchSize, List<MatchInfo> matchInfoList, Consumer<String> result, Consumer<String> process) {
        // Every table type in any catalog, with the same defaults as the short table-list form.
        match(null, schemaPattern, tableNamePattern, null, fetchSize, Integer.MAX_VALUE, s -> true, Objects::equals, matchInfoList, result, process, ForkJoinPool.commonPool());
    }

    /**
     * 同步至
     *
     * @param to            目标
     * @param commit        要提交
     * @param cls           对象类
     * @param limit         限制读取和保存的数量
     * @param hasId         此对象含有与数据库一致的id属性
     * @param matchColumn   匹配列
     * @param filterMap     map过滤器 用于在映射成对象前过滤不合要求的数据
     * @param filter        对象过滤器 用于在真正处理前过滤不合要求的对象
     * @param fetchSize     分页查询大小
     * @param updateColumns 对已保存的数据作修改的列
     * @param sql           要查询的sql
     * @param params        sql中占位参数
     * @param <T>           指定对象泛型
     */
    public final <T> void syncTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, boolean hasId, String matchColumn, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, List<String> updateColumns, String sql, Object... params) {
        // The condition passed to requireNon is a call with no id match and no match column, since
        // rows would then have no key to find in the target.
        requireNon(!hasId && isBlank(matchColumn));
        // An empty update column list leaves updates with nothing to write.
        requireNonBlank(updateColumns);
        accept(je -> {
            // An empty count ends the sync before the target is touched.
            int count = je.selectCount(je.sqlBuilder.sqlToCountSql(sql), params);
            if (count < 1) return;
            // The id field, as seen by the target, is needed even when matching by column, because
            // target ids are written into the objects before they are updated by id.
            List<Field> fields = fields(cls, to.executor::isIdField, 1);
            requireNonEmpty(fields);
            Field idField = fields.get(0), matchField;
            String matchName;
            String idName = je.columnName(idField);
            if (hasId) {
                matchField = idField;
                matchName = idName;
            } else {
                // The match field is the first field whose target column name equals matchColumn;
                // none found is rejected just below.
                fields = fields(cls, f -> matchColumn.equals(to.executor.columnName(f)), 1);
                requireNonEmpty(fields);
                matchField = fields.get(0);
                matchName = matchColumn;
            }
            to.accept(toJe -> consumer(values -> {
                        // Keys each object in the delivered list by its match value for a single
                        // round of existence checks against the target.
                        Map<?, T> map = ToMap.explicitCollect(values.stream(), value -> getField(matchField, value), identity(), values.size());
                        if (hasId) {
                            // existsId returns the keys that already exist in the target. Those
                            // objects are updated and the rest inserted. For example, 5 objects
                            // with 3 existing ids give 3 updates and delta = 2 inserts.
                            Set<?> ids = toJe.existsId(cls, idName, map.keySet());
                            // When none exist, the whole list is inserted with the target's full
                            // column list.
                            if (ids.isEmpty()) toJe.batchInsert(commit, toJe.columns(cls), values, 0);
                            else {
                                toJe.batchUpdateById(commit, updateColumns, ToList.explicitCollect(ids.stream().map(map::get), ids.size()), 0);
                                int delta = map.size() - ids.size();
                                if (delta > 0) toJe.batchInsert(commit, toJe.columns(cls), explicitCollect(
                                        map.keySet().stream().filter(id -> !ids.contains(id)).map(map::get), delta
                                ), 0);
                            }
                        } else {
                            // Maps each match value found in the target to that row's id.
                            Map<?, ?> columnIds = toJe.existsColumn(cls, idName, matchName, map.keySet());
                            if (columnIds.isEmpty()) toJe.batchInsert(commit, toJe.columns(cls), values, 0);
                            else {
                                toJe.batchUpdateById(commit, updateColumns, ToList.explicitCollect(columnIds.keySet().stream().map(column -> {
                                    T t = map.get(column);
                                    // Copies the target's id into the object so the update by id
                                    // hits the row found through the match column.
                                    setField(idField, t, columnIds.get(column));
                                    return t;
                                }), columnIds.size()), 0);
                                // Objects whose match value was not found are inserted, delta of
                                // them.
                                int delta = map.size() - columnIds.size();
                                if (delta > 0) toJe.batchInsert(commit, toJe.columns(cls),
                                        explicitCollect(map.keySet().stream().filter(column -> !columnIds.containsKey(column)).map(map::get), delta), 0);
                            }
                        }
                    }, cls, limit, map -> {
                        Object matchValue = map.get(matchName);
                        // Rows with a blank match value are dropped before mapping, so every
                        // object in a batch has a key.
                        if (isBlank(matchValue)) return false;
                        return filterMap == null || filterMap.test(map);
                    }, filter, fetchSize, sql, params
            ));
        });
    }

    /**
     * {@link JdbcServer#syncTo(JdbcServer, boolean, Class, int, boolean, String, Predicate, Predicate, int, List, String, Object...)}
     */
    public final <T> void syncTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, boolean hasId, String matchColumn, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, String sql, Object... params) {
        // Updates every column the target maps for cls.
        syncTo(to, commit, cls, limit, hasId, matchColumn, filterMap, filter, fetchSize, to.executor.columns(cls), sql, params);
    }

    /**
     * {@link JdbcServer#syncTo(JdbcServer, boolean, Class, int, boolean, String, Predicate, Predicate, int, List, String, Object...)}
     */
    public final <T> void syncTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, List<String> updateColumns, Tnp tnp, List<String> selectColumns, WhereWrapper where, List<String> orderBys) {
        Tuple2<String, Object[]> tuple2 = executor.selectSql(tnp, selectColumns, where, orderBys);
        // The Tnp forms always match by id.
        syncTo(to, commit, cls, limit, true, null, filterMap, filter, fetchSize, updateColumns, tuple2._1, tuple2._2);
    }

    /**
     * {@link JdbcServer#syncTo(JdbcServer, boolean, Class, int, boolean, String, Predicate, Predicate, int, List, String, Object...)}
     */
    public final <T> void syncTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, List<String> updateColumns, Class<?> fromCls, List<String> columns, WhereWrapper where, List<String> orderBys) {
        // fromCls names the source table; columns picks what is read from it.
        syncTo(to, commit, cls, limit, filterMap, filter, fetchSize, updateColumns, executor.tnp(fromCls), columns, where, orderBys);
    }

    /**
     * {@link JdbcServer#syncTo(JdbcServer, boolean, Class, int, boolean, String, Predicate, Predicate, int, List, String, Object...)}
     */
    public final <T> void syncTo(JdbcServer to, boolean commit, Class<? extends T> cls, int limit, Predicate<Map<String, Object>> filterMap, Predicate<T> filter, int fetchSize, List<String> updateColumns, Class<?> fromCls) {
        // Selects every source column of fromCls with no where condition or order.
        syncTo(to, commit, cls, limit, filterMap, filter, fetchSize, updateColumns, executor.tnp(fromCls), executor.columns(fromCls), null, null);
    }
}
