package lt.b1.cash.register.syncer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts the JavaFX toolkit once for all tests and runs code on its thread.
 */
final class Fx {

    static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started it in this JVM.
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Starts App on a new stage as the program does, with its settings folder in a new folder
     * under home and the given language.
     */
    static App startApp(Path home, String language) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory(home, language).toString());
        App app = new App();
        app.loadSettingsFromFile();
        app.getSettings().setLanguage(language);
        app.saveSettingsToFile();
        call(() -> {
            app.start(new Stage());
            return null;
        });
        return app;
    }

    /** Waits until the condition, checked on the JavaFX thread, holds; fails after 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!call(condition)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    static <T> T call(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
