/*
 * Whole-stream read and write helpers that turn IOException into UncheckedIOException.
 * newBufferedReader and newBufferedWriter open UTF-8 files for the read and write overloads to
 * consume, as FileHelp does, and getBr wraps a raw stream with a chosen charset the same way.
 */
package shz.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

/**
 * Reads and writes whole streams; each method closes the stream, reader or writer it is given.
 */
public final class IOHelp {
    private IOHelp() {
    }

    public static byte[] read(InputStream is) {
        // Binding the parameter to a resource variable closes the caller's stream even when
        // reading fails partway.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read may return fewer bytes than the buffer holds, so only n are copied: 10000 bytes
            // arrive as 8192, then 1808.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    public static String read(BufferedReader br) {
        try (BufferedReader in = br) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                sb.append(buffer, 0, n);
            return sb.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads line by line until stop says true for a line, or the end.
     */
    public static void read(BufferedReader br, Predicate<String> stop) {
        try (BufferedReader in = br) {
            // readLine strips line terminators; a stop that always returns false reads to the end,
            // as FileHelp.readString does.
            for (String line; (line = in.readLine()) != null; )
                if (stop.test(line)) return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BufferedReader newBufferedReader(Path path) {
        try {
            // The decoder rejects malformed UTF-8, so a later read throws MalformedInputException,
            // wrapped as UncheckedIOException.
            return Files.newBufferedReader(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BufferedWriter newBufferedWriter(Path path, OpenOption... options) {
        try {
            // With no options the file is created or truncated before writing, which is how
            // FileHelp.writeString replaces a file's content.
            return Files.newBufferedWriter(path, StandardCharsets.UTF_8, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes each string as a line.
     */
    public static void write(BufferedWriter bw, List<String> lines) {
        try (BufferedWriter out = bw) {
            for (String line : lines) {
                out.write(line);
                // newLine writes the platform line separator, so the last line also ends with one.
                out.newLine();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(BufferedWriter bw, char[] chars) {
        try (BufferedWriter out = bw) {
            out.write(chars);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
