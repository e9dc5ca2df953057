/*
 * Holds a run of sql text from SqlBuilder.segments, kept as given.
 */
package shz.jdbc.sql.segment;

/**
 * Plain sql text
 */
public final class DefaultSegment implements Segment {
    private final String sql;

    public DefaultSegment(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
