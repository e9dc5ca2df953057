/*
 * String helpers for random ids, quoting and conversion between camel case and underscore names;
 * both humpToUnderline variants share one splitting pass and differ only in the final case change.
 */
package shz.core;

import java.util.UUID;

public final class Help {
    private Help() {
    }

    public static String uuid() {
        // Dashes removed, leaving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Doubles every c in s, as sql text literals quote it: escape("O'Neil", '\'') gives O''Neil.
     */
    public static String escape(String s, char c) {
        return s.replace(String.valueOf(c), new String(new char[]{c, c}));
    }

    /**
     * userName gives user_name
     */
    public static String humpToUnderlineLowerCase(String name) {
        return humpToUnderline(name).toLowerCase();
    }

    /**
     * userName gives USER_NAME
     */
    public static String humpToUnderlineUpperCase(String name) {
        return humpToUnderline(name).toUpperCase();
    }

    private static String humpToUnderline(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes in only before an upper-case letter whose predecessor is neither
            // upper-case nor an underscore, so capital runs stay together: userID gives user_ID,
            // then user_id.
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1)) && name.charAt(i - 1) != '_')
                sb.append('_');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * user_name gives userName, or UserName when upperFirst; other letters keep their case.
     */
    public static String underlineToHump(String name, boolean upperFirst) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = upperFirst;
        for (char c : name.toCharArray()) {
            if (c == '_')
                upper = sb.length() > 0 || upperFirst;
            else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
