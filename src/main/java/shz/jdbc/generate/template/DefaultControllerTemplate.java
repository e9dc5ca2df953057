/*
 * Produces the text of a Spring REST controller for one table: its package and class name come
 * from the module and the entity template, and its body delegates add, update, page, list, detail
 * and delete to the service template's class. annotations() and content() add each import they
 * need to the inherited imports while writing the lines that use it, so calling them fills the
 * import list as a side effect. Ids are typed Long in add's result, detail and delete, and only
 * add and update validate their body with @Valid.
 */
package shz.jdbc.generate.template;

import java.util.LinkedList;
import java.util.List;

import shz.jdbc.generate.FileTemplate;

/**
 * see: 控制器Controller, one endpoint for each method of the service, and delete
 */
public class DefaultControllerTemplate extends FileTemplate {
    @Override
    protected String path() {
        // Sources go under modules/ followed by the module name.
        return "modules/" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + "." + info.getModuleName() + ".controller";
    }

    @Override
    public String className() {
        // Named after the entity template's class, so GenItem gives GenItemController.
        return info.getTemplates().entityTemplate().className() + "Controller";
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();
        annotations.add("@RestController");
        // The mapping comes from GlobalInfo, /genItem for table gen_item, so the endpoints become
        // /genItem/add and so on.
        annotations.add("@RequestMapping(\"" + info.getRequestMapping() + "\")");
        imports.add("import org.springframework.web.bind.annotation.RestController;");
        imports.add("import org.springframework.web.bind.annotation.RequestMapping;");
        return annotations;
    }

    @Override
    protected List<String> content() {
        List<String> content = new LinkedList<>();
        FileTemplate serviceTemplate = info.getTemplates().serviceTemplate();
        FileTemplate addTemplate = info.getTemplates().addVoTemplate();
        FileTemplate updateTemplate = info.getTemplates().updateVoTemplate();
        FileTemplate queryTemplate = info.getTemplates().queryVoTemplate();
        FileTemplate detailTemplate = info.getTemplates().detailVoTemplate();
        String query = queryTemplate.className();

        content.add("    @Autowired");
        // A trailing \n in the text leaves a blank line between generated members.
        content.add("    private " + serviceTemplate.className() + " service;\n");

        content.add("    @PostMapping(\"add\")");
        content.add("    public Long add(@Valid @RequestBody " + addTemplate.className() + " vo) {");
        content.add("        return service.add(vo);");
        content.add("    }\n");

        content.add("    @PutMapping(\"update\")");
        content.add("    public void update(@Valid @RequestBody " + updateTemplate.className() + " vo) {");
        content.add("        service.update(vo);");
        content.add("    }\n");

        content.add("    @PostMapping(\"page\")");
        // page takes a PageVo typed with the query class and its nested Vo, and returns a PageInfo
        // of that Vo.
        content.add("    public PageInfo<" + query + ".Vo> page(@RequestBody PageVo<" + query + ", " + query + ".Vo> vo) {");
        content.add("        return service.page(vo);");
        content.add("    }\n");

        content.add("    @PostMapping(\"list\")");
        content.add("    public List<" + query + ".Vo> list(@RequestBody " + query + " vo) {");
        content.add("        return service.list(vo);");
        content.add("    }\n");

        content.add("    @GetMapping(\"detail\")");
        // detail reads the id from a request parameter, not from the body.
        content.add("    public " + detailTemplate.className() + " detail(@RequestParam Long id) {");
        content.add("        return service.detail(id);");
        content.add("    }\n");

        content.add("    @DeleteMapping(\"delete\")");
        content.add("    public void delete(@RequestBody List<Long> ids) {");
        content.add("        service.delete(ids);");
        content.add("    }");

        // Each referenced generated class is imported through its template's getImport.
        imports.add(serviceTemplate.getImport());
        imports.add(addTemplate.getImport());
        imports.add(updateTemplate.getImport());
        imports.add(queryTemplate.getImport());
        imports.add(detailTemplate.getImport());
        // The @Valid import comes from the configured Imports.
        imports.add(info.getImports().validImport());
        imports.add("import org.springframework.beans.factory.annotation.Autowired;");
        imports.add("import org.springframework.web.bind.annotation.DeleteMapping;");
        imports.add("import org.springframework.web.bind.annotation.GetMapping;");
        imports.add("import org.springframework.web.bind.annotation.PostMapping;");
        imports.add("import org.springframework.web.bind.annotation.PutMapping;");
        imports.add("import org.springframework.web.bind.annotation.RequestBody;");
        imports.add("import org.springframework.web.bind.annotation.RequestParam;");
        imports.add("import shz.core.model.PageInfo;");
        imports.add("import shz.spring.model.PageVo;");
        imports.add("import java.util.List;");
        return content;
    }
}
