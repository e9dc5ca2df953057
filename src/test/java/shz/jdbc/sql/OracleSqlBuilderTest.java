/*
 * Checks by exact string comparison that OracleSqlBuilder renders Oracle-style SQL. It covers
 * insert, update, delete and select text, where clauses and paging, DDL, alias-to-column segment
 * parsing and byte-value mapping. The builder b and the name holder tnp are shared fields. The
 * table fixtures, column factory and serializer come from MysqlSqlBuilderTest, so changes there
 * alter the expected DDL here.
 */
package shz.jdbc.sql;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

import shz.core.model.PageInfo;
import shz.jdbc.model.PrimaryKey;
import shz.jdbc.model.Table;
import shz.jdbc.sql.segment.ConditionSegment;
import shz.jdbc.sql.segment.DefaultSegment;
import shz.jdbc.sql.segment.Segment;
import shz.orm.Tnp;

public class OracleSqlBuilderTest {
    private final OracleSqlBuilder b = new OracleSqlBuilder();
    /**
     * Schema S plus table T, so most expected names come out as "S"."T".
     */
    private final Tnp tnp = Tnp.of().tableSchema("S").tableName("T");

    @Test
    public void crudText() {
        assertEquals("insert into \"S\".\"T\"(\"ID\",\"NAME\")values(?,?)", b.insert(tnp, asList("ID", "NAME"), true));
        // Inline literals double single quotes and wrap LocalDateTime in to_date with an explicit
        // format mask.
        assertEquals("insert into \"S\".\"T\"(\"ID\",\"NAME\",\"AT\")values(1,'O''Neil',to_date('2024-01-02 03:04:05','YYYY-MM-DD HH24:MI:SS'))",
                b.insert(tnp, asList("ID", "NAME", "AT"), asList(1, "O'Neil", LocalDateTime.of(2024, 1, 2, 3, 4, 5)), false));
        assertEquals("update \"S\".\"T\" set \"A\" = ?,\"B\" = ?", b.update(tnp, asList("A", "B"), false));
        assertEquals("update \"S\".\"T\" set \"A\" = 'x',\"B\" = 2", b.update(tnp, asList("A", "B"), asList("x", 2), false));
        // update0 copies the value expressions into the SET clause verbatim rather than quoting or
        // binding them.
        assertEquals("update \"S\".\"T\" set \"A\" = \"A\" + 1", b.update0(tnp, singletonList("A"), singletonList("\"A\" + 1"), false));
        assertEquals("delete from \"S\".\"T\"", b.delete(tnp));
        // Without a schema only the table name is quoted, and a null column list becomes *.
        assertEquals("select * from \"T\"", b.select(Tnp.of().tableName("T"), null));
        // In "t.A X" the qualifier t stays bare while the column and its alias are each quoted.
        assertEquals("select t.\"A\" \"X\" from \"S\".\"T\"", b.select(tnp, singletonList("t.A X")));
    }

    @Test
    public void conditionText() {
        // Conditions given no value render a ? placeholder, and those given a value inline it. in
        // with the count 2 yields (?,?). A LinkedHashSet keeps the inlined 'a','b' order fixed.
        String where = b.where(b.eq("A")) + b.and(b.gt("B", 1)) + b.and(b.le("C")) + b.and(b.like("D"))
                + b.and(b.likeLeft("E", "e")) + b.and(b.likeRight("F")) + b.and(b.between("G", 1, 2))
                + b.and(b.in("H", 2)) + b.and(b.in("I", new LinkedHashSet<>(asList("a", "b"))));
        assertEquals(" where \"A\" = ? and \"B\" > 1 and \"C\" <= ? and \"D\" like concat(concat('%',?),'%')"
                + " and \"E\" like concat('%','e') and \"F\" like concat(?,'%') and \"G\" between 1 and 2"
                + " and \"H\" in (?,?) and \"I\" in ('a','b')", where);
        assertEquals(" group by \"A\" having count(*) > 1", b.groupBy(singletonList("A")) + b.having("count(*) > 1"));
        // An entry without a direction gets asc appended.
        assertEquals(" order by \"A\" asc,t.\"B\" desc", b.orderBy(asList("A", "t.B desc")));
        assertEquals("select count(*) from \"S\".\"T\"", b.countSql(tnp));
        assertEquals("DROP TABLE \"S\".\"T\"", b.dropTable(tnp));
        assertNull(b.createDatabase("D"));
    }

