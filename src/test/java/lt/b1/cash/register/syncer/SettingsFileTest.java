/*
 * Checks that App writes its settings to a settings file under the user's home folder and that a
 * fresh App reads them back. It also checks that a truncated file or a reset leaves a newly loaded
 * App with default values. The home folder is pointed at a JUnit temporary directory before each
 * test, so only a throwaway folder is used.
 */
package lt.b1.cash.register.syncer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFileTest {

    @TempDir
    Path home;

    private File settingsFile;

    @BeforeEach
    void pointHomeAtTempFolder() {
        // Set before any App is built, so App's settings path resolves inside the temporary
        // folder.
        System.setProperty("user.home", home.toString());
        settingsFile = home.resolve(".b1syncer").resolve("settings.xml").toFile();
    }

    @Test
    void savedSettingsComeBackAndBrokenOrResetFilesGiveDefaults() throws Exception {
        App app = new App();
        app.loadSettingsFromFile();
        assertEquals("lt", app.getSettings().getLanguage());

        app.getSettings().setLanguage("en");
        app.getSettings().setRegisterDbPort(6543);
        app.getSettings().setRegisterLatestSyncSaleDateTime("2026-12-01 10:20:30");
        app.getSettings().setConnectOnRun(true);
        assertTrue(app.saveSettingsToFile());

        // A second instance shows the values came from disk, not from the first object's memory.
        App restarted = new App();
        restarted.loadSettingsFromFile();
        assertEquals("en", restarted.getSettings().getLanguage());
        assertEquals(6543, restarted.getSettings().getRegisterDbPort());
        assertEquals("2026-12-01 10:20:30", restarted.getSettings().getRegisterLatestSyncSaleDateTime());
        assertTrue(restarted.getSettings().getConnectOnRun());

        // Unclosed XML cannot be parsed; asserting the defaults shows loading falls back rather
        // than keeping the earlier values.
        Files.writeString(settingsFile.toPath(), "<settings><language>");
        restarted.loadSettingsFromFile();
        assertEquals("lt", restarted.getSettings().getLanguage());
        assertEquals(5432, restarted.getSettings().getRegisterDbPort());

        // Reset runs on the first instance, yet a fresh App loads defaults, so reset must act on
        // the stored file.
        assertTrue(app.resetSettings());
        App afterReset = new App();
        afterReset.loadSettingsFromFile();
        assertEquals("lt", afterReset.getSettings().getLanguage());
        assertEquals(5432, afterReset.getSettings().getRegisterDbPort());
        assertEquals("1990-01-01 00:00:00", afterReset.getSettings().getRegisterLatestSyncSaleDateTime());
    }
}
