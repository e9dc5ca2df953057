/*
 * Generates the service interface for one table as Java source. Its package and path mirror the
 * impl template, its declared supertype depends on the super entity class, and content emits
 * abstract add, update, page, list and detail signatures while registering the imports they need.
 */
package shz.jdbc.generate.template;

import java.util.LinkedList;
import java.util.List;

import shz.core.orm.entity.RecordEntity;
import shz.jdbc.generate.FileTemplate;

/**
 * Its name, the entity name plus Service, is the interface DefaultServiceImplTemplate names in its
 * implements clause.
 */
public class DefaultServiceTemplate extends FileTemplate {

    @Override
    protected String path() {
        return "modules/" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + "." + info.getModuleName() + ".service";
    }

    @Override
    public String className() {
        return info.getTemplates().entityTemplate().className() + "Service";
    }

    @Override
    protected String classDescription() {
        // For RecordEntity subclasses the interface extends nothing, pairing with the impl's
        // RecordService superclass. Otherwise it extends IService of the entity, pairing with
        // BaseService.
        if (info.getSuperEntityClass() != null
                && RecordEntity.class.isAssignableFrom(info.getSuperEntityClass())) {
            return "public interface " + className();
        }
        FileTemplate entityTemplate = info.getTemplates().entityTemplate();
        imports.add("import shz.core.orm.IService;");
        imports.add(entityTemplate.getImport());
        return "public interface " + className() + " extends IService<" + entityTemplate.className() + ">";
    }

    @Override
    protected List<String> content() {
        List<String> content = new LinkedList<>();
        FileTemplate entityTemplate = info.getTemplates().entityTemplate();
        FileTemplate addTemplate = info.getTemplates().addVoTemplate();
        FileTemplate updateTemplate = info.getTemplates().updateVoTemplate();
        FileTemplate queryTemplate = info.getTemplates().queryVoTemplate();
        FileTemplate detailTemplate = info.getTemplates().detailVoTemplate();

        // Signatures only. Each trailing newline leaves a blank line between declarations, and the
        // last signature has none, so the body ends without an empty line.
        content.add("    Long add(" + addTemplate.className() + " vo);\n");
        content.add("    void update(" + updateTemplate.className() + " vo);\n");
        content.add("    PageInfo<" + queryTemplate.className() + ".Vo> page(PageVo<" + queryTemplate.className() + ", "
                + queryTemplate.className() + ".Vo> vo);\n");
        content.add("    List<" + queryTemplate.className() + ".Vo> list(" + queryTemplate.className() + " vo);\n");
        content.add("    " + detailTemplate.className() + " detail(Long id);");

        imports.add(entityTemplate.getImport());
        imports.add(addTemplate.getImport());
        imports.add(updateTemplate.getImport());
        imports.add(queryTemplate.getImport());
        imports.add(detailTemplate.getImport());
        imports.add("import shz.core.model.PageInfo;");
        imports.add("import shz.spring.model.PageVo;");
        imports.add("import java.util.List;");

        return content;
    }

}
