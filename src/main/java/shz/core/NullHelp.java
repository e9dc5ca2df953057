/*
 * The is- and non- checks return booleans; the require- checks build on them and throw instead of
 * returning.
 */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Null, empty and blank checks. Empty: null, or a text, collection, map or array with nothing in
 * it. Blank: empty, or a text of white space only.
 */
public final class NullHelp {
    private NullHelp() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        // Any other object, such as a number or a non-empty array, is not empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isBlank(Object obj) {
        // allMatch is true for empty text, so both "" and "  " are blank; null falls through to
        // isEmpty and is blank too.
        if (obj instanceof CharSequence) return ((CharSequence) obj).chars().allMatch(Character::isWhitespace);
        return isEmpty(obj);
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isAnyEmpty(Object... objects) {
        // Stops at the first empty argument; no arguments at all gives false.
        for (Object obj : objects)
            if (isEmpty(obj)) return true;
        return false;
    }

    public static void requireNon(boolean condition) {
        // Throws when the condition holds, so the caller passes what must not be true.
        if (condition) throw new IllegalArgumentException();
    }

    public static void requireNonAnyNull(Object... objects) {
        for (Object obj : objects)
            if (obj == null) throw new NullPointerException();
    }

    public static void requireNonBlank(Object obj) {
        if (isBlank(obj)) throw new IllegalArgumentException("blank");
    }

    public static void requireNonEmpty(Collection<?> collection) {
        if (isEmpty(collection)) throw new IllegalArgumentException("empty");
    }
}
