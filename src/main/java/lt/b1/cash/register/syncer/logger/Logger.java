/*
 * Builds LogRecords at a fixed level and hands them to a shared Log, which LogView later drains
 * for display. Each level has one variant using the context given at construction and one taking a
 * per-call context; debug maps to FINE and error to SEVERE.
 */
package lt.b1.cash.register.syncer.logger;

import java.util.Arrays;
import java.util.logging.Level;

public class Logger {
    private final Log log;
    private final String context;

    public Logger(Log log, String context) {
        this.log = log;
        this.context = context;
    }

    public void log(LogRecord record) {
        log.offer(record);
    }

    public void debug(String msg) {
        log(new LogRecord(Level.FINE, this.context, msg));
    }
    public void debug(String msg, String context) {
        log(new LogRecord(Level.FINE, context, msg));
    }

    public void info(String msg) {
        log(new LogRecord(Level.INFO, this.context, msg));
    }
    public void info(String msg, String context) {
        log(new LogRecord(Level.INFO, context, msg));
    }

    public void warning(String msg) {
        log(new LogRecord(Level.WARNING, this.context, msg));
    }
    public void warning(String msg, String context) {
        log(new LogRecord(Level.WARNING, context, msg));
    }

    public void error(String msg) {
        log(new LogRecord(Level.SEVERE, this.context, msg));
    }
    public void error(String msg, String context) {
        log(new LogRecord(Level.SEVERE, context, msg));
    }
    /**
     * Appends the trace after " : " in Arrays.toString form, so a two-frame trace gives "msg :
     * [frameA, frameB]" in a single record.
     */
    public void error(String msg, StackTraceElement[] stackTrace) {
        log(new LogRecord(Level.SEVERE, this.context, msg + " : " + Arrays.toString(stackTrace)));
    }
    public void error(String msg, StackTraceElement[] stackTrace, String context) {
        log(new LogRecord(Level.SEVERE, context, msg + " : " + Arrays.toString(stackTrace)));
    }

    /**
     * Exposes the same Log instance, so whoever drains it sees every record offered here.
     */
    public Log getLog() {
        return this.log;
    }
}
