/*
 * Holds the settings for generating one table's files and runs the generation. Its fields are
 * package-private with no setters here, so code in this package fills them before write() is
 * called. write() binds every template to this object, pins the template instances, then writes
 * them one by one, each template reading folder, helper, table tag and other values back from
 * here.
 */
package shz.jdbc.generate;

import shz.jdbc.model.Table;

/**
 * 全局信息
 */
public final class GlobalInfo {
    /**
     * Root output folder; each template's path() is resolved below it.
     */
    String folder;
    String basePackage;
    /**
     * Maps columns to field names and types for every template.
     */
    GeneratorHelper helper;
    Table table;
    /**
     * Turns off writing for every template unless that template's enabled() returns true.
     */
    boolean disabled;
    String moduleName;
    String entityClassName;
    Class<?> superEntityClass;
    String requestMapping;
    String tableDescription;
    /**
     * Used in FileTemplate.write both as the constant name and inside its LOCK: value.
     */
    String tableTag;
    /**
     * Dotted class name of the lock keys source; dots become slashes to search for its .java file.
     */
    String redisLockKeysClassName;
    FieldNames fieldNames;
    Imports imports;
    FileTemplates templates;

    GlobalInfo() {
    }

    public String getBasePackage() {
        return basePackage;
    }

    public Table getTable() {
        return table;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getEntityClassName() {
        return entityClassName;
    }

    public Class<?> getSuperEntityClass() {
        return superEntityClass;
    }

    public String getRequestMapping() {
        return requestMapping;
    }

    public String getTableDescription() {
        return tableDescription;
    }

    public String getTableTag() {
        return tableTag;
    }

    public String getRedisLockKeysClassName() {
        return redisLockKeysClassName;
    }

    public FieldNames getFieldNames() {
        return fieldNames;
    }

    public Imports getImports() {
        return imports;
    }

    public FileTemplates getTemplates() {
        return templates;
    }

    void write() {
        // Each template gets its info before any write, since write() and the methods it calls
        // read info fields.
        FileTemplate entityTemplate = templates.entityTemplate();
        {
            entityTemplate.info = this;
        }
        FileTemplate addVoTemplate = templates.addVoTemplate();
        {
            addVoTemplate.info = this;
        }
        FileTemplate updateVoTemplate = templates.updateVoTemplate();
        {
            updateVoTemplate.info = this;
        }
        FileTemplate queryVoTemplate = templates.queryVoTemplate();
        {
            queryVoTemplate.info = this;
        }
        FileTemplate detailVoTemplate = templates.detailVoTemplate();
        {
            detailVoTemplate.info = this;
        }
        FileTemplate apiClientTemplate = templates.apiClientTemplate();
        {
            apiClientTemplate.info = this;
        }
        FileTemplate apiClientFallbackTemplate = templates.apiClientFallbackTemplate();
        {
            apiClientFallbackTemplate.info = this;
        }
        FileTemplate serviceTemplate = templates.serviceTemplate();
        {
            serviceTemplate.info = this;
        }
        FileTemplate serviceImplTemplate = templates.serviceImplTemplate();
        {
            serviceImplTemplate.info = this;
        }
        FileTemplate repositoryTemplate = templates.repositoryTemplate();
        {
            repositoryTemplate.info = this;
        }
        FileTemplate controllerTemplate = templates.controllerTemplate();
        {
            controllerTemplate.info = this;
        }
        // The configured factory is replaced by one returning the already bound objects, so later
        // getTemplates() calls yield the same instances; FileTemplate.write relies on this to
        // recognise the service implementation and client fallback templates by identity, which
        // would fail with default methods creating new objects.
        this.templates = new FileTemplates() {
            @Override
            public FileTemplate entityTemplate() {
                return entityTemplate;
            }

            @Override
            public FileTemplate addVoTemplate() {
                return addVoTemplate;
            }

            @Override
            public FileTemplate updateVoTemplate() {
                return updateVoTemplate;
            }

            @Override
            public FileTemplate queryVoTemplate() {
                return queryVoTemplate;
            }

            @Override
            public FileTemplate detailVoTemplate() {
                return detailVoTemplate;
            }

            @Override
            public FileTemplate apiClientTemplate() {
                return apiClientTemplate;
            }

            @Override
            public FileTemplate apiClientFallbackTemplate() {
                return apiClientFallbackTemplate;
            }

            @Override
            public FileTemplate serviceTemplate() {
                return serviceTemplate;
            }

            @Override
            public FileTemplate serviceImplTemplate() {
                return serviceImplTemplate;
            }

            @Override
            public FileTemplate repositoryTemplate() {
                return repositoryTemplate;
            }

            @Override
            public FileTemplate controllerTemplate() {
                return controllerTemplate;
            }
        };
        // Templates are written in this fixed order, one file each unless skipped by their own
        // checks.
        entityTemplate.write();
        addVoTemplate.write();
        updateVoTemplate.write();
        queryVoTemplate.write();
        detailVoTemplate.write();
        apiClientTemplate.write();
        apiClientFallbackTemplate.write();
        serviceTemplate.write();
        serviceImplTemplate.write();
        repositoryTemplate.write();
        controllerTemplate.write();
    }
}
