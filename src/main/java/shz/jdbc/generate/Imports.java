/*
 * Supplies validation import statements as default methods, each returning one fixed
 * javax.validation import line that implementations may override.
 */
package shz.jdbc.generate;

/**
 * 导入语句
 *
 * @see GlobalInfo#getImports()
 */
public interface Imports {
    default String notBlankImport() {
        return "import javax.validation.constraints.NotBlank;";
    }

    default String notNullImport() {
        return "import javax.validation.constraints.NotNull;";
    }

    default String validImport() {
        return "import javax.validation.Valid;";
    }
}
