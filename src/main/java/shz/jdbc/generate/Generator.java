/*
 * For each base table the executor reports, builds a fresh GlobalInfo holding this generator's
 * settings plus that table, derives the entity, mapping and tag names from the lower-cased table
 * name, and calls write on it. The helper, field names, imports and templates objects are passed
 * by reference, so every table's GlobalInfo shares the same instances.
 */
package shz.jdbc.generate;

import shz.core.Help;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.model.Table;

/**
 * 生成器: writes the sources of each table that the executor finds, with the settings of
 * GlobalInfo. Table gen_item gives entity GenItem, request mapping /genItem and tag GEN_ITEM.
 */
public final class Generator {
    public String folder;
    public String basePackage;
    public String moduleName;
    public Class<?> superEntityClass;
    public String redisLockKeysClassName;
    public boolean disabled;
    public GeneratorHelper helper = new GeneratorHelper() {
    };
    public FieldNames fieldNames = new FieldNames() {
    };
    public Imports imports = new Imports() {
    };
    public FileTemplates templates = new FileTemplates() {
    };

    public void generate(JdbcExecutor executor, String catalog, String schemaPattern, String tableNamePattern) {
        // Only type TABLE is requested, so views are not generated.
        for (Table table : executor.getTables(catalog, schemaPattern, tableNamePattern, new String[]{"TABLE"})) {
            GlobalInfo info = new GlobalInfo();
            info.folder = folder;
            info.basePackage = basePackage;
            info.moduleName = moduleName;
            info.superEntityClass = superEntityClass;
            info.redisLockKeysClassName = redisLockKeysClassName;
            info.disabled = disabled;
            info.helper = helper;
            info.fieldNames = fieldNames;
            info.imports = imports;
            info.templates = templates;
            info.table = table;
            // Lower-casing first makes an upper-case GEN_ITEM give the same GenItem as gen_item.
            String name = table.getTableName().toLowerCase();
            info.entityClassName = Help.underlineToHump(name, true);
            info.requestMapping = "/" + Help.underlineToHump(name, false);
            info.tableDescription = table.getRemarks();
            info.tableTag = name.toUpperCase();
            info.write();
        }
    }
}
