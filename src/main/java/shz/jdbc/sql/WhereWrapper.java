package shz.jdbc.sql;

/**
 * A where expression built of a SqlBuilder's ? conditions, with its parameters in their order:
 * new WhereWrapper(b.eq("name") + b.and(b.gt("age")), "a", 3).
 */
public final class WhereWrapper {
    private final String expr;
    private final Object[] params;

    public WhereWrapper(String expr, Object... params) {
        this.expr = expr;
        this.params = params;
    }

    public String getExpr() {
        return expr;
    }

    public Object[] getParams() {
        return params;
    }
}
