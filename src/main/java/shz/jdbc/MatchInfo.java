/*
 * Parses tagged value lists from a stream or file, one MatchInfo per usable line, and records
 * which of those values appear in table columns. Per table, booksMap holds a flag array per column
 * and countsMap holds a hit total. Both are concurrent maps because match may run from several
 * threads at once. After the first table matches every value, completedCount is pinned at len and
 * later calls return at once.
 */
package shz.jdbc;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import shz.core.FileHelp;
import shz.core.Help;
import shz.core.IOHelp;
import shz.core.ToList;

/**
 * 比对信息
 */
public final class MatchInfo {

    final String tag;
    final List<String> data;
    final int len;
    final Map<String, Map<String, boolean[]>> booksMap;
    final Map<String, AtomicInteger> countsMap;
    final AtomicInteger completedCount;
    final String uuid;

    public MatchInfo(String tag, List<String> data) {
        this.tag = tag;
        this.data = data;
        this.len = data.size();
        //初始容量按处理器数量的两倍估算
        int n = Runtime.getRuntime().availableProcessors() << 1;
        // Capacity is ceil(n / 0.75) so n entries fit under the default load factor without
        // resizing; with 8 processors, n = 16 and the capacity is 22.
        this.booksMap = new ConcurrentHashMap<>((int) Math.ceil(n / 0.75F));
        this.countsMap = new ConcurrentHashMap<>((int) Math.ceil(n / 0.75F));
        this.completedCount = new AtomicInteger();
        this.uuid = Help.uuid();
    }

    /**
     * The matched items are counted per table, across its columns. The result is reported at most
     * once, when one table's count reaches len.
     */
    void match(String tableName, String columnName, Object columnValue, AtomicInteger limit, Predicate<String> bookPredicate, BiPredicate<Object, Object> matchPredicate, Consumer<String> result) {
        if (completedCount.get() >= len) {
            return;
        }
        //不存在，就静默了，可能多线程中，后台已经删除去
        Map<String, boolean[]> books = booksMap.get(tableName);
        if (books == null) {
            return;
        }
        // Each column owns one flag per data item, so a value already matched in this column is
        // not counted again there.
        boolean[] book = books.computeIfAbsent(columnName, k -> new boolean[len]);
        for (int i = 0; i < len; i++) {
            if (!book[i] && matchPredicate.test(columnValue, data.get(i))) {
                int count = countsMap.computeIfAbsent(tableName, k -> new AtomicInteger()).incrementAndGet();
                book[i] = true;
                // getAndSet(len) lets only the first thread whose table reaches len report the
                // result; any later thread sees len and skips it.
                if (count >= len && completedCount.getAndSet(len) < len) {
                    if (bookPredicate.test(uuid)) {
                        //查到一个有用的数据，就将数量减1
                        limit.decrementAndGet();
                        result.accept('[' + tag + "],tableName=" + tableName + ",columnName=" + columnName);
                    }
                    // Removing the table makes later calls for it return at the null check above.
                    booksMap.remove(tableName);
                }
                // A single column value is credited to at most one unmatched data item.
                break;
            }
        }
    }

    /**
     * io流创建
     */
    public static List<MatchInfo> fromIs(InputStream is) {
        byte[] bytes = IOHelp.read(is);
        if (bytes.length == 0) {
            return Collections.emptyList();
        }
        // Splitting on either "\n" or "\r" turns CRLF endings into empty lines, which fromString
        // drops because they contain no space.
        return ToList.collect(Arrays.stream(new String(bytes).split("\n|\r")).map(MatchInfo::fromString).filter(Objects::nonNull));
    }

    private static MatchInfo fromString(String s) {
        int idx = s.indexOf(" ");
        if (idx == -1) {
            return null;
        }
        String[] data;
        // A leading space means the rest, after skipping whitespace, is split on digit runs; "
        // tag1x2y" gives tag "tag" with data [x, y].
        if (idx == 0) {
            while (++idx < s.length() && Character.isWhitespace(s.charAt(idx))) ;
            data = s.substring(idx).split("\\d+");
        } else {
            char c = s.charAt(0);
            StringBuilder sb = new StringBuilder().append(s, 0, idx);
            // The delimiter ends up as the text before the first character's next occurrence,
            // minus the character just before it; for "; ;tag;x;y" it is ";".
            while (++idx < s.length() && s.charAt(idx) != c) {
                sb.append(s.charAt(idx - 1));
            }
            // A line whose first character does not come back after the space holds no data.
            if (idx == s.length()) {
                return null;
            }
            // The delimiter is used as a regular expression. The example above splits "tag;x;y"
            // into tag "tag" and data [x, y].
            data = s.substring(idx + 1).split(sb.toString());
        }
        // The first element is always the tag, so at least one data item must follow it.
        if (data.length < 2) {
            return null;
        }
        if (data.length == 2) {
            return new MatchInfo(data[0], Collections.singletonList(data[1]));
        }
        return new MatchInfo(data[0], ToList.explicitCollect(Arrays.stream(data).skip(1), data.length - 1));
    }

    /**
     * 文件形式创建
     */
    public static List<MatchInfo> fromFile(File file) {
        List<String> strings = new LinkedList<>();
        FileHelp.readString(file, strings);
        if (strings.isEmpty()) {
            return Collections.emptyList();
        }
        // Each collected string is parsed like one stream line, and unusable ones are dropped.
        return ToList.collect(strings.stream().map(MatchInfo::fromString).filter(Objects::nonNull));
    }

}
