/*
 * Generates a Lombok query request class, named Query plus the entity name plus Vo, with a nested
 * static Vo class for the results. The outer class gets one @Where-annotated field per column not
 * in reqExcludedFieldNames. The nested Vo gets one plain field per column not in
 * resExcludedFieldNames. Both loops walk the same column list, so shared fields appear in the same
 * order, each with the column's remarks as Javadoc.
 */
package shz.jdbc.generate.template;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import shz.core.NullHelp;
import shz.core.ToSet;
import shz.core.orm.entity.TreeEntity;
import shz.jdbc.generate.FieldNames;
import shz.jdbc.generate.FileTemplate;
import shz.jdbc.model.Table;

/**
 * see: 模型Vo查询请求
 */
public class DefaultQueryVoTemplate extends FileTemplate {
    @Override
    protected String path() {
        return "api/api-" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + ".api." + info.getModuleName() + ".model.vo";
    }

    @Override
    public String className() {
        return "Query" + info.getTemplates().entityTemplate().className() + "Vo";
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");

        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");

        return annotations;
    }

    @Override
    protected String classDescription() {
        return "public class " + className();
    }

    @Override
    protected List<String> content() {
        List<String> content = new LinkedList<>();
        Set<String> reqExcludedFieldNames = reqExcludedFieldNames();
        info.getTable().getColumns().forEach(column -> {
            String fieldName = fieldName(column);
            // Filtering uses the derived field name, so names put in the request set must match
            // what fieldName returns.
            if (reqExcludedFieldNames.contains(fieldName)) return;

            if (NullHelp.nonBlank(column.getRemarks())) {
                content.add("    /**");
                content.add("     * " + column.getRemarks());
                content.add("     */");
            }

            String type = getType(column);
            // Every kept request field gets the same bare @Where. The Where import is recorded
            // again for each such column.
            content.add("    @Where");
            imports.add("import shz.core.orm.annotation.Where;");
            content.add("    private " + type + " " + fieldName + ";");
        });

        // The nested class relies on the Lombok imports that annotations() records. The leading
        // newline puts a blank line between the request fields and the nested class.
        content.add("\n    @Getter");
        content.add("    @Setter");
        content.add("    @ToString");
        content.add("    public static class Vo {");
        Set<String> resExcludedFieldNames = resExcludedFieldNames();
        info.getTable().getColumns().forEach(column -> {
            String fieldName = fieldName(column);
            if (resExcludedFieldNames.contains(fieldName)) return;

            if (NullHelp.nonBlank(column.getRemarks())) {
                // Nested members are indented eight spaces instead of four so they sit inside Vo.
                content.add("        /**");
                content.add("         * " + column.getRemarks());
                content.add("         */");
            }

            String type = getType(column);
            content.add("        private " + type + " " + fieldName + ";");
        });
        // Only the nested Vo is closed here; the result ends with the nested class's closing
        // brace.
        content.add("    }");

        return content;
    }

    /**
     * see: 请求排除字段列表，子类可根据不同策略进行调整
     */
    protected Set<String> reqExcludedFieldNames() {
        // Unlike the add request, the query request keeps the audit fields and, for tree entities,
        // level, so each of them gets a @Where field.
        FieldNames fieldNames = info.getFieldNames();
        Table table = info.getTable();
        Set<String> set = ToSet.asSet(
                fieldNames.id(table),
                fieldNames.delFlag(table),
                fieldNames.version(table)
        );
        if (info.getSuperEntityClass() != null && TreeEntity.class.isAssignableFrom(info.getSuperEntityClass()))
            set.addAll(ToSet.asSet("rootId", "tag"));
        return set;
    }

    /**
     * see: 响应排除字段列表，子类可根据不同策略进行调整
     */
    protected Set<String> resExcludedFieldNames() {
        // The response keeps the key and version and drops only the logical-delete field, plus
        // rootId and tag for tree entities.
        FieldNames fieldNames = info.getFieldNames();
        Table table = info.getTable();
        Set<String> set = ToSet.asSet(
                fieldNames.delFlag(table)
        );
        if (info.getSuperEntityClass() != null && TreeEntity.class.isAssignableFrom(info.getSuperEntityClass()))
            set.addAll(ToSet.asSet("rootId", "tag"));
        return set;
    }

}
