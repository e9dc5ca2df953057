package shz.jdbc.sql.segment;

/**
 * A part of a sql text: plain text or a named condition.
 */
public interface Segment {
}
