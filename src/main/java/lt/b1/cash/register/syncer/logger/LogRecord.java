/*
 * One console line: the time it was made, its level, the context that logged it and the message.
 */
package lt.b1.cash.register.syncer.logger;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

public class LogRecord {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final LocalDateTime time = LocalDateTime.now();
    private final Level level;
    private final String context;
    private final String message;

    public LogRecord(Level level, String context, String message) {
        this.level = level;
        this.context = context;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return time.format(TIME_FORMAT) + " " + level + " [" + context + "] " + message;
    }
}
