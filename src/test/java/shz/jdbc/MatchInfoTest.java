/*
 * Checks that MatchInfo.fromIs and MatchInfo.fromFile turn the same CRLF-ended text into the same
 * two infos. LINES mixes the two accepted line forms with a line lacking the leading space, a
 * blank line and a space-separated line. Only the first two lines may yield infos, in file order,
 * and empty input yields an empty list.
 */
package shz.jdbc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MatchInfoTest {
    static final String LINES = " tag1a2b\r\n## #tag2##c##d\r\nno-space\r\n   \r\ntag a b\r\n";

    /**
     * Shared expectations: exactly two infos, tags and data in the order of their lines.
     */
    static void assertInfos(List<MatchInfo> infos) {
        assertEquals(2, infos.size());
        assertEquals("tag", infos.get(0).tag);
        assertEquals(asList("a", "b"), infos.get(0).data);
        assertEquals("tag2", infos.get(1).tag);
        assertEquals(asList("c", "d"), infos.get(1).data);
    }

    @Test
    public void fromIsReadsBothLineFormsWithCrlf() {
        assertInfos(MatchInfo.fromIs(new ByteArrayInputStream(LINES.getBytes(StandardCharsets.UTF_8))));
        assertTrue(MatchInfo.fromIs(new ByteArrayInputStream(new byte[0])).isEmpty());
    }

    @Test
    public void fromFileReadsBothLineForms() throws IOException {
        File file = File.createTempFile("match", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), LINES.getBytes(StandardCharsets.UTF_8));
        assertInfos(MatchInfo.fromFile(file));
    }
}
