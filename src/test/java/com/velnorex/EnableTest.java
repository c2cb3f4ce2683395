/*
 * Starts the plugin on the test server and checks what enabling leaves behind: the config and menu
 * files, the lang folder, the empty SQLite table, a bStats server id, and the log line that names
 * the storage. It also covers a start without an economy, which disables the plugin before any
 * database file exists. Further tests cover the update notice that only ops receive, the dotted
 * version comparison, and the language choice with its fallback.
 */
package com.velnorex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Jobs 1, 13, 14 and 15: start, update notice, metrics, language. */
class EnableTest extends ServerTestBase {

    @Test
    void enableWritesFilesCreatesTableAndStartsMetrics() throws Exception {
        start();
        assertTrue(plugin.isEnabled());
        for (String f : new String[] {"config.yml", "menu/conversion.yml", "menu/copy.yml"}) assertTrue(data(f).isFile(), f);
        // Thirteen language files are expected in the lang folder after the first start.
        assertEquals(13, data("lang").list().length);
        assertTrue(logged("VelnoRex enabled (storage: sqlite)"));
        try (Connection c = sqlite(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM minimap_maps")) {
            assertEquals(0, rs.getInt(1));
        }
        assertNotNull(YamlConfiguration.loadConfiguration(dir.resolve("plugins/bStats/config.yml").toFile()).getString("serverUuid"));
    }

    @Test
    void withoutEconomyItDisablesBeforeOpeningTheDatabase() throws Exception {
        start(false);
        assertFalse(plugin.isEnabled());
        assertFalse(data("playerdata/data.db").exists());
        assertTrue(log.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().contains("Vault economy not found")));
    }

    @Test
    void opsAreToldOfANewerVersionOnly() throws Exception {
        Path latest = dir.resolve("latest.txt");
        Files.writeString(latest, "99.0.1\n");
        set("config.yml", "update-check-url", latest.toUri().toString());
        start();
        StandInPlayer op = join("Steve", true);
        StandInPlayer guest = join("Alex", false);
        // The op gets two lines, the new version and the resource page for id 139404, while the
        // guest gets nothing.
        assertEquals(2, op.messages.size());
        assertTrue(op.messages.get(0).contains("99.0.1"));
        assertTrue(op.messages.get(1).contains("https://www.spigotmc.org/resources/139404/"));
        assertTrue(guest.messages.isEmpty());

        // Once the file holds the running version, isNewer is false, so no notice follows the
        // restart.
        Files.writeString(latest, plugin.getDescription().getVersion());
        restart();
        assertTrue(join("Steve", true).messages.isEmpty());
    }

    @Test
    void versionsCompareAsDottedNumbers() {
        assertTrue(UpdateChecker.isNewer("1.10.0", "1.9.2"));
        assertTrue(UpdateChecker.isNewer("1.0.1", "1.0"));
        // Missing segments count as zero, so 1.0 equals 1.0.0, while 1.0.1 beats 1.0 only in its
        // third segment.
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("1.0.0", "1.0.0-SNAPSHOT"));
    }

    @Test
    void languageFileIsPickedWithFallbackToChinese() throws Exception {
        set("config.yml", "language", "en_us");
        start();
        set("lang/en_us.yml", "command.usage-title", "&6Edited title");
        StandInPlayer steve = join("Steve", true);
        run(steve, "velnorex reload lang");
        // Clearing the messages drops the reload reply, so index 0 is the first usage line.
        steve.messages.clear();
        run(steve, "velnorex");
        assertEquals("Edited title", steve.messages.get(0));

        set("config.yml", "language", "xx_xx");
        run(steve, "velnorex reload config");
        server.fillMap(steve, 1);
        sneakTwice(steve);
        set("config.yml", "language", "zh_cn");
        // The title loaded while the config said xx_xx is expected to match the zh_cn text, so an
        // unknown code falls back to Chinese.
        assertEquals(text("conversion.title"), title(steve));
    }
}
