/*
 * Supplies the eleven templates written for a table, each default method creating a new default
 * template object on every call. Implementations can override single methods to swap in custom
 * templates; GlobalInfo.write calls each method once and then replaces this object with one
 * returning those same instances.
 */
package shz.jdbc.generate;

import shz.jdbc.generate.template.DefaultAddVoTemplate;
import shz.jdbc.generate.template.DefaultApiClientFallbackTemplate;
import shz.jdbc.generate.template.DefaultApiClientTemplate;
import shz.jdbc.generate.template.DefaultControllerTemplate;
import shz.jdbc.generate.template.DefaultDetailVoTemplate;
import shz.jdbc.generate.template.DefaultEntityTemplate;
import shz.jdbc.generate.template.DefaultQueryVoTemplate;
import shz.jdbc.generate.template.DefaultRepositoryTemplate;
import shz.jdbc.generate.template.DefaultServiceImplTemplate;
import shz.jdbc.generate.template.DefaultServiceTemplate;
import shz.jdbc.generate.template.DefaultUpdateVoTemplate;

/**
 * 文件模板
 *
 * @see GlobalInfo#getTemplates()
 */
public interface FileTemplates {
    default FileTemplate entityTemplate() {
        return new DefaultEntityTemplate();
    }

    default FileTemplate addVoTemplate() {
        return new DefaultAddVoTemplate();
    }

    default FileTemplate updateVoTemplate() {
        return new DefaultUpdateVoTemplate();
    }

    default FileTemplate queryVoTemplate() {
        return new DefaultQueryVoTemplate();
    }

    default FileTemplate detailVoTemplate() {
        return new DefaultDetailVoTemplate();
    }

    default FileTemplate apiClientTemplate() {
        return new DefaultApiClientTemplate();
    }

    /**
     * Likewise matched by identity in FileTemplate.write to trigger the auto-configuration
     * registration.
     */
    default FileTemplate apiClientFallbackTemplate() {
        return new DefaultApiClientFallbackTemplate();
    }

    default FileTemplate serviceTemplate() {
        return new DefaultServiceTemplate();
    }

    /**
     * Because a new object comes back per call, FileTemplate.write can match this template by
     * identity only after GlobalInfo.write has pinned the instances.
     */
    default FileTemplate serviceImplTemplate() {
        return new DefaultServiceImplTemplate();
    }

    default FileTemplate repositoryTemplate() {
        return new DefaultRepositoryTemplate();
    }

    default FileTemplate controllerTemplate() {
        return new DefaultControllerTemplate();
    }
}
