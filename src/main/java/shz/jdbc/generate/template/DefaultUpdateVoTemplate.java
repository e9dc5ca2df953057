/*
 * Generates the update request VO placed in the API module: a Lombok getter/setter/toString class
 * with one private field per table column, minus the excluded names, where only id and version
 * carry validation annotations. Non-blank column remarks become Javadoc, and a validation
 * annotation's import is added only when that annotation is emitted.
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
 * The class name wraps the entity name, e.g. User gives UpdateUserVo.
 */
public class DefaultUpdateVoTemplate extends FileTemplate {

    @Override
    protected String path() {
        // e.g. module user gives api/api-user.
        return "api/api-" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + ".api." + info.getModuleName() + ".model.vo";
    }

    @Override
    public String className() {
        return "Update" + info.getTemplates().entityTemplate().className() + "Vo";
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
        // Computed once before the column loop rather than per column.
        Set<String> excludedFieldNames = excludedFieldNames();
        info.getTable().getColumns().forEach(column -> {
            String fieldName = fieldName(column);
            // Returning from the lambda skips only this column.
            if (excludedFieldNames.contains(fieldName)) return;

            // Blank or null remarks produce no Javadoc block.
            if (NullHelp.nonBlank(column.getRemarks())) {
                content.add("    /**");
                content.add("     * " + column.getRemarks());
                content.add("     */");
            }

            String type = getType(column);
            FieldNames fieldNames = info.getFieldNames();
            Table table = info.getTable();
            // Only id and version are required on update. String fields get @NotBlank and every
            // other type gets @NotNull, with the column remarks, or else the field name, as the
            // message prefix.
            if (fieldName.equals(fieldNames.id(table)) || fieldName.equals(fieldNames.version(table))) {
                // e.g. a Long id column with remark 主键 yields @NotNull(message = "主键不能为空"), the
                // suffix meaning "must not be empty".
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
     * Overridable set of field names left out of the VO: the soft-delete flag and the
     * create/update time and user fields, plus rootId, level and tag when the super entity class
     * is a TreeEntity. The audit and flag names are resolved per table through FieldNames.
     */
    protected Set<String> excludedFieldNames() {
        FieldNames fieldNames = info.getFieldNames();
        Table table = info.getTable();
        Set<String> set = ToSet.asSet(
                fieldNames.delFlag(table), fieldNames.createTime(table), fieldNames.updateTime(table),
                fieldNames.createBy(table), fieldNames.updateBy(table));
        if (info.getSuperEntityClass() != null
                && TreeEntity.class.isAssignableFrom(info.getSuperEntityClass())) {
            set.addAll(ToSet.asSet("rootId", "level", "tag"));
        }
        return set;
    }

}
