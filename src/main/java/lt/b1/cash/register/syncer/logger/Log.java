/*
 * The queue between the loggers and the console: Logger offers records from any thread, and
 * LogView drains them on the JavaFX thread every second.
 */
package lt.b1.cash.register.syncer.logger;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log {
    private final BlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>();

    public void offer(LogRecord record) {
        queue.offer(record);
    }

    public void drainTo(Collection<? super LogRecord> collection) {
        queue.drainTo(collection);
    }
}
