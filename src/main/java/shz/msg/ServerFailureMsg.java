package shz.msg;

import shz.PRException;

public final class ServerFailureMsg {
    private ServerFailureMsg() {
    }

    /**
     * Fails with the formatted message when condition holds.
     */
    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw new PRException(String.format(format, args));
    }
}
