package com.velnorex;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ClientboundMapItemDataPacket;
import standin.StandInPlayer;
import standin.StandInServer;

/** Runs VelnoRex as the server does: loaded from target/classes into the stand-in server, with a data folder of its own. */
abstract class ServerTestBase {
    @TempDir Path dir;
    StandInServer server;
    JavaPlugin plugin;
    /**
     * Copy-on-write so logged can stream it while records are still being published.
     */
    final List<LogRecord> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    /**
     * Added before start so messages logged during enable are caught; shutDown removes it because
     * the named logger outlives each test.
     */
    @BeforeEach void listen() { Logger.getLogger("VelnoRex").addHandler(handler); }

    @AfterEach
    void shutDown() {
        Logger.getLogger("VelnoRex").removeHandler(handler);
        // Null when the test never reached start.
        if (server != null) server.stop();
    }

    File data(String path) { return dir.resolve("plugins/VelnoRex/" + path).toFile(); }

    void start(boolean economy) throws Exception {
        // The update check reads a file of this machine, never the public address.
        if (!YamlConfiguration.loadConfiguration(data("config.yml")).getString("update-check-url", "").startsWith("file:")) {
            set("config.yml", "update-check-url", dir.resolve("latest.txt").toUri().toString());
        }
        server = new StandInServer(dir.toFile(), economy);
        // Loads the plugin from the code-source location of the VelnoRex class, with data("") as
        // its data folder.
        plugin = server.loadPlugin(VelnoRex.class.getProtectionDomain().getCodeSource().getLocation(), data(""));
        server.enablePlugins();
        server.tick(1);
    }

    void start() throws Exception { start(true); }

    /**
     * Always restarts with economy on; the files under dir persist, so stored data survives the
     * restart.
     */
    void restart() throws Exception {
        server.stop();
        start();
    }

    StandInPlayer join(String name, boolean op) {
        StandInPlayer p = server.join(name, op);
        server.tick(40);
        return p;
    }

    /** Sets keys of a data-folder file (the bundled one when it is not there yet), as an admin edits it. */
    void set(String file, Object... keyValues) throws Exception {
        // Starts from the whole existing file, or else the bundled resource of that name, so the
        // save keeps every other key; with neither, the reader gets a null stream and throws.
        YamlConfiguration yml = data(file).exists() ? YamlConfiguration.loadConfiguration(data(file))
                : YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/" + file), StandardCharsets.UTF_8));
        // Arguments are key and value pairs: set("config.yml", "storage", "mysql",
        // "database.port", 3306) sets two keys.
        for (int i = 0; i < keyValues.length; i += 2) yml.set((String) keyValues[i], keyValues[i + 1]);
        yml.save(data(file));
    }

    /** A text of the language file in use (zh_cn unless set), as a player reads it. */
    String text(String key) {
        // Read on every call, so a language changed with set is followed.
        String lang = YamlConfiguration.loadConfiguration(data("config.yml")).getString("language", "zh_cn");
        // Colour codes are translated and then stripped, leaving the plain text a player reads.
        return ChatColor.stripColor(Utils.color(YamlConfiguration.loadConfiguration(data("lang/" + lang + ".yml")).getString(key)));
    }

    void run(CommandSender sender, String line) {
        server.dispatch(sender, line);
        server.tick(1);
    }

    String last(StandInPlayer p) { return p.messages.isEmpty() ? null : p.messages.get(p.messages.size() - 1); }

    /**
     * Searches the raw message text of each record, before any parameters are filled in.
     */
    boolean logged(String part) { return log.stream().anyMatch(r -> r.getMessage().contains(part)); }

    void sneakTwice(StandInPlayer p) {
        p.sneak();
        p.sneak();
        server.tick(1);
    }

    String click(StandInPlayer p, int raw, boolean shift) {
        String result = p.getOpenView().click(raw, shift, -1);
        server.tick(1);
        return result;
    }

    String title(StandInPlayer p) { return p.getOpenView() == null ? null : ChatColor.stripColor(p.getOpenView().getTitle()); }

    /** Converts a new filled map in the player's hand through the conversion menu; returns the record id. */
    long convert(StandInPlayer p, int n) {
        server.fillMap(p, n);
        sneakTwice(p);
        // Shift-click on raw slot 10 of the menu the double sneak opened.
        click(p, 10, true);
        return Utils.readMapId(p.getInventory().getItemInMainHand());
    }

    static int mapId(ItemStack item) { return ((MapMeta) item.getItemMeta()).getMapId(); }

    ClientboundMapItemDataPacket packet(StandInPlayer p, int mapId) {
        // Throws NoSuchElementException when no packet was sent for that map id.
        return server.sendMaps(p).stream().filter(m -> m.mapId() == mapId).findFirst().orElseThrow();
    }

    Connection sqlite() throws SQLException { return DriverManager.getConnection("jdbc:sqlite:" + data("playerdata/data.db")); }
}
