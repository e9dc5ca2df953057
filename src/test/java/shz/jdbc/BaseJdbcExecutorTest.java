/*
 * Exercises the query, paging and metadata methods against a real database reached through TestDb,
 * with fixtures created once before all tests. ex_person holds ten rows whose ages i*7%10 form a
 * permutation of 0 to 9, and ex_order with ex_item gives two orders, with two items and one item,
 * for the nested and merged mapping checks. The paging tests hold an outer handle so that all
 * pages share one connection.
 */
package shz.jdbc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import lombok.EqualsAndHashCode;
import shz.PRException;
import shz.core.model.PageInfo;
import shz.jdbc.model.Column;
import shz.jdbc.model.Table;

public class BaseJdbcExecutorTest {
    /**
     * One executor for all tests; building it opens a connection to choose the builder.
     */
    static final JdbcExecutor je = new DefaultJdbcExecutor(TestDb.URL, TestDb.props());
    /**
     * order by id makes the scan order the id order, which the tie and cursor expectations depend
     * on.
     */
    static final String PERSONS = "select id, nick_name, age from ex_person order by id";
    /**
     * Ascending by id; page lists the largest first, so page 1 of size 3 is 10, 9, 8.
     */
    static final BiFunction<ExPerson, ExPerson, Integer> BY_ID = (a, b) -> Long.compare(a.id, b.id);

    public static class ExPerson {
        public Long id;
        public String nickName;
        public int age;
    }

    public static class ExOrder {
        public Long id;
        public String name;
        public Address address;
        public List<Item> items;
    }

    public static class Address {
        public String city;
    }

    @EqualsAndHashCode
    public static class Item {
        public String sku;
        public Integer qty;
    }

    public static class NoField {
    }

    @BeforeClass
    public static void createTables() throws Exception {
        TestDb.exec("drop table if exists ex_person", "drop table if exists ex_order", "drop table if exists ex_item",
                "create table ex_person(id bigint primary key, nick_name varchar(20), age int)",
                "create table ex_order(id bigint primary key, name varchar(20), city varchar(20))",
                "create table ex_item(order_id bigint, sku varchar(20), qty int)",
                "insert into ex_order values (1, 'o1', 'Oslo'), (2, 'o2', 'Rome')",
                "insert into ex_item values (1, 'a', 1), (1, 'b', 2), (2, 'c', 3)");
        // Since 7 and 10 share no factor, i*7%10 for i = 1..10 takes each age 0..9 once.
        for (int i = 1; i <= 10; i++)
            TestDb.exec("insert into ex_person values (" + i + ", 'p" + i + "', " + (i * 7 % 10) + ")");
    }

    static List<Long> ids(List<ExPerson> persons) {
        return persons.stream().map(p -> p.id).collect(Collectors.toList());
    }

    @Test
    public void selectListIntoBeansAndMaps() {
        // nick_name fills nickName; id 2 has age 14 % 10 = 4.
        List<ExPerson> persons = je.selectList(je.ep(), ExPerson.class, false, false, PERSONS + " limit 2");
        assertEquals("p2", persons.get(1).nickName);
        assertEquals(4, persons.get(1).age);
        // A null class returns maps keyed by the column label.
        List<Map<String, Object>> maps = je.selectList(je.ep(), null, false, false, PERSONS + " limit 2");
        assertEquals("p1", maps.get(0).get("nick_name"));
        // Asking for Map.class also gives maps; id 3 has age 21 % 10 = 1.
        @SuppressWarnings("rawtypes") List<Map> typed = je.selectList(je.ep(), Map.class, false, false, "select age from ex_person where id = ?", 3);
        assertEquals(1, typed.get(0).get("age"));
        assertTrue(je.selectList(je.ep(), ExPerson.class, false, false, "select * from ex_person where id < 0").isEmpty());
    }

