/*
 * Generates the Spring service implementation for one table as Java source text, in the module's
 * service.impl package. classDescription picks the superclass from the configured super entity
 * class. content emits add, update, delete, page, list and detail method bodies as indented lines.
 * Each step adds every import its emitted code needs to the inherited imports collection. The
 * entity, VO, service and repository type names are read from the sibling templates held in info,
 * so those templates must agree on class names for the output to compile.
 */
package shz.jdbc.generate.template;

import java.util.LinkedList;
import java.util.List;

import shz.core.orm.entity.RecordEntity;
import shz.core.orm.entity.TreeEntity;
import shz.jdbc.generate.FileTemplate;

/**
 * Produces the class named after the entity plus ServiceImpl, which implements the interface
 * DefaultServiceTemplate generates.
 */
public class DefaultServiceImplTemplate extends FileTemplate {

    @Override
    protected String path() {
        // Output goes under the module directory, e.g. module name user gives modules/user.
        return "modules/" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + "." + info.getModuleName() + ".service.impl";
    }

    @Override
    public String className() {
        // Derived from the entity template, e.g. entity User gives UserServiceImpl, alongside
        // UserService from the service template.
        return info.getTemplates().entityTemplate().className() + "ServiceImpl";
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();
        // The import is registered together with the annotation so the emitted @Service resolves.
        annotations.add("@Service");
        imports.add("import org.springframework.stereotype.Service;");
        return annotations;
    }

    @Override
    protected String classDescription() {
        FileTemplate entityTemplate = info.getTemplates().entityTemplate();
        FileTemplate serviceTemplate = info.getTemplates().serviceTemplate();
        imports.add(entityTemplate.getImport());
        imports.add(serviceTemplate.getImport());
        // If the super entity class is a RecordEntity, the class gets RecordService with only the
        // entity type and no repository import. All others, including a null super entity class,
        // get BaseService parameterized with both the entity and the repository template's class.
        if (info.getSuperEntityClass() != null
                && RecordEntity.class.isAssignableFrom(info.getSuperEntityClass())) {
            imports.add("import shz.core.orm.record.RecordService;");
            return "class " + className() + " extends RecordService<" + entityTemplate.className() + "> implements "
                    + serviceTemplate.className();
        }
        FileTemplate repositoryTemplate = info.getTemplates().repositoryTemplate();
        imports.add("import shz.core.orm.BaseService;");
        imports.add(repositoryTemplate.getImport());
        return "class " + className() + " extends BaseService<" + entityTemplate.className() + ", "
                + repositoryTemplate.className() + "> implements "
                + serviceTemplate.className();
    }

