/*
 * Generates a Lombok detail view class, the entity class name plus DetailVo, in the same model.vo
 * package as the add and query request classes. It declares one private field per column, in
 * column order, with the column's remarks as Javadoc and no validation annotations. Unlike the add
 * request it keeps the key, version and audit fields. Only the logical-delete field is dropped,
 * plus rootId and tag for tree entities.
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
 * see: 模型Vo详情
 */
public class DefaultDetailVoTemplate extends FileTemplate {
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
        return info.getTemplates().entityTemplate().className() + "DetailVo";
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
        Set<String> excludedFieldNames = excludedFieldNames();
        info.getTable().getColumns().forEach(column -> {
            String fieldName = fieldName(column);
            // Matching is on the derived field name, so any column whose field name is not in the
            // set is emitted as a field.
            if (excludedFieldNames.contains(fieldName)) return;

            if (NullHelp.nonBlank(column.getRemarks())) {
                content.add("    /**");
                content.add("     * " + column.getRemarks());
                content.add("     */");
            }

            String type = getType(column);
            // No nullability check here, so a NOT NULL column gives the same plain field as a
            // nullable one.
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
        // Tree entities keep level here, although the add request excludes it.
        Set<String> set = ToSet.asSet(
                fieldNames.delFlag(table)
        );
        // The null check precedes isAssignableFrom, which throws NullPointerException for a null
        // argument.
        if (info.getSuperEntityClass() != null && TreeEntity.class.isAssignableFrom(info.getSuperEntityClass()))
            set.addAll(ToSet.asSet("rootId", "tag"));
        return set;
    }
}
