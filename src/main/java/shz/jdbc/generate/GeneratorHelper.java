/*
 * Maps a JDBC column to a Java field name, a simple Java type name and, where needed, the import
 * line for that type; FileTemplate reaches it through info.helper. The class is abstract without
 * abstract methods, so a subclass is needed to use it or to replace any of the mappings.
 */
package shz.jdbc.generate;

import java.sql.Types;

import shz.core.Help;
import shz.jdbc.model.Column;

/**
 * 生成器-辅助对象
 */
public abstract class GeneratorHelper {
    protected String fieldName(Column column) {
        // The column name is lowercased before conversion, so upper and lower case database names
        // map to the same field name.
        return Help.underlineToHump(column.getColumnName().toLowerCase(), false);
    }

    protected String getType(Column column) {
        switch (column.getDataType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "Boolean";
            case Types.TINYINT:
                return "Byte";
            case Types.NUMERIC:
            // Worked cases: DECIMAL(10,2) has decimal digits so gives BigDecimal; NUMERIC(19,0)
            // reaches the 19 limit and also gives BigDecimal; NUMERIC(8,0) gives Integer;
            // NUMERIC(1,0) gives Boolean.
            case Types.DECIMAL:
                // 含小数位或超过最大精度上限 定义类型: BigDecimal
                if (column.getDecimalDigits() > 0 || column.getColumnSize() >= 19)
                    return "BigDecimal";

                // 根据最大数值指定大小
                if (column.getColumnSize() >= 10) {
                    // 10 or more less than 19 -> Long
                    return "Long";
                } else if (column.getColumnSize() >= 5) {
                    // 5 or more less than 10 -> Integer
                    return "Integer";
                } else if (column.getColumnSize() >= 3) {
                    // 3 or more less than 5 -> Short
                    return "Short";
                } else if (column.getColumnSize() >= 2) {
                    // 2 or more less than 3 -> Byte
                    return "Byte";
                } else {
                    // less than 2 -> Boolean
                    return "Boolean";
                }

            case Types.SMALLINT:
                return "Short";
            case Types.INTEGER:
                return "Integer";

            case Types.BIGINT:
                return "Long";
            case Types.FLOAT:
                return "Float";
            case Types.DOUBLE:
                return "Double";

            case Types.DATE:
                return "LocalDate";
            case Types.TIME:
                return "LocalTime";

            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME_WITH_TIMEZONE:
                return "LocalDateTime";
            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.SQLXML:
                return "String";
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            // Character types and every JDBC type not listed above fall back to String.
            default:
                return "String";
        }
    }

    protected String getImport(String type) {
        // Only the four types outside java.lang need an import; for any other name null is
        // returned and FileTemplate.getType adds nothing.
        switch (type) {
            case "BigDecimal":
                return "import java.math.BigDecimal;";
            case "LocalDate":
                return "import java.time.LocalDate;";
            case "LocalTime":
                return "import java.time.LocalTime;";
            case "LocalDateTime":
                return "import java.time.LocalDateTime;";
            default:
                return null;
        }
    }
}