    @Test
    public void selectListNestedAndMerged() {
        // Backquoted dotted aliases name a field of a nested object and a field of a list element.
        String sql = "select o.id, o.name, o.city as `address.city`, i.sku as `items.sku`, i.qty as `items.qty`"
                + " from ex_order o join ex_item i on i.order_id = o.id order by o.id, i.sku";
        // Without merge, each of the three joined rows becomes its own order holding a one-item
        // list.
        List<ExOrder> nested = je.selectList(je.ep(), ExOrder.class, true, false, sql);
        assertEquals(3, nested.size());
        assertEquals("Oslo", nested.get(0).address.city);
        assertEquals("a", nested.get(0).items.get(0).sku);
        assertEquals(1, nested.get(0).items.size());

        // With merge, rows of the same order collapse: order 1 gathers items a and b, leaving two
        // orders.
        List<ExOrder> merged = je.selectList(je.ep(), ExOrder.class, true, true, sql);
        assertEquals(2, merged.size());
        assertEquals(asList("a", "b"), merged.get(0).items.stream().map(i -> i.sku).collect(Collectors.toList()));
        assertEquals(Integer.valueOf(2), merged.get(0).items.get(1).qty);
        assertEquals("Rome", merged.get(1).address.city);

        // With nestedCls false the dotted aliases fill nothing, so address stays null.
        List<ExOrder> flat = je.selectList(je.ep(), ExOrder.class, false, false, sql);
        assertNull(flat.get(0).address);
    }

    @Test
    public void classWithoutFieldsIsRefused() {
        try {
            // Mapping into a class with no fields must throw a PRException naming the type.
            je.selectList(je.ep(), NoField.class, false, false, "select 1 as a");
            fail();
        } catch (PRException e) {
            assertEquals(NoField.class.getTypeName() + "类无属性", e.getMessage());
        }
    }

    @Test
    public void selectTopNFilterConsumerAndCount() {
        // ages by id: 7 4 1 8 5 2 9 6 3 0
        List<ExPerson> top = je.selectTopN(je.ep(), ExPerson.class, false, 3, map -> !"p7".equals(map.get("nick_name")),
                p -> p.id != 4, (a, b) -> Integer.compare(a.age, b.age), 2, PERSONS);
        // After dropping id 7 by map and id 4 by object, the largest ages left are 7 (id 1), 6 (id
        // 8) and 5 (id 5).
        assertEquals(asList(1L, 8L, 5L), ids(top));

        BiFunction<Map<String, Object>, Map<String, Object>, Integer> byAge = (a, b) -> Integer.compare((Integer) a.get("age"), (Integer) b.get("age"));
        // Works on maps too: the oldest row is id 7 with age 9, its id read as a Long.
        List<Map<String, Object>> oldest = je.selectTopN(je.ep(), null, false, 1, null, null, byAge, 2, PERSONS);
        assertEquals(7L, oldest.get(0).get("id"));

        // filter keeps scan order and stops at the limit: the first two even ids.
        List<ExPerson> evens = je.filter(je.ep(), ExPerson.class, false, 2, null, p -> p.id % 2 == 0, 2, PERSONS);
        assertEquals(asList(2L, 4L), ids(evens));

        List<Object> seen = new ArrayList<>();
        // With limit 3 and the counter returning 1 per row, exactly three rows reach it.
        je.consumer(je.ep(), ExPerson.class, false, 3, null, p -> seen.add(p) ? 1 : 0, 2, PERSONS);
        assertEquals(3, seen.size());

        // Ids 3 to 10 pass the map test; of their ages 1 8 5 2 9 6 3 0, four exceed 3 (ids 4, 5,
        // 7, 8).
        assertEquals(4, je.selectCount(je.ep(), ExPerson.class, map -> ((Long) map.get("id")) > 2, p -> p.age > 3, 2, PERSONS));
    }

