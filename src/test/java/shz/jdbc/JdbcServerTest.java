/*
 * Integration tests for JdbcServer against a live MySQL-compatible database reached through
 * TestDb. source points at the default database and target at the second database named by TO.
 * servers creates that database once and opens both servers. rows rebuilds sv_user in both
 * databases before every test: the source gets five rows, two sharing id 2 and one with a null id,
 * and the target gets ids 1 and 2 with old names. Results are read back through targetRows as
 * comma-joined text ordered by id, so a null column reads as "null".
 */
package shz.jdbc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import shz.PRException;
import shz.jdbc.sql.MysqlSqlBuilder;
import shz.jdbc.sql.WhereWrapper;
import shz.orm.Tnp;

public class JdbcServerTest {
    /**
     * Name of the second database; raw SQL reaches its table by qualifying it as TO + ".sv_user".
     */
    static final String TO = "shz_jdbc_to";
    /**
     * Only used to build the "age > ?" condition for the Tnp-based consumer call.
     */
    static final MysqlSqlBuilder b = new MysqlSqlBuilder();
    static JdbcServer source, target;

    /**
     * Public fields mirror the four sv_user columns; a column the query leaves out stays null, as
     * the check on code shows.
     */
    public static class SvUser {
        public Long id;
        public String name;
        public Integer age;
        public String code;
    }

    @BeforeClass
    public static void servers() throws Exception {
        // The database must exist before target is opened, because target's url names it.
        TestDb.exec("create database if not exists " + TO);
        source = JdbcServer.of(TestDb.URL, TestDb.props());
        target = JdbcServer.of(TestDb.url(TO), TestDb.props());
    }

    @Before
    public void rows() throws Exception {
        String create = "create table %s(id bigint, name varchar(20), age int, code varchar(20))";
        // Dropping and recreating both tables gives every test the same data. The repeated id 2
        // (names b and b2) and the null-id row exist to exercise duplicate and blank id handling.
        TestDb.exec("drop table if exists sv_user", "drop table if exists " + TO + ".sv_user",
                String.format(create, "sv_user"), String.format(create, TO + ".sv_user"),
                "insert into sv_user values (1, 'a', 10, 'c1'), (2, 'b', 20, 'c2'), (2, 'b2', 21, 'c2b'), (null, 'n', 30, 'cn'), (3, 'c', 30, 'c3')",
                "insert into " + TO + ".sv_user values (1, 'old1', 11, 'c1'), (2, 'old2', 22, 'c2')");
    }

    static List<String> targetRows() throws Exception {
        return TestDb.rows("select id, name, age, code from " + TO + ".sv_user order by id");
    }

