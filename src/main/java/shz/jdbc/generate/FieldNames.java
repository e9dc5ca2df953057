package shz.jdbc.generate;

import shz.jdbc.model.Table;

/**
 * @see GlobalInfo#getFieldNames()
 */
public interface FieldNames {
    /**
     * 主键字段名称
     *
     * @param table 表对象
     * @return 字段名
     */
    default String id(Table table) {
        // Every default here ignores the table argument and returns a fixed name; override a
        // method to vary a name per table.
        return "id";
    }

    /**
     * 逻辑删除标识字段名称
     *
     * @param table 表对象
     * @return 字段名
     */
    default String delFlag(Table table) {
        return "delFlag";
    }

    /**
     * 数据版本字段名称
     *
     * @param table 表对象
     * @return 字段名
     */
    default String version(Table table) {
        // The version field defaults to "dataVersion", not "version", despite the method name.
        return "dataVersion";
    }

    /**
     * 创建时间字段名称
     *
     * @param table 表对象
     * @return 字段名
     */
    default String createTime(Table table) {
        return "createTime";
    }

    /**
     * 更新时间字段名称
     *
     * @param table 表对象
     * @return 字段名
     */
    default String updateTime(Table table) {
        return "updateTime";
    }

    /**
     * 创建者字段名称
     *
     * @param table 表对象
     * @return 字段名
     */
    default String createBy(Table table) {
        return "createBy";
    }

    /**
     * 更新者字段名称
     *
     * @param table 表对象
     * @return 字段名
     */
    default String updateBy(Table table) {
        return "updateBy";
    }
}
