/*
 * Generates the source text of a Lombok request class for adding a row. It declares one private
 * field per table column but leaves out the key, logical-delete, version and audit fields, and for
 * tree entities also rootId, level and tag. The class name wraps the entity template's class name,
 * and the class goes under the module's api path in a model.vo package. content() walks the
 * columns, copies each column's remarks into a Javadoc block, and adds a validation annotation
 * when the column is not declared nullable and has no default. Each annotation it emits also
 * records its import in the inherited imports.
 */
package shz.jdbc.generate.template;

import java.sql.DatabaseMetaData;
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
 * see: 模型Vo添加请求
 */
public class DefaultAddVoTemplate extends FileTemplate {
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
        // Example: with an entity class named Menu this yields AddMenuVo.
        return "Add" + info.getTemplates().entityTemplate().className() + "Vo";
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");

        // The Lombok imports are recorded as a side effect of building the annotation list, so
        // they are only present once this method has run.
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
        Set<String> excludedFieldNames = excludedFieldNames();
        // Columns are visited in the order getColumns returns them, which sets the field order of
        // the generated class.
        info.getTable().getColumns().forEach(column -> {
            String fieldName = fieldName(column);
            // Exclusion compares the derived Java field name, not the column name, so names put in
            // excludedFieldNames must have the same form fieldName produces.
            if (excludedFieldNames.contains(fieldName)) return;

            if (NullHelp.nonBlank(column.getRemarks())) {
                content.add("    /**");
                content.add("     * " + column.getRemarks());
                content.add("     */");
            }

            String type = getType(column);
            // The != check also catches columnNullableUnknown, not just columnNoNulls. Example: a
            // NOT NULL column with DEFAULT 0 has a non-null column default, so it gets no
            // constraint.
            if (column.getNullable() != DatabaseMetaData.columnNullable && column.getColumnDef() == null) {
                // String fields get @NotBlank, so empty or whitespace-only text is rejected too.
                // Every other type gets @NotNull. The message names the remarks, or else the field.
                String label = NullHelp.nonBlank(column.getRemarks()) ? column.getRemarks() : fieldName;
                if ("String".equals(type)) {
                    content.add("    @NotBlank(message = \"" + label + "不能为空\")");
                    imports.add(info.getImports().notBlankImport());
                } else {
                    content.add("    @NotNull(message = \"" + label + "不能为空\")");
                    imports.add(info.getImports().notNullImport());
                }
            }
            content.add("    private " + type + " " + fieldName + ";");
        });

        return content;
    }

    /**
     * see: 排除字段列表，子类可根据不同策略进行调整
     */
    protected Set<String> excludedFieldNames() {
        FieldNames fieldNames = info.getFieldNames();
        Table table = info.getTable();
        // A fresh set is built on each call, and content() calls this once per render, so a
        // subclass can add or drop names freely.
        Set<String> set = ToSet.asSet(
                fieldNames.id(table),
                fieldNames.delFlag(table),
                fieldNames.version(table),
                fieldNames.createTime(table),
                fieldNames.updateTime(table),
                fieldNames.createBy(table),
                fieldNames.updateBy(table)
        );
        // The null check must come first, because Class.isAssignableFrom throws
        // NullPointerException for a null argument.
        if (info.getSuperEntityClass() != null && TreeEntity.class.isAssignableFrom(info.getSuperEntityClass()))
            set.addAll(ToSet.asSet("rootId", "level", "tag"));
        return set;
    }
}
