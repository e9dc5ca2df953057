package shz.jdbc.sql.segment;

/**
 * The name of a condition written as #{name}
 */
public final class ConditionSegment implements Segment {
    private final String name;

    public ConditionSegment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
