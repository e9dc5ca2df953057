/*
 * Runs SQL built by MysqlSqlBuilder against a live database and checks the effects. Before each
 * test createTable builds sb_item from an in-memory Table model, runs the statements the builder
 * joins with the "@SQL_S@" marker, then inserts rows 1..5 with name "n"+i and amount i*10 through
 * a placeholder insert. update and query bind parameters by position and return the update count
 * or the first column of each row as text. The tests cover DDL, DML, conditions, paging, value
 * mapping and template segments.
 */
package shz.jdbc.sql;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import shz.core.model.PageInfo;
import shz.jdbc.DefaultJdbcExecutor;
import shz.jdbc.TestDb;
import shz.jdbc.model.Column;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.jdbc.sql.segment.ConditionSegment;
import shz.jdbc.sql.segment.DefaultSegment;
import shz.jdbc.sql.segment.Segment;
import shz.orm.Tnp;

public class MysqlSqlBuilderTest {
    private final MysqlSqlBuilder b = new MysqlSqlBuilder();
    private final Tnp tnp = Tnp.of().tableName("sb_item");
    private final List<String> cols = asList("id", "name", "amount");

    /**
     * Builds column metadata the way JDBC DatabaseMetaData reports it; nullable takes the
     * columnNoNulls or columnNullable constants.
     */
    static Column column(String name, int type, String typeName, int size, int digits, int nullable, String def, String remarks) {
        Column c = new Column();
        c.setColumnName(name);
        c.setDataType(type);
        c.setTypeName(typeName);
        c.setColumnSize(size);
        c.setDecimalDigits(digits);
        c.setNullable(nullable);
        c.setColumnDef(def);
        c.setRemarks(remarks);
        return c;
    }

    /**
     * The remarks hold apostrophes and name has a default, so createTable's quoting and defaults
     * get exercised.
     */
    static Table table() {
        Table t = new Table();
        t.setTableName("sb_item");
        t.setRemarks("item's");
        t.setColumns(asList(
                column("id", Types.BIGINT, "BIGINT", 20, 0, DatabaseMetaData.columnNoNulls, null, "key's"),
                column("name", Types.VARCHAR, "VARCHAR", 32, 0, DatabaseMetaData.columnNullable, "none", null),
                column("amount", Types.DECIMAL, "DECIMAL", 10, 2, DatabaseMetaData.columnNullable, null, null)));
        PrimaryKey pk = new PrimaryKey();
        pk.setColumnName("id");
        t.setPrimaryKeys(singletonList(pk));
        return t;
    }

    /**
     * Serializable, but no value type: valueMap leaves its bytes as they are.
     */
    static class Other implements Serializable {
    }

    /**
     * Java serialization bytes, fed to valueMap to check how it reads serialized values.
     */
    static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    static int update(String sql, Object... params) throws SQLException {
        try (Connection conn = TestDb.connect(); PreparedStatement pst = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                pst.setObject(i + 1, params[i]);
            return pst.executeUpdate();
        }
    }

