package com.velnorex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Job 2: SQLite with its legacy move and column upgrade, the fallback, and MySQL on the local MariaDB. */
class StorageTest extends ServerTestBase {

    @Test
    void legacyDatabaseMovesAndGainsTheNewColumns() throws Exception {
        // SQLite does not create missing folders, so the data folder is made first.
        data("").mkdirs();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("data.db"))) {
            c.createStatement().executeUpdate("CREATE TABLE minimap_maps (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "owner VARCHAR(64), created_at TIMESTAMP, item BLOB)");
            c.createStatement().executeUpdate("INSERT INTO minimap_maps (owner) VALUES ('legacy-owner')");
        }
        start();
        assertFalse(data("data.db").exists());
        // Selecting colors and scale fails unless the upgrade added those columns.
        try (Connection c = sqlite(); ResultSet rs = c.createStatement().executeQuery("SELECT owner, colors, scale FROM minimap_maps")) {
            assertTrue(rs.next());
            assertEquals("legacy-owner", rs.getString(1));
        }
    }

    @Test
    void unknownStorageFallsBackToSqlite() throws Exception {
        set("config.yml", "storage", "postgres");
        start();
        assertTrue(logged("'postgres'"));
        assertTrue(logged("VelnoRex enabled (storage: sqlite)"));
        assertTrue(data("playerdata/data.db").exists());
    }

    @Test
    void mysqlStoresAndReadsAMap() throws Exception {
        set("config.yml", "storage", "mysql", "database.host", "127.0.0.1", "database.port", 3306,
                "database.database", "velnorex_test", "database.username", "velnorex", "database.password", "velnorex");
        start();
        assertTrue(logged("VelnoRex enabled (storage: mysql)"));
        StandInPlayer steve = join("Steve", true);
        long id = convert(steve, 1);
        ItemStack converted = steve.getInventory().getItemInMainHand();
        steve.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
        // The converted map was swapped for stone, so matching display names on the two given
        // copies show the record was read back from MySQL.
        run(steve, "velnorex give " + id + " 2");
        ItemStack given = steve.getInventory().getItem(1);
        assertEquals(2, given.getAmount());
        assertEquals(converted.getItemMeta().getDisplayName(), given.getItemMeta().getDisplayName());
        assertFalse(data("playerdata/data.db").exists());
    }
}
