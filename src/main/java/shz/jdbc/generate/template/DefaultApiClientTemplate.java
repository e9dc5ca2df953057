/*
 * Generates the Feign client interface for the module's API, named after the entity class with a
 * Client suffix. Its @FeignClient annotation takes the service value from the module name, the
 * path from the request mapping, and the fallback factory from the fallback template, whose import
 * it also records. Like the fallback template, it returns true from disabled().
 */
package shz.jdbc.generate.template;

import java.util.LinkedList;
import java.util.List;

import shz.jdbc.generate.FileTemplate;

/**
 * see: Api客户端接口
 */
public class DefaultApiClientTemplate extends FileTemplate {
    @Override
    protected String path() {
        return "api/api-" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + ".api." + info.getModuleName();
    }

    @Override
    public String className() {
        return info.getTemplates().entityTemplate().className() + "Client";
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();

        FileTemplate fallbackTemplate = info.getTemplates().apiClientFallbackTemplate();
        // Example: module user, request mapping /menu and entity Menu give @FeignClient(value =
        // "user", path = "/menu", fallbackFactory = MenuClientFallbackFactory.class).
        annotations.add("@FeignClient(value = \"" + info.getModuleName() + "\", path = \"" + info.getRequestMapping() + "\", fallbackFactory = " + fallbackTemplate.className() + ".class)");

        imports.add("import org.springframework.cloud.openfeign.FeignClient;");
        imports.add(fallbackTemplate.getImport());

        return annotations;
    }

    @Override
    protected String classDescription() {
        return "public interface " + className();
    }

    /**
     * see: 禁用，需配合spring cloud使用，因此默认禁用
     */
    @Override
    protected boolean disabled() {
        return true;
    }

}
