/*
 * Base for generating one Java source file: subclasses supply the package, class name and body
 * pieces, and write() assembles them under info.folder, skipping an existing file unless
 * override() is true. Types looked up through getType are gathered in imports while the body is
 * built, then emitted as sorted import lines. After writing, the service implementation template
 * also adds a lock key constant to a located lock keys source file, and the client fallback
 * template registers its class in the Spring Boot auto-configuration imports file.
 */
package shz.jdbc.generate;

import java.io.File;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.FileHelp;
import shz.core.IOHelp;
import shz.core.reference.ZReference;
import shz.jdbc.model.Column;

/**
 * 文件模板
 */
public abstract class FileTemplate {
    /**
     * 全局信息
     */
    protected GlobalInfo info;
    /**
     * 引入的对象
     */
    protected final Set<String> imports = new HashSet<>();

    /**
     * 文件路径
     *
     * @return 路径
     */
    protected abstract String path();

    /**
     * 包名
     *
     * @return 包名
     */
    protected abstract String packageName();

    /**
     * 获取类名
     *
     * @return 类名
     */
    public abstract String className();

    /**
     * @see FileTemplate#override()
     */
    protected String comment() {
        return "";
    }

    /**
     * @see FileTemplate#override()
     */
    protected List<String> annotations() {
        return new LinkedList<>();
    }

    /**
     * @see FileTemplate#override()
     */
    protected String classDescription() {
        return "public class " + className();
    }

    /**
     * @see FileTemplate#override()
     */
    protected List<String> content() {
        return new LinkedList<>();
    }

    /**
     * 是否覆盖之前的文件
     *
     * @return 默认不覆盖已存在文件
     */
    protected boolean override() {
        return false;
    }

    protected boolean disabled() {
        return false;
    }

    protected boolean enabled() {
        return false;
    }

    protected final String fieldName(Column column) {
        return info.helper.fieldName(column);
    }

    /**
     * Besides returning the helper's type name, this records any import that type needs, so it
     * must be called while the class parts are built, before write() emits the import lines.
     */
    protected final String getType(Column column) {
        String type = info.helper.getType(column);
        String typeImport = info.helper.getImport(type);
        if (typeImport != null)
            imports.add(typeImport);
        return type;
    }

    /**
     * 获取导入语句
     *
     * @return 导入语句
     */
    public final String getImport() {
        // Builds the import line other templates can use for this class, e.g. package a.b and
        // class C give "import a.b.C;".
        return "import " + packageName() + "." + className() + ";";
    }

    final void write() {
        // disabled() always skips; otherwise the global info.disabled switch applies unless
        // enabled() returns true, which forces the file to be written.
        if (disabled() || (!enabled() && info.disabled))
            return;
        File folder;
        if (NullHelp.nonBlank(path()))
            folder = new File(info.folder, path());
        else
            folder = new File(info.folder);
        // Dots in the package become folders, so package a.b lands in src/main/java/a/b below the
        // chosen folder.
        File javaFolder = new File(folder, "src/main/java/" + packageName().replaceAll("\\.", "/"));
        NullHelp.requireNon(!javaFolder.mkdirs() && !javaFolder.exists());
        File javaFile = new File(javaFolder, className() + ".java");
        boolean exists = javaFile.exists();
        // An existing file is left as is unless override() allows rewriting it, and the special
        // handling below is then skipped too.
        if (exists && !override()) {
            return;
        }

        List<String> data = new LinkedList<>();
        data.add("package " + packageName() + ";\n");
        // The parts are built here, before the imports check, because getType calls made while
        // building them fill the imports set.
        String comment = comment();
        List<String> annotations = annotations();
        String classDescription = classDescription();
        List<String> content = content();

        if (!imports.isEmpty()) {
            List<String> sort = ToList.explicitCollect(imports.stream(), imports.size());
            sort.sort(Collator.getInstance(Locale.ENGLISH));
            // A newline on the last import leaves a blank line before the comment or class line;
            // the set is then emptied so a later write starts fresh.
            sort.set(sort.size() - 1, sort.get(sort.size() - 1) + "\n");
            data.addAll(sort);
            imports.clear();
        }
        if (NullHelp.nonBlank(comment))
            data.add(comment);
        data.addAll(annotations);
        data.add(classDescription + " {");
        data.addAll(content);
        data.add("}");
        IOHelp.write(IOHelp.newBufferedWriter(javaFile.toPath()), data);

        // 特殊处理-服务实现类模板
        if (this == info.getTemplates().serviceImplTemplate()) {
            // The identity check works because GlobalInfo.write pinned the template instances.
            // Nothing is added if no lock keys file was found, if its last line is not exactly
            // "}", or if the constant is already present; otherwise the closing brace is replaced
            // by the constant and re-added, e.g. tag USER gives String USER = "LOCK:USER";.
            File file = getRedisLockKeysFile();
            if (file == null)
                return;
            String s = "    String " + info.tableTag + " = \"LOCK:" + info.tableTag + "\";";
            List<String> list = new ArrayList<>();
            FileHelp.readString(file, list);
            if (!"}".equals(list.get(list.size() - 1)) || list.contains(s))
                return;
            list.set(list.size() - 1, s);
            list.add("}");
            FileHelp.writeString(file, list);
        }
        // 特殊处理-客户端回退类模板
        else if (this == info.getTemplates().apiClientFallbackTemplate()) {
            // Registers the fallback class by its fully qualified name, creating the resources
            // folder and the file when they are missing.
            File resourceFolder = new File(folder, "src/main/resources/META-INF/spring");
            NullHelp.requireNon(!resourceFolder.mkdirs() && !resourceFolder.exists());
            File resourceFile = new File(resourceFolder, "org.springframework.boot.autoconfigure.AutoConfiguration.imports");
            String s = packageName() + "." + className();
            if (!resourceFile.exists()) {
                FileHelp.writeChars(resourceFile, s.toCharArray());
            } else {
                ZReference mark = new ZReference();
                IOHelp.read(IOHelp.newBufferedReader(resourceFile.toPath()), line -> {
                    mark.set(s.equals(line));
                    return mark.get();
                });
                // Append the class name on a line of its own only when the scan leaves mark false,
                // so a rerun does not list the class twice.
                if (!mark.get())
                    IOHelp.write(IOHelp.newBufferedWriter(resourceFile.toPath(), new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.APPEND}), (System.lineSeparator() + s).toCharArray());
            }
        }
    }

    /**
     * Static, so the search for the lock keys file is shared by every template in the JVM; the
     * flag records a failed search so it is not repeated.
     */
    private static File redisLockKeysFile;
    private static boolean redisLockKeysFileNonExist;

    private File getRedisLockKeysFile() {
        if (redisLockKeysFile == null && !redisLockKeysFileNonExist) {
            String s = info.getRedisLockKeysClassName().replace('.', '/');
            File file = FileHelp.findFile("**/" + s + ".java");
            if (file != null)
                redisLockKeysFile = file;
            else
                redisLockKeysFileNonExist = true;
        }
        return redisLockKeysFile;
    }
}