    @Test
    public void pageMovesByCursor() {
        // The outer handle keeps one connection open across pages; the inner ep() calls are nested
        // and close nothing.
        JdbcExecutor.EP outer = je.ep();
        try {
            PageInfo<ExPerson> page = new PageInfo<>();
            page.setPage(1);
            page.setSize(3);
            je.page(je.ep(), ExPerson.class, false, page, null, null, BY_ID, 2, PERSONS);
            assertEquals(asList(10L, 9L, 8L), ids(page.getData()));
            // Ten rows in pages of 3 give 4 pages.
            assertEquals(10, page.getTotal());
            assertEquals(4, page.getPages());

            // Jumping from page 1 to 3 skips page 2 entirely: ids 4, 3, 2.
            page.setPage(3);
            je.page(je.ep(), ExPerson.class, false, page, null, null, BY_ID, 2, PERSONS);
            assertEquals(asList(4L, 3L, 2L), ids(page.getData()));

            page.setPage(2);
            je.page(je.ep(), ExPerson.class, false, page, null, null, BY_ID, 2, PERSONS);
            assertEquals(asList(7L, 6L, 5L), ids(page.getData()));

            // The last page holds the one row left.
            page.setPage(4);
            je.page(je.ep(), ExPerson.class, false, page, null, null, BY_ID, 2, PERSONS);
            assertEquals(asList(1L), ids(page.getData()));

            PageInfo<ExPerson> byId = new PageInfo<>();
            byId.setPage(3);
            byId.setSize(3);
            // The cursor says page 2 ended at id 5, so page 3 starts with the next smaller id.
            byId.setCurrent(2);
            byId.setCurrentLastId(5L);
            je.page(je.ep(), ExPerson.class, false, byId, null, null, BY_ID, 2, PERSONS);
            assertEquals(asList(4L, 3L, 2L), ids(byId.getData()));

            // Page 0 is rejected with IllegalArgumentException.
            byId.setPage(0);
            try {
                je.page(je.ep(), ExPerson.class, false, byId, null, null, BY_ID, 2, PERSONS);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            // Closing the first handle commits and closes the shared connection.
            je.close(null, null, outer);
        }
    }

    @Test
    public void pagesSplitTiesByScanOrder() {
        // In age/4 groups, ages 8 and 9 give 2, 4 to 7 give 1 and 0 to 3 give 0, so many rows tie.
        BiFunction<ExPerson, ExPerson, Integer> byAgeGroup = (a, b) -> Integer.compare(a.age / 4, b.age / 4);
        List<Long> all = ids(je.selectTopN(je.ep(), ExPerson.class, false, 10, null, null, byAgeGroup, 2, PERSONS));
        // Largest group first with ties in id order: {4, 7}, {1, 2, 5, 8}, {3, 6, 9, 10}.
        assertEquals(asList(4L, 7L, 1L, 2L, 5L, 8L, 3L, 6L, 9L, 10L), all);
        JdbcExecutor.EP outer = je.ep();
        try {
            PageInfo<ExPerson> page = new PageInfo<>();
            page.setSize(3);
            List<Long> forward = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                page.setPage(i);
                forward.addAll(ids(je.page(je.ep(), ExPerson.class, false, page, null, null, byAgeGroup, 2, PERSONS).getData()));
            }
            // Group 1 spans pages 1 and 2 (4, 7, 1 then 2, 5, 8), yet paging forward neither loses
            // nor repeats a row.
            assertEquals(all, forward);
            // Paging backward from page 3 returns the same slices, so ties keep their scan order
            // in both directions.
            for (int i = 3; i >= 1; i--) {
                page.setPage(i);
                assertEquals(all.subList(i * 3 - 3, i * 3), ids(je.page(je.ep(), ExPerson.class, false, page, null, null, byAgeGroup, 2, PERSONS).getData()));
            }
        } finally {
            je.close(null, null, outer);
        }
    }

    @Test
    public void getTablesReadsColumnsAndKey() throws Exception {
        TestDb.exec("drop table if exists ex_meta", "create table ex_meta(id bigint not null auto_increment comment 'key',"
                + " name varchar(20) not null default 'x' comment 'the name', price decimal(10,2) null, primary key(id)) comment 'meta'");
        // The table pattern is the exact name, so one table comes back.
        List<Table> tables = je.getTables(null, null, "ex_meta", new String[]{"TABLE"});
        assertEquals(1, tables.size());
        Table table = tables.get(0);
        assertEquals("meta", table.getRemarks());
        assertEquals("id", table.getPrimaryKeys().get(0).getColumnName());
        List<String> columns = new ArrayList<>();
        for (Column c : table.getColumns())
            columns.add(c.getColumnName() + "," + c.getTypeName() + "," + c.getDataType() + "," + c.getColumnSize() + "," + c.getDecimalDigits()
                    + "," + c.getNullable() + "," + c.getColumnDef() + "," + c.getRemarks());
        // Data types are java.sql.Types codes (BIGINT -5, VARCHAR 12, DECIMAL 3); nullable 0 is
        // columnNoNulls and 1 is columnNullable; the default is null for id, the quoted 'x' for
        // name and the text NULL for price, and price has empty remarks.
        assertEquals(asList("id,BIGINT,-5,19,0,0,null,key", "name,VARCHAR,12,20,0,0,'x',the name", "price,DECIMAL,3,10,2,1,NULL,"), columns);
    }
}
