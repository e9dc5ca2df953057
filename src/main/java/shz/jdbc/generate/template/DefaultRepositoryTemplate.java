/*
 * Generates a repository interface under the module's own path (modules/ plus the module name)
 * rather than the api path. It is named after the entity class with a Repository suffix and
 * annotated @Repository. Only the header and annotation are defined here; no body lines are added.
 */
package shz.jdbc.generate.template;

import java.util.LinkedList;
import java.util.List;

import shz.core.orm.entity.RecordEntity;
import shz.jdbc.generate.FileTemplate;

/**
 * see: 模型Repository
 */
public class DefaultRepositoryTemplate extends FileTemplate {
    @Override
    protected String path() {
        return "modules/" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + "." + info.getModuleName() + ".repository";
    }

    @Override
    public String className() {
        return info.getTemplates().entityTemplate().className() + "Repository";
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Repository");
        imports.add("import shz.core.orm.annotation.Repository;");
        return annotations;
    }

    @Override
    protected String classDescription() {
        return "public interface " + className();
    }

    @Override
    protected boolean disabled() {
        // The template is disabled when the inherited check says so, or when the super entity is
        // RecordEntity or a subtype. The null check comes before isAssignableFrom, which would
        // throw on null.
        if (super.disabled()) return true;
        Class<?> superEntityClass = info.getSuperEntityClass();
        return superEntityClass != null && RecordEntity.class.isAssignableFrom(superEntityClass);
    }
}
