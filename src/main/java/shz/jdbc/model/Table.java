/*
 * Filled by JdbcExecutor.getTables, which starts columns and primaryKeys as empty lists and adds
 * to them in result order.
 */
package shz.jdbc.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 表信息, as DatabaseMetaData reports it
 */
@Getter
@Setter
public class Table {
    private String tableSchem;
    private String tableName;
    private String remarks;
    private List<Column> columns;
    private List<PrimaryKey> primaryKeys;
}
