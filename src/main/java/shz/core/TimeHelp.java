/*
 * Turns Date, Instant and LocalDateTime values into LocalDateTime in the JVM's default zone and
 * formats them as year-month-day hours:minutes:seconds, dropping fractions of a second.
 */
package shz.core;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class TimeHelp {
    private TimeHelp() {
    }

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * A date or time value as a LocalDateTime in the default zone; null for anything else.
     */
    public static LocalDateTime toLdt(Object val) {
        if (val instanceof LocalDateTime) return (LocalDateTime) val;
        // Subclasses such as Timestamp also take this path through getTime, keeping only whole
        // milliseconds.
        if (val instanceof Date) return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date) val).getTime()), ZoneId.systemDefault());
        if (val instanceof Instant) return LocalDateTime.ofInstant((Instant) val, ZoneId.systemDefault());
        return null;
    }

    public static String format(Date date) {
        return format(toLdt(date));
    }

    public static String format(Instant instant) {
        return format(toLdt(instant));
    }

    public static String format(LocalDateTime ldt) {
        return ldt.format(FORMATTER);
    }
}
