package shz.core.type;

public final class TypeHelp {
    private TypeHelp() {
    }

    /**
     * The top-level class that cls is nested in, or null for a top-level cls.
     */
    public static Class<?> getEnclosingClass(Class<?> cls) {
        Class<?> enclosing = cls.getEnclosingClass();
        while (enclosing != null && enclosing.getEnclosingClass() != null)
            enclosing = enclosing.getEnclosingClass();
        return enclosing;
    }
}
