package shz.core.reference;

/**
 * A boolean that a lambda can set.
 */
public final class ZReference {
    private boolean value;

    public void set(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }
}
