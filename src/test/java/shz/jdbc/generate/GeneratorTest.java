/*
 * Integration tests for Generator. Each case reads the gen_item table's metadata and writes
 * sources into its own folder under ROOT, and the tests then assert on the generated text and on
 * which files exist. table runs once per class: it recreates gen_item with comments, defaults and
 * a primary key, empties ROOT, and writes a stub RedisLockKeys interface that every generator run
 * shares. Because the stub lives for the whole class, the lock key assertion covers every
 * generation made in it.
 */
package shz.jdbc.generate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import shz.core.orm.entity.RecordEntity;
import shz.core.orm.entity.TreeEntity;
import shz.jdbc.DefaultJdbcExecutor;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.TestDb;
import shz.jdbc.generate.template.DefaultApiClientFallbackTemplate;

public class GeneratorTest {
    static final Path ROOT = Paths.get("target", "generator-test");
    /**
     * Single lock-keys source shared by all generator folders, outside any of them.
     */
    static final Path KEYS = ROOT.resolve("keys/src/main/java/com/demo/RedisLockKeys.java");
    /**
     * Paths, relative to a generator folder, where API model sources and module sources are
     * expected.
     */
    static final String API = "api/api-shop/src/main/java/com/demo/api/shop/";
    static final String MODULE = "modules/shop/src/main/java/com/demo/shop/";
    static final JdbcExecutor je = new DefaultJdbcExecutor(TestDb.URL, TestDb.props());

