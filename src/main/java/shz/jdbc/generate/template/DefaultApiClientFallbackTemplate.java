/*
 * Generates a Feign fallback factory for the module's API client. The generated create(Throwable)
 * returns a proxy of the client interface, and every call on that proxy logs the cause and returns
 * a failed Response with a gateway-timeout failure. The client's class name and import come from
 * the API client template, which in turn names this class as its fallbackFactory, so the two form
 * a pair. disabled() always returns true in this class.
 */
package shz.jdbc.generate.template;

import java.util.LinkedList;
import java.util.List;

import shz.jdbc.generate.FileTemplate;

/**
 * see: Api客户端Fallback工厂
 */
public class DefaultApiClientFallbackTemplate extends FileTemplate {
    @Override
    protected String path() {
        return "api/api-" + info.getModuleName();
    }

    @Override
    public String packageName() {
        return info.getBasePackage() + ".api." + info.getModuleName() + ".factory";
    }

    @Override
    public String className() {
        return info.getTemplates().entityTemplate().className() + "ClientFallbackFactory";
    }

    @Override
    protected List<String> annotations() {
        List<String> annotations = new LinkedList<>();
        annotations.add("@Slf4j");
        imports.add("import lombok.extern.slf4j.Slf4j;");
        return annotations;
    }

    @Override
    protected String classDescription() {
        // Records both the FallbackFactory import and the client interface's import, since the
        // generated header refers to both types.
        FileTemplate clientTemplate = info.getTemplates().apiClientTemplate();
        imports.add("import org.springframework.cloud.openfeign.FallbackFactory;");
        imports.add(clientTemplate.getImport());
        return "public class " + className() + " implements FallbackFactory<" + clientTemplate.className() + ">";
    }

    @Override
    protected List<String> content() {
        List<String> content = new LinkedList<>();
        FileTemplate clientTemplate = info.getTemplates().apiClientTemplate();
        content.add("    @Override");
        content.add("    public " + clientTemplate.className() + " create(Throwable cause) {");
        // The generated lambda ignores its parameter p, so every client method gets the same
        // logged failure response whatever method was invoked.
        content.add("        return InterfaceProxy.getProxy(" + clientTemplate.className() + ".class, p -> {");
        content.add("            log.error(cause.getMessage(), cause);");
        content.add("            return Response.fail(ServerFailure.GATEWAY_TIMEOUT);");
        content.add("        });");
        content.add("    }");

        // These imports match the three types the generated body names: InterfaceProxy, Response
        // and ServerFailure.
        imports.add("import shz.core.InterfaceProxy;");
        imports.add("import shz.core.model.Response;");
        imports.add("import shz.core.msg.ServerFailure;");
        return content;
    }

    /**
     * see: 禁用，需配合spring cloud使用，因此默认禁用
     */
    @Override
    protected boolean disabled() {
        return true;
    }
}
