package shz.core;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexHelp {
    private RegexHelp() {
    }

    /**
     * Replaces each match of pattern in s by what replacer makes of it, taken as plain text.
     */
    public static String replace(String s, Pattern pattern, Function<Matcher, String> replacer) {
        Matcher matcher = pattern.matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (matcher.find())
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacer.apply(matcher)));
        matcher.appendTail(sb);
        return sb.toString();
    }
}
