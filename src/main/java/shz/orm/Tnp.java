/*
 * Fluent holder of a table's schema and name; setters return this so calls chain, and the schema
 * stays null unless set.
 */
package shz.orm;

/**
 * 表的模式与名称
 */
public final class Tnp {
    public String tableSchema;
    public String tableName;

    public static Tnp of() {
        return new Tnp();
    }

    public Tnp tableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
        return this;
    }

    public Tnp tableName(String tableName) {
        this.tableName = tableName;
        return this;
    }
}
