package shz.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

public final class FileHelp {
    private FileHelp() {
    }

    /**
     * Adds the file's lines, read as UTF-8, to list.
     */
    public static void readString(File file, List<String> list) {
        IOHelp.read(IOHelp.newBufferedReader(file.toPath()), line -> {
            list.add(line);
            return false;
        });
    }

    /**
     * Writes the lines over the file's content.
     */
    public static void writeString(File file, List<String> lines) {
        IOHelp.write(IOHelp.newBufferedWriter(file.toPath()), lines);
    }

    public static void writeChars(File file, char[] chars) {
        IOHelp.write(IOHelp.newBufferedWriter(file.toPath()), chars);
    }

    /**
     * The first file below the working folder whose path, relative to it, matches the glob; else
     * null.
     */
    public static File findFile(String glob) {
        Path root = Paths.get("").toAbsolutePath();
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(path -> matcher.matches(root.relativize(path))).findFirst().map(Path::toFile).orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