    @BeforeClass
    public static void table() throws Exception {
        // The column comments are expected to reappear as javadoc and validation messages.
        // del_flag and data_version are expected to become @Logic and @Version fields.
        TestDb.exec("drop table if exists gen_item", "create table gen_item(id bigint not null auto_increment comment '主键',"
                + " code varchar(32) not null comment '编码', name varchar(64) not null default 'x' comment '名称',"
                + " price decimal(10,2) null comment '价格', qty int not null comment '数量', created_at datetime null,"
                + " del_flag tinyint(1) not null default 0, data_version int not null default 0, primary key(id)) comment '物品'");
        if (Files.exists(ROOT))
            try (Stream<Path> paths = Files.walk(ROOT)) {
                // Reverse order visits children before their parents, so each directory is empty
                // by the time it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        Files.createDirectories(KEYS.getParent());
        Files.write(KEYS, asList("package com.demo;", "", "public interface RedisLockKeys {", "}"), StandardCharsets.UTF_8);
    }

    /**
     * A caller-side base entity that already declares children, used to check that the generator
     * extends it and omits that field.
     */
    public static class TreeBase<T> implements TreeEntity<T> {
        public Long parentId;
        public List<T> children;
    }

    static Path generate(String name, Class<?> superEntity, boolean disabled) {
        // Generates for gen_item only and returns the folder it wrote to.
        generator(name, superEntity, disabled).generate(je, null, null, "gen_item");
        return ROOT.resolve(name);
    }

    static Generator generator(String name, Class<?> superEntity, boolean disabled) {
        Generator generator = new Generator();
        // A folder per case name keeps the tests from overwriting each other's output.
        generator.folder = ROOT.resolve(name).toString();
        generator.basePackage = "com.demo";
        generator.moduleName = "shop";
        generator.superEntityClass = superEntity;
        generator.redisLockKeysClassName = "com.demo.RedisLockKeys";
        generator.disabled = disabled;
        return generator;
    }

    static String read(Path folder, String file) throws IOException {
        return new String(Files.readAllBytes(folder.resolve(file)), StandardCharsets.UTF_8);
    }

    @Test
    public void writesEverySourceOfTheTable() throws IOException {
        Path folder = ROOT.resolve("plain");
        Path service = folder.resolve(MODULE + "service/GenItemService.java");
        Files.createDirectories(service.getParent());
        // A service file that already exists must be left as it is, as the later check for "//
        // kept" shows.
        Files.write(service, Collections.singletonList("// kept"), StandardCharsets.UTF_8);
        generate("plain", null, false);

        String entity = read(folder, API + "model/entity/GenItem.java");
        // The decimal column is expected to map to BigDecimal and the datetime column to
        // LocalDateTime, with their imports leading the file.
        assertTrue(entity.startsWith("package com.demo.api.shop.model.entity;\n\nimport java.math.BigDecimal;\nimport java.time.LocalDateTime;\nimport lombok.Getter;"));
        assertTrue(entity.contains("@ToString\n@Table(\"gen_item\")\npublic class GenItem {\n    /**\n     * 主键\n     */\n    private Long id;"));
        assertTrue(entity.contains("    @Logic\n    private Boolean delFlag;\n    @Version\n    private Integer dataVersion;\n}"));
        assertTrue(entity.contains("    private BigDecimal price;") && entity.contains("    private LocalDateTime createdAt;"));

        String add = read(folder, API + "model/vo/AddGenItemVo.java");
        // Not-null columns without a default get @NotBlank for strings and @NotNull otherwise.
        // name has a default, so it carries no annotation. The auto-increment id and the
        // logic-delete flag stay out of the add VO.
        assertTrue(add.contains("    @NotBlank(message = \"编码不能为空\")\n    private String code;"));
        assertTrue(add.contains("     */\n    private String name;") && add.contains("    @NotNull(message = \"数量不能为空\")\n    private Integer qty;"));
        assertFalse(add.contains("private Long id;") || add.contains("delFlag"));
        // The update VO must require the key.
        assertTrue(read(folder, API + "model/vo/UpdateGenItemVo.java").contains("    @NotNull(message = \"主键不能为空\")\n    private Long id;"));
        assertTrue(read(folder, API + "model/vo/QueryGenItemVo.java").contains("    @Where\n    private String code;"));
        assertTrue(read(folder, API + "model/vo/GenItemDetailVo.java").contains("    private Integer dataVersion;"));

        assertEquals("// kept\n", read(folder, MODULE + "service/GenItemService.java"));
        String impl = read(folder, MODULE + "service/impl/GenItemServiceImpl.java");
        assertTrue(impl.contains("class GenItemServiceImpl extends BaseService<GenItem, GenItemRepository> implements GenItemService {"));
        assertTrue(impl.contains("    @RedisLock(RedisLockKeys.GEN_ITEM)") && impl.contains("ClientFailureMsg.requireNonNull(entity, \"物品不存在\");"));
        assertTrue(read(folder, MODULE + "repository/GenItemRepository.java").contains("@Repository\npublic interface GenItemRepository {"));

        String controller = read(folder, MODULE + "controller/GenItemController.java");
        assertTrue(controller.contains("@RestController\n@RequestMapping(\"/genItem\")\npublic class GenItemController {"));
        assertTrue(controller.contains("import com.demo.shop.service.GenItemService;") && controller.contains("    private GenItemService service;"));
        for (String call : asList("service.add(vo)", "service.update(vo)", "service.page(vo)", "service.list(vo)", "service.detail(id)", "service.delete(ids)"))
            assertTrue(call, controller.contains(call));

        // With disabled false, neither a client interface nor its fallback factory is written.
        assertFalse(Files.exists(folder.resolve(API + "GenItemClient.java")));
        assertFalse(Files.exists(folder.resolve(API + "factory/GenItemClientFallbackFactory.java")));
    }

    @Test
    public void treeAndRecordSuperEntities() throws IOException {
        // An interface super entity is implemented with the entity as its type argument. children
        // is added as a non-column field, and the service inserts through insertTree.
        Path tree = generate("tree", TreeEntity.class, false);
        String entity = read(tree, API + "model/entity/GenItem.java");
        assertTrue(entity.contains("public class GenItem implements TreeEntity<GenItem> {"));
        assertTrue(entity.contains("    @Column(exist = false)\n    private List<GenItem> children;"));
        assertTrue(read(tree, MODULE + "service/impl/GenItemServiceImpl.java").contains("service.insertTree(entity, tree ->"));
        // A class super entity is extended instead. Its own children field means none is
        // generated.
        String base = read(generate("treeBase", TreeBase.class, true), API + "model/entity/GenItem.java");
        assertTrue(base.contains("public class GenItem extends GeneratorTest.TreeBase<GenItem> {") && !base.contains("children"));

        // RecordEntity switches the service to RecordService and drops the repository.
        Path record = generate("record", RecordEntity.class, false);
        assertTrue(read(record, API + "model/entity/GenItem.java").contains("public class GenItem implements RecordEntity {"));
        assertTrue(read(record, MODULE + "service/impl/GenItemServiceImpl.java").contains("class GenItemServiceImpl extends RecordService<GenItem> implements GenItemService {"));
        assertTrue(read(record, MODULE + "service/GenItemService.java").contains("public interface GenItemService {"));
        assertFalse(Files.exists(record.resolve(MODULE + "repository/GenItemRepository.java")));
    }

    @Test
    public void fallbackFactoriesAreListedALineEach() throws Exception {
        // A second table, so the pattern "gen\\_%" matches two tables.
        TestDb.exec("drop table if exists gen_part", "create table gen_part(id bigint primary key)");
        Generator generator = generator("fallback", null, true);
        // The fallback template is forced on, so factories are written although the generator
        // itself is disabled.
        generator.templates = new FileTemplates() {
            @Override
            public FileTemplate apiClientFallbackTemplate() {
                return new DefaultApiClientFallbackTemplate() {
                    @Override
                    protected boolean disabled() {
                        return false;
                    }

                    @Override
                    protected boolean enabled() {
                        return true;
                    }
                };
            }
        };
        generator.generate(je, null, null, "gen\\_%");
        // Running twice checks that the imports file lists each factory once, one per line,
        // GenItem before GenPart.
        generator.generate(je, null, null, "gen\\_%");
        assertEquals(asList("com.demo.api.shop.factory.GenItemClientFallbackFactory", "com.demo.api.shop.factory.GenPartClientFallbackFactory"),
                Files.readAllLines(ROOT.resolve("fallback/api/api-shop/src/main/resources/META-INF/spring/org.springframework.boot.autoconfigure.AutoConfiguration.imports")));
    }

    @Test
    public void lockKeyAddedOnceAndDisabledWritesTheEntityAlone() throws IOException {
        generate("keys1", null, false);
        // Two runs into separate folders update the same keys file, and the constant must appear
        // only once.
        generate("keys2", null, false);
        assertEquals(asList("package com.demo;", "", "public interface RedisLockKeys {", "    String GEN_ITEM = \"LOCK:GEN_ITEM\";", "}"),
                Files.readAllLines(KEYS, StandardCharsets.UTF_8));

        // With disabled true the generator is expected to write the entity and nothing else: one
        // regular file in the folder.
        Path disabled = generate("disabled", null, true);
        assertTrue(Files.exists(disabled.resolve(API + "model/entity/GenItem.java")));
        try (Stream<Path> files = Files.walk(disabled)) {
            assertEquals(1, files.filter(Files::isRegularFile).count());
        }
    }
}
