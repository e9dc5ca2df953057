/*
 * Generates the entity class mapped to the table. It adds Lombok accessors, a @Table annotation
 * with the table name and the schema when one is set, and a header that extends or implements the
 * configured super entity. content() skips any column whose field name matches a field that
 * AccessibleHelp.fields lists for the super entity. It marks the key, logical-delete and version
 * fields with their ORM annotations. For tree super entities it appends a children list that is
 * not persisted. The other templates here build their class names from this className(), which is
 * the configured entity class name.
 */
package shz.jdbc.generate.template;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.ToSet;
import shz.core.orm.entity.TreeEntity;
import shz.core.type.TypeHelp;
import shz.jdbc.generate.FieldNames;
import shz.jdbc.generate.FileTemplate;
import shz.jdbc.model.Table;

/**
 * see: 模型Entity
 */
public class DefaultEntityTemplate extends FileTemplate {
    @Override
    protected String path() {
        return "api/api-" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + ".api." + info.getModuleName() + ".model.entity";
    }

    @Override
    public String className() {
        return info.getEntityClassName();
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        Class<?> superEntity = info.getSuperEntityClass();
        // callSuper is set only when a class is extended: with no super entity, or with an
        // interface, there is no superclass toString for Lombok to call.
        if (superEntity == null || superEntity.isInterface()) {
            annotations.add("@ToString");
        } else {
            annotations.add("@ToString(callSuper = true)");
        }
        // A blank schema gives the single-value form; otherwise both value and schema are written.
        if (NullHelp.isBlank(info.getTable().getTableSchem())) {
            annotations.add("@Table(\"" + info.getTable().getTableName() + "\")");
        } else {
            annotations.add("@Table(value = \"" + info.getTable().getTableName() + "\", schema = \"" + info.getTable().getTableSchem() + "\")");
        }

        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");
        imports.add("import shz.core.orm.annotation.Table;");

        return annotations;
    }

    @Override
    protected String classDescription() {
        String className = className();
        Class<?> superEntity = info.getSuperEntityClass();
        // Without a super entity the header has no extends or implements clause, and nothing is
        // imported for it.
        if (superEntity == null) return "public class " + className;

        String importName, simpleName;
        // For a nested super entity, the class returned by getEnclosingClass is imported and the
        // type is referenced through it. Example: getName a.b.Outer$Inner becomes Outer$Inner
        // after the last dot, then Outer.Inner after the replace.
        Class<?> enclosingClass = TypeHelp.getEnclosingClass(superEntity);
        if (enclosingClass == null) {
            importName = superEntity.getName();
            simpleName = superEntity.getSimpleName();
        } else {
            importName = enclosingClass.getName();
            String name = superEntity.getName();
            simpleName = name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
        }

        imports.add("import " + importName + ";");
        // The TreeEntity check must come before isInterface. A tree super entity takes the entity
        // itself as type argument, e.g. implements TreeEntity<Menu>, or extends a tree base class.
        if (TreeEntity.class.isAssignableFrom(superEntity)) return "public class " + className + (superEntity.isInterface() ? " implements " : " extends ") + simpleName + "<" + className + ">";
        else if (superEntity.isInterface()) return "public class " + className + " implements " + simpleName;
        else return "public class " + className + " extends " + simpleName;
    }

    @Override
    protected List<String> content() {
        List<String> content = new LinkedList<>();

        Class<?> superEntity = info.getSuperEntityClass();
        List<Field> superFields = AccessibleHelp.fields(superEntity);
        // These super entity field names keep inherited columns from being declared twice.
        // Example: if the super class declares id and createTime, those columns produce no field
        // here.
        Set<String> excludedFieldNames = ToSet.explicitCollect(superFields.stream().map(Field::getName), superFields.size());
        // serialVersionUID is written only when the super entity is Serializable, since only then
        // does the generated class inherit Serializable.
        if (superEntity != null && Serializable.class.isAssignableFrom(superEntity)) {
            content.add("    private static final long serialVersionUID = 1L;");
        }
        info.getTable().getColumns().forEach(column -> {
            String fieldName = fieldName(column);
            if (excludedFieldNames.contains(fieldName)) return;

            if (NullHelp.nonBlank(column.getRemarks())) {
                content.add("    /**");
                content.add("     * " + column.getRemarks());
                content.add("     */");
            }

            String type = getType(column);

            FieldNames fieldNames = info.getFieldNames();
            Table table = info.getTable();
            // The role checks run in order id, delFlag, version, so a field name matching more
            // than one role gets only the first matching annotation.
            if (fieldName.equals(fieldNames.id(table))) {
                // A key field literally named id gets no @Id line. Any other key name, e.g.
                // menuId, is marked explicitly.
                if (!"id".equals(fieldName)) {
                    content.add("    @Id");
                    imports.add("import shz.core.orm.annotation.Id;");
                }
            } else if (fieldName.equals(fieldNames.delFlag(table))) {
                content.add("    @Logic");
                imports.add("import shz.core.orm.annotation.Logic;");
            } else if (fieldName.equals(fieldNames.version(table))) {
                content.add("    @Version");
                imports.add("import shz.core.orm.annotation.Version;");
            }
            content.add("    private " + type + " " + fieldName + ";");
        });

        // The children list is added only for tree super entities that do not already declare a
        // children field. It is marked @Column(exist = false) and @ApiIgnore, and its List import
        // is recorded. The leading newline leaves a blank line before it.
        if (superEntity != null && TreeEntity.class.isAssignableFrom(superEntity) && !excludedFieldNames.contains("children")) {
            content.add("\n    @ApiIgnore");
            content.add("    @Column(exist = false)");
            content.add("    private List<" + className() + "> children;");

            imports.add("import shz.core.net.api.ApiIgnore;");
            imports.add("import shz.core.orm.annotation.Column;");
            imports.add("import java.util.List;");

        }

        return content;
    }

    @Override
    protected boolean override() {
        return true;
    }

    @Override
    protected boolean enabled() {
        return true;
    }
}
