/*
 * One column of a table's primary key, filled by JdbcExecutor.getTables.
 */
package shz.jdbc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 主键信息
 */
@Getter
@Setter
public class PrimaryKey {
    private String columnName;
}