    static List<String> query(String sql, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = TestDb.connect(); PreparedStatement pst = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                pst.setObject(i + 1, params[i]);
            try (ResultSet rs = pst.executeQuery()) {
                while (rs.next())
                    rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Before
    public void createTable() throws SQLException {
        // createTable may return several statements joined by the marker, so they are split and
        // run one at a time.
        for (String sql : b.createTable(table()).split("@SQL_S@"))
            TestDb.exec(sql);
        for (int i = 1; i <= 5; i++)
            update(b.insert(tnp, cols, false), i, "n" + i, i * 10);
    }

    @Test
    public void createTableKeepsTypesDefaultsAndKey() throws SQLException {
        // The apostrophe in the comment survives. The default 'none' is kept as a quoted literal,
        // and the nullable amount has a NULL default.
        assertEquals(asList("id,bigint(20),NO,null,key's", "name,varchar(32),YES,'none',", "amount,decimal(10,2),YES,NULL,"),
                TestDb.rows("select column_name, column_type, is_nullable, column_default, column_comment from information_schema.columns"
                        + " where table_schema = database() and table_name = 'sb_item' order by ordinal_position"));
        assertEquals(singletonList("item's"), query("select table_comment from information_schema.tables where table_schema = database() and table_name = 'sb_item'"));
    }

    @Test
    public void createTableKeepsTheFractionsOfADouble() throws SQLException {
        TestDb.exec("drop table if exists sb_rate", "create table sb_rate(rate double)");
        // The double column's metadata is read back from the database and rebuilt, to check that
        // the fraction of 1.25 is not lost.
        Table rate = new DefaultJdbcExecutor(TestDb.URL, TestDb.props()).getTables(null, null, "sb_rate", null).get(0);
        for (String sql : b.createTable(rate).split("@SQL_S@"))
            TestDb.exec(sql);
        TestDb.exec("insert into sb_rate values (1.25)");
        assertEquals(singletonList("1.25"), query("select rate from sb_rate"));
    }

    @Test
    public void insertUpdateDelete() throws SQLException {
        // Inline values must be quoted, hence the name O'Neil.
        assertEquals(1, update(b.insert(tnp, cols, asList(6, "O'Neil", 1.5), false)));
        assertEquals(singletonList("O'Neil"), query(b.select(tnp, singletonList("name")) + b.where(b.eq("id", 6))));
        // With the flag true, inserting the existing id 6 is expected to affect no rows.
        assertEquals(0, update(b.insert(tnp, cols, true), 6, "dup", 0));

        // Placeholders bind in order: name "a", amount 1, then the where id 1.
        update(b.update(tnp, asList("name", "amount"), false) + b.where(b.eq("id")), "a", 1, 1);
        update(b.update(tnp, asList("name", "amount"), asList("b'", 2), false) + b.where(b.eq("id", 2)));
        // update0 takes raw expressions. Amounts become 1+1=2.00 for id 1 and 2+1=3.00 for id 2.
        update(b.update0(tnp, singletonList("amount"), singletonList("amount + 1"), false) + b.where(b.in("id", new LinkedHashSet<>(asList(1, 2)))));
        assertEquals(asList("a,2.00", "b',3.00"), TestDb.rows("select name, amount from sb_item where id < 3 order by id"));

        // id > 3 and id <= 5 deletes ids 4 and 5, leaving 1, 2, 3 and 6: four rows.
        assertEquals(2, update(b.delete(tnp) + b.where(b.gt("id")) + b.and(b.le("id", 5)), 3));
        assertEquals(singletonList("4"), query(b.countSql(tnp)));
    }

    @Test
    public void selectConditions() throws SQLException {
        String select = b.select(tnp, singletonList("id"));
        assertEquals(asList("1", "2", "3", "4", "5"), query(select + b.orderBy(null)));
        assertEquals(singletonList("3"), query(select + b.where(b.eq("name")), "n3"));
        assertEquals(asList("2", "3"), query(select + b.where(b.between("amount")) + b.orderBy(singletonList("id")), 15, 30));
        assertEquals(asList("3", "4"), query(select + b.where(b.between("amount", 30, 40)) + b.orderBy(singletonList("id"))));
        // in with a count of 2 yields two placeholders, bound to 4 and 5 and returned in id desc
        // order.
        assertEquals(asList("5", "4"), query(select + b.where(b.in("id", 2)) + b.orderBy(singletonList("id desc")), 4, 5));
        assertEquals(asList("1", "2"), query(select + b.where(b.lt("id")) + b.and(b.ge("id", 1)), 3));
        // Only n2 contains "2". likeRight with "n" and the raw id < 3 then give ids 1 and 2.
        assertEquals(singletonList("2"), query(select + b.where(b.like("name")), "2"));
        assertEquals(singletonList("2"), query(select + b.where(b.likeLeft("name", "2"))));
        assertEquals(asList("1", "2"), query(select + b.where(b.likeRight("name")) + b.and(b.lt0("id", "3")), "n"));
        // big is 1 for amounts 30, 40 and 50 and 0 for 10 and 20, so only group 1 has more than
        // two rows.
        assertEquals(singletonList("1"), query(b.select(tnp, singletonList("amount > 20 big")) + b.groupBy(singletonList("big"))
                + b.having("count(*) > 2")));
        // The count query wraps the select: the amounts above 20 are 30, 40 and 50, giving 3.
        assertEquals(singletonList("3"), query(b.sqlToCountSql(select + b.where(b.gt("amount", 20)))));
    }

    @Test
    public void pageSqlReturnsTheRowsOfThePage() throws SQLException {
        PageInfo<Object> page = new PageInfo<>();
        page.setPage(2);
        page.setSize(2);
        // Page 2 of size 2 over ids 1..5 returns 3 and 4, so pages count from 1.
        assertEquals(asList("3", "4"), query(b.pageSql(b.select(tnp, singletonList("id")) + b.orderBy(singletonList("id")), page)));
    }

    @Test
    public void copyAndDropTableAndDatabase() throws SQLException {
        Tnp copy = Tnp.of().tableName("sb_item_copy");
        TestDb.exec(b.dropTable(copy), b.copyTableStructure(tnp, copy));
        assertEquals(singletonList("0"), query(b.countSql(copy)));
        // Element 1 of the split is the create statement. Replacing the backtick-quoted name moves
        // that table into sb_db.
        TestDb.exec(b.dropTable(copy), b.createDatabase("sb_db"), b.createTable(table()).split("@SQL_S@")[1]
                .replace("`sb_item`", "`sb_db`.`sb_item`"));
        assertEquals(singletonList("0"), query(b.countSql(Tnp.of().tableSchema("sb_db").tableName("sb_item"))));
        TestDb.exec(b.dropDatabase("sb_db"));
        // Dropping the database must also drop its table, and the copied table must be gone too.
        assertEquals(new ArrayList<>(), query("show databases like 'sb_db'"));
        assertEquals(new ArrayList<>(), query("show tables like 'sb_item_copy'"));
    }

    @Test
    public void valueMapReadsClobAndBlobAsText() throws Exception {
        try (Connection conn = TestDb.connect()) {
            Clob clob = conn.createClob();
            clob.setString(1, "clob text");
            Blob blob = conn.createBlob();
            blob.setBytes(1, "blob text".getBytes(StandardCharsets.UTF_8));
            // Clob and Blob are read as text, the Blob's bytes as UTF-8. Serialized bytes of a
            // list become the list, while serialized bytes of another type come back as the same
            // array.
            assertEquals("clob text", b.valueMap(clob));
            assertEquals("blob text", b.valueMap(blob));
            assertEquals("plain", b.valueMap("plain"));
            assertEquals(asList("kept"), b.valueMap(serialize(new ArrayList<>(asList("kept")))));
            byte[] other = serialize(new Other());
            assertSame(other, b.valueMap(other));
        }
    }

    @Test
    public void segmentsSplitTextAndConditions() {
        // A #{a} placeholder becomes a ConditionSegment named a between the two text segments.
        // Input made of only a placeholder yields a ConditionSegment first.
        List<Segment> segments = b.segments("select * from t where #{a} and x = 1");
        assertEquals(3, segments.size());
        assertEquals("select * from t where ", ((DefaultSegment) segments.get(0)).getSql());
        assertEquals("a", ((ConditionSegment) segments.get(1)).getName());
        assertEquals(" and x = 1", ((DefaultSegment) segments.get(2)).getSql());
        assertTrue(b.segments("#{only}").get(0) instanceof ConditionSegment);
    }
}
