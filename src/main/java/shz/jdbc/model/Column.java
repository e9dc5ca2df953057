package shz.jdbc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 列信息, as DatabaseMetaData reports it
 */
@Getter
@Setter
public class Column {
    private String columnName;
    /**
     * java.sql.Types
     */
    private int dataType;
    private String typeName;
    private int columnSize;
    private int decimalDigits;
    /**
     * DatabaseMetaData.columnNoNulls, columnNullable or columnNullableUnknown
     */
    private int nullable;
    private String columnDef;
    private String remarks;
}