    @Test
    public void pageSqlWindowsTheRowsOfThePage() {
        PageInfo<Object> page = new PageInfo<>();
        page.setPage(2);
        page.setSize(2);
        // With page 2 and size 2 the upper bound is 2*2=4 and the lower bound is (2-1)*2=2, so
        // rows 3 and 4 are returned.
        assertEquals("select * from ( select row_.*, rownum rownum_ from ( select 1 from dual ) row_ where rownum <= 4 ) where rownum_ > 2",
                b.pageSql("select 1 from dual", page));
    }

    @Test
    public void createTableText() {
        Table table = MysqlSqlBuilderTest.table();
        // Copied into an ArrayList so the following add calls work on a growable list.
        table.setColumns(new ArrayList<>(table.getColumns()));
        table.getColumns().add(MysqlSqlBuilderTest.column("code", Types.NVARCHAR, "NVARCHAR2", 8, 0, DatabaseMetaData.columnNoNulls, null, null));
        table.getColumns().add(MysqlSqlBuilderTest.column("hash", Types.VARBINARY, "RAW", 16, 0, DatabaseMetaData.columnNullable, null, null));
        PrimaryKey code = new PrimaryKey();
        code.setColumnName("code");
        table.setPrimaryKeys(asList(table.getPrimaryKeys().get(0), code));
        // createTable joins its statements with @SQL_S@. Splitting yields the CREATE, the
        // comments, one NOT NULL check per non-null column and then the composite key.
        assertEquals(asList("CREATE TABLE \"sb_item\" (\"id\" BIGINT(20) NOT NULL,\"name\" VARCHAR(32  BYTE),\"amount\" DECIMAL(10,2),"
                        + "\"code\" NVARCHAR2(8) NOT NULL,\"hash\" RAW(16))",
                "COMMENT ON COLUMN \"sb_item\".\"id\" IS 'key''s'", "COMMENT ON TABLE \"sb_item\" IS 'item''s'",
                "ALTER TABLE \"sb_item\" ADD CHECK (\"id\" IS NOT NULL)", "ALTER TABLE \"sb_item\" ADD CHECK (\"code\" IS NOT NULL)",
                "ALTER TABLE \"sb_item\" ADD PRIMARY KEY (\"id\",\"code\")"), asList(b.createTable(table).split("@SQL_S@")));
    }

    @Test
    public void segmentsTurnAliasesIntoColumnNames() {
        // The camelCase alias userName becomes USER_NAME, and #{cond} splits off as a
        // ConditionSegment named cond.
        List<Segment> segments = b.segments("select a userName, b from t where #{cond}");
        assertEquals("select a USER_NAME, b from t where ", ((DefaultSegment) segments.get(0)).getSql());
        assertEquals("cond", ((ConditionSegment) segments.get(1)).getName());
        assertEquals("select x ORDER_ID from t", ((DefaultSegment) b.segments("select x orderId from t").get(0)).getSql());
        // The reverse mapping turns snake_case back into camelCase.
        assertEquals("userName", b.aliasToField("user_name"));
    }

    @Test
    public void valueMapLeavesOtherClassesAsBytes() throws Exception {
        byte[] other = MysqlSqlBuilderTest.serialize(new MysqlSqlBuilderTest.Other());
        // Bytes of an unrecognized serialized class come back as the very same array instance.
        assertSame(other, b.valueMap(other));
    }
}