    @Override
    protected List<String> content() {
        List<String> content = new LinkedList<>();
        FileTemplate entityTemplate = info.getTemplates().entityTemplate();
        FileTemplate addTemplate = info.getTemplates().addVoTemplate();
        FileTemplate updateTemplate = info.getTemplates().updateVoTemplate();
        FileTemplate queryTemplate = info.getTemplates().queryVoTemplate();
        FileTemplate detailTemplate = info.getTemplates().detailVoTemplate();

        // Computed once and reused in every emitted @RedisLock annotation, e.g.
        // RedisLockKeys.USER.
        String lockKey = redisLockKey();
        String desc = info.getTableDescription();

        // Tree entities check code uniqueness per parent, so their lock key and uniqueness checks
        // involve parentId as well as code, and persistence goes through insertTree, updateTree
        // and deleteTree. Flat entities lock and check on code alone.
        if (info.getSuperEntityClass() != null
                && TreeEntity.class.isAssignableFrom(info.getSuperEntityClass())) {
            // add
            content.add("    @RedisLock(" + lockKey + ")");
            content.add("    public Long add(@LockKey(\"parentId\") " + addTemplate.className() + " vo) {");
            content.add("        " + entityTemplate.className() + " entity = FieldSetter.copy(vo, new " + entityTemplate.className() + "());");
            // The emitted lambda runs the parent-and-code uniqueness check on the tree node and
            // fails with the client message "<desc> code already exists", where desc is the table
            // description.
            content.add("        service.insertTree(entity, tree -> ClientFailureMsg.requireNon(checkUniqueForInsert(tree, "
                    + entityTemplate.className() + "::getParentId, " + entityTemplate.className() + "::getCode), " +
                    "\"" + desc + "编码已经存在\"), \"" + desc + "\");");
            content.add("        return entity.getId();");
            content.add("    }\n");

            // update
            content.add("    @RedisLock(" + lockKey + ")");
            content.add("    public void update(@LockKey(\"parentId\") " + updateTemplate.className() + " vo) {");
            content.add("        " + entityTemplate.className() + " entity = FieldSetter.copy(vo, new " + entityTemplate.className() + "());");
            content.add("        service.updateTree(entity, tree -> ClientFailureMsg.requireNon(checkUniqueForUpdate(tree, "
                    + entityTemplate.className() + "::getParentId, " + entityTemplate.className() + "::getCode), " +
                    "\"" + desc + "编码已经存在\"), \"" + desc + "\");");
            content.add("    }\n");

            // delete
            content.add("    @Override");
            content.add("    public void delete(Collection<?> ids) {");
            // The generated delete turns the ids into a set, loads the matching rows, returns
            // quietly when none exist, and continues only with the ids actually found.
            content.add("        Set<?> idSet = ToSet.asSet(ids);");
            content.add("        checkId(idSet);\n");
            content.add("        List<" + entityTemplate.className() + "> entities = selectByIds(idSet);");
            content.add("        if (entities.isEmpty()) return;");
            content.add("        Set<Long> realIds = ToSet.explicitCollect(entities.stream().map(" + entityTemplate.className() + "::getId), entities.size());\n");
            // Before deleteTree, the generated code runs checkBoundData on the parentId column for
            // the found ids, with a message template whose %s takes ids and whose text says those
            // rows still have child rows.
            content.add("        checkBoundData(" + entityTemplate.className() + ".class, \"parentId\", realIds, \"" + desc + "id%s存在子" + desc + "\");");
            content.add("        service.deleteTree(entities);");
            content.add("    }\n");

        } else {
            // add
            content.add("    @RedisLock(" + lockKey + ")");
            content.add("    public Long add(@LockKey(\"code\") " + addTemplate.className() + " vo) {");
            content.add("        " + entityTemplate.className() + " entity = FieldSetter.copy(vo, new " + entityTemplate.className() + "());");
            content.add("        ClientFailureMsg.requireNon(checkUniqueForInsert(entity, " + entityTemplate.className() + "::getCode), \"编码已经存在\");");
            content.add("        insert(entity);");
            content.add("        return entity.getId();");
            content.add("    }\n");

            // update
            content.add("    @RedisLock(" + lockKey + ")");
            content.add("    public void update(@LockKey(\"code\") " + updateTemplate.className() + " vo) {");
            // Flat updates first load the existing row, so a missing id fails with "<desc> does
            // not exist" before any uniqueness check; the tree branch emits no such lookup.
            content.add("        " + entityTemplate.className() + " oldEntity = selectById(vo.getId());");
            content.add("        ClientFailureMsg.requireNonNull(oldEntity, \"" + desc + "不存在\");\n");
            content.add("        " + entityTemplate.className() + " entity = FieldSetter.copy(vo, new " + entityTemplate.className() + "());");
            content.add("        ClientFailureMsg.requireNon(checkUniqueForUpdate(entity, " + entityTemplate.className() + "::getCode), \"编码已经存在\");");
            content.add("        updateById(entity);");
            content.add("    }\n");

            // delete
            content.add("    @Override");
            content.add("    public void delete(Collection<?> ids) {");
            content.add("        Set<?> idSet = ToSet.asSet(ids);");
            content.add("        checkId(idSet);\n");
            content.add("        List<" + entityTemplate.className() + "> entities = selectByIds(idSet);");
            content.add("        if (entities.isEmpty()) return;");
            content.add("        Set<Long> realIds = ToSet.explicitCollect(entities.stream().map(" + entityTemplate.className() + "::getId), entities.size());\n");
            // Only ids of rows that were found reach the inherited delete.
            content.add("        super.delete(realIds);");
            content.add("    }\n");
        }

        // page
        content.add("    @Override");
        // Shared by both branches: page and list copy each entity into the query template's nested
        // Vo type, and detail copies into the detail VO after failing on a missing row.
        content.add("    public PageInfo<" + queryTemplate.className() + ".Vo> page(PageVo<" + queryTemplate.className() + ", "
                + queryTemplate.className() + ".Vo> vo) {");
        content.add("        PageInfo<" + entityTemplate.className() + "> page = selectPage(vo.simple(), vo.getData());");
        content.add("        return page.map(entity -> FieldSetter.copy(entity, new " + queryTemplate.className() + ".Vo()));");
        content.add("    }\n");

        // list
        content.add("    @Override");
        content.add("    public List<" + queryTemplate.className() + ".Vo> list(" + queryTemplate.className() + " vo) {");
        content.add("        List<" + entityTemplate.className() + "> entities = selectList(vo);");
        content.add("        return ToList.explicitCollect(entities.stream().map(entity -> FieldSetter.copy(entity, new "
                + queryTemplate.className() + ".Vo())), entities.size());");
        content.add("    }\n");

        // detail
        content.add("    @Override");
        content.add("    public " + detailTemplate.className() + " detail(Long id) {");
        content.add("        " + entityTemplate.className() + " entity = selectById(id);");
        content.add("        ClientFailureMsg.requireNonNull(entity, \"" + desc + "不存在\");");
        content.add("        return FieldSetter.copy(entity, new " + detailTemplate.className() + "());");
        content.add("    }");

        // Imports are registered after the body is built and cover the types the emitted methods
        // reference, including the lock key holder class whose simple name redisLockKey uses.
        imports.add(entityTemplate.getImport());
        imports.add(addTemplate.getImport());
        imports.add(updateTemplate.getImport());
        imports.add(queryTemplate.getImport());
        imports.add(detailTemplate.getImport());
        imports.add("import " + info.getRedisLockKeysClassName() + ";");
        imports.add("import java.util.Collection;");
        imports.add("import java.util.List;");
        imports.add("import java.util.Set;");
        imports.add("import shz.redis.RedisLock;");
        imports.add("import shz.core.lock.LockKey;");
        imports.add("import shz.core.msg.ClientFailureMsg;");
        imports.add("import shz.core.FieldSetter;");
        imports.add("import shz.core.ToList;");
        imports.add("import shz.core.ToSet;");
        imports.add("import shz.core.model.PageInfo;");
        imports.add("import shz.spring.model.PageVo;");

        return content;
    }

    private String redisLockKey() {
        // Keeps only the simple class name because the full class is imported separately:
        // com.app.RedisLockKeys with table tag USER gives RedisLockKeys.USER, and a name with no
        // dot is used whole.
        int idx = info.getRedisLockKeysClassName().lastIndexOf('.');
        if (idx == -1) return info.getRedisLockKeysClassName() + "." + info.getTableTag();
        return info.getRedisLockKeysClassName().substring(idx + 1) + "." + info.getTableTag();
    }
}