    /**
     * Reduces each batch to its ids, so an assertion checks both where batches split and the row
     * order.
     */
    static List<List<Long>> ids(List<List<SvUser>> batches) {
        return batches.stream().map(batch -> batch.stream().map(u -> u.id).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    public void consumerInBatches() {
        List<List<SvUser>> bySql = new ArrayList<>();
        // The four rows with a non-null id are expected as two batches of two, in the query's
        // order: [1, 2] and [2, 3].
        source.consumer(bySql::add, SvUser.class, 0, null, null, 2, "select * from sv_user where id is not null order by id, name");
        assertEquals(asList(asList(1L, 2L), asList(2L, 3L)), ids(bySql));

        List<List<SvUser>> byTnp = new ArrayList<>();
        // The map filter removes b2, the entity filter removes a (age 10), and only id, name and
        // age are selected. The expected result is two single-row batches, [3] then [2], in id
        // desc order.
        source.consumer(byTnp::add, SvUser.class, 2, map -> !"b2".equals(map.get("name")), u -> u.age > 10, 1,
                Tnp.of().tableName("sv_user"), asList("id", "name", "age"), new WhereWrapper(b.gt("age"), 5), asList("id desc"));
        assertEquals(asList(asList(3L), asList(2L)), ids(byTnp));
        assertEquals(null, byTnp.get(0).get(0).code);

        List<List<SvUser>> byClass = new ArrayList<>();
        // With no filters the class-based query delivers all five rows, including the null id and
        // the repeated id, in one batch.
        source.consumer(byClass::add, SvUser.class, 0, null, null, 10, SvUser.class);
        assertEquals(5, byClass.get(0).size());
    }

    @Test
    public void copyToDropsRepeatedAndBlankIds() throws Exception {
        // The target is emptied first, so the assertion sees only copied rows.
        TestDb.exec("delete from " + TO + ".sv_user");
        // Rows are read in name order, so b comes before b2. With the flag true, b2's repeated id
        // 2 and n's null id are expected to be dropped.
        source.copyTo(target, true, SvUser.class, 0, true, null, null, 2, "select * from sv_user order by name");
        assertEquals(asList("1,a,10,c1", "2,b,20,c2", "3,c,30,c3"), targetRows());

        TestDb.exec("delete from " + TO + ".sv_user");
        // With the flag false, b2 is copied as well. The entity filter age < 30 removes n and c.
        source.copyTo(target, true, SvUser.class, 0, false, null, u -> u.age < 30, 2, "select * from sv_user order by name");
        assertEquals(asList("1,a,10,c1", "2,b,20,c2", "2,b2,21,c2b"), targetRows());

        TestDb.exec("delete from " + TO + ".sv_user");
        // This overload is expected to drop the repeated and null ids too, leaving b and c once
        // the map filter removes a.
        source.copyTo(target, true, SvUser.class, 0, map -> !"a".equals(map.get("name")), null, 2, SvUser.class);
        assertEquals(asList("2,b,20,c2", "3,c,30,c3"), targetRows());
    }

    @Test
    public void updateById() throws Exception {
        // Ages rise by one but names keep their old values, so the listed column "name" is left
        // out of the update.
        target.updateById(true, SvUser.class, u -> {
            u.age++;
            u.name = "x";
            return true;
        }, 2, Collections.singleton("name"), null);
        assertEquals(asList("1,old1,12,c1", "2,old2,23,c2"), targetRows());

        // Returning false for id 1 leaves that row untouched; only id 2 becomes y2.
        target.updateById(true, SvUser.class, u -> {
            u.name = "y" + u.id;
            return u.id == 2;
        });
        assertEquals(asList("1,old1,12,c1", "2,y2,23,c2"), targetRows());

        // Source rows passing the map filter (id 1 only) are changed by the function and written
        // to target. Only the listed column age is written, so name stays old1 even though the
        // function set it to z.
        source.updateById(target, true, SvUser.class, map -> Long.valueOf(1).equals(map.get("id")), u -> {
            u.age = 99;
            u.name = "z";
            return true;
        }, asList("age"), SvUser.class);
        assertEquals(asList("1,old1,99,c1", "2,y2,23,c2"), targetRows());

        // The null name and the blank code are not written; only age 50 reaches both rows.
        target.updateNonBlankById(true, SvUser.class, u -> {
            u.name = null;
            u.code = " ";
            u.age = 50;
            return true;
        });
        assertEquals(asList("1,old1,50,c1", "2,y2,50,c2"), targetRows());
    }

    @Test
    public void deleteByIdWithFilter() throws Exception {
        // Only the row for which the predicate returns true is deleted.
        target.deleteById(true, SvUser.class, u -> u.id == 2);
        assertEquals(asList("1,old1,11,c1"), targetRows());
    }

    @Test
    public void syncToByIdAndByMatchColumn() throws Exception {
        // Target ids 1 and 2 get just the listed column name from the source and keep their ages
        // (11, 22). Id 3 is missing from the target, so it is inserted with all its columns. b2 is
        // excluded by the map filter.
        source.syncTo(target, true, SvUser.class, 0, true, null, map -> !"b2".equals(map.get("name")), null, 10,
                asList("name"), "select * from sv_user");
        assertEquals(asList("1,a,11,c1", "2,b,22,c2", "3,c,30,c3"), targetRows());

        // Restores both tables, because the first sync changed the target.
        rows();
        // Rows are matched on code instead of id. The target row with code c1 takes a's name and
        // age but keeps id 1. Code c3 is absent from the target, so that row is inserted with the
        // forced id 7.
        source.syncTo(target, true, SvUser.class, 0, false, "code", null, null, 10, "select 7 id, name, age, code from sv_user where name in ('a', 'c')");
        assertEquals(asList("1,a,10,c1", "2,old2,22,c2", "7,c,30,c3"), targetRows());

        try {
            // A blank match column name must be rejected with IllegalArgumentException.
            source.syncTo(target, true, SvUser.class, 0, false, " ", null, null, 10, "select * from sv_user");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void matchFindsInfosAcrossTables() throws Exception {
        TestDb.exec("drop table if exists mt_a", "drop table if exists mt_b",
                "create table mt_a(name varchar(20), code varchar(20))", "create table mt_b(city varchar(20))",
                "insert into mt_a values ('alice', 'x1'), ('bob', 'x2')", "insert into mt_b values ('oslo'), ('rome')");
        File file = File.createTempFile("infos", ".txt");
        file.deleteOnExit();
        // The file mixes both line forms MatchInfoTest covers. The blank line and "tag a b" yield
        // no info.
        Files.write(file.toPath(), "## #people##alice##bob\n city1oslo2rome\n   \ntag a b\n## #split##alice##oslo\n## #none##zzz##yyy\n".getBytes(StandardCharsets.UTF_8));

        List<String> sequential = new ArrayList<>();
        // The escaped underscore makes the LIKE pattern match only tables starting with "mt_".
        source.match(null, null, "mt\\_%", null, 10, Integer.MAX_VALUE, s -> true, Object::equals,
                JdbcServer.MatchInfo.fromFile(file), sequential::add, null, null);
        // The list is synchronized because pool threads add results concurrently.
        List<String> pooled = Collections.synchronizedList(new ArrayList<>());
        source.match(null, null, "mt\\_%", null, 10, Integer.MAX_VALUE, s -> true, Object::equals,
                JdbcServer.MatchInfo.fromFile(file), pooled::add, null, Executors.newFixedThreadPool(2));
        // Both runs must report the same hits. Column hits are checked with contains; the infos
        // not found within one column (split across tables, or absent) must come last, in file
        // order.
        for (List<String> result : asList(sequential, pooled)) {
            assertTrue(result.toString(), result.contains("[people],tableName=mt_a,columnName=name"));
            assertTrue(result.toString(), result.contains("[city],tableName=mt_b,columnName=city"));
            assertEquals(asList("[split],data=alice,oslo", "[none],data=zzz,yyy"), result.subList(result.size() - 2, result.size()));
        }
    }

    @Test
    public void applyRollsBackAFailedFunction() throws Exception {
        SvUser user = new SvUser();
        user.id = 9L;
        try {
            // The insert happens, then the function throws. accept is expected to wrap the
            // exception in a PRException that keeps the message, and to roll back the insert, so
            // the target still has two rows.
            target.accept(je -> {
                je.batchInsert(false, je.columns(SvUser.class), asList(user), 0);
                throw new IllegalStateException("after the write");
            });
            fail();
        } catch (PRException e) {
            assertEquals("after the write", e.getMessage());
        }
        assertEquals(2, targetRows().size());
    }
}
