/*
 * Reads and writes rows of minimap_maps over JDBC. Each call takes its own connection from
 * DBManager and closes it together with the statement through try-with-resources. saveMap
 * serializes the item with ItemSerializer, stores it with the owner, the current time, the raw
 * colours and the scale, and returns the generated id. updateItem replaces only the item blob of
 * one row. getMap reads a row back into a MapRecord, deserializing the item, or returns null.
 */
package com.velnorex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.bukkit.inventory.ItemStack;

/**
 * Data Access Object for the minimap_maps table.
 */
public class MapDAO {

    private final DBManager db;

    public MapDAO(DBManager db) {
        this.db = db;
    }

    /**
     * Save a new map record into the DB.
     * 
     * @param ownerUuid UUID of owner
     * @param item      full ItemStack (with name + lore)
     * @param colors    raw map colors
     * @param scale     map scale
     * @return generated map id
     */
    public long saveMap(String ownerUuid, ItemStack item, byte[] colors, int scale)
            throws SQLException, IOException {

        // Serialization happens before any connection is opened, so an IOException here means no
        // SQL has run.
        byte[] data = ItemSerializer.toBytes(item);
        String sql = "INSERT INTO minimap_maps (owner, created_at, item, colors, scale) VALUES (?, ?, ?, ?, ?)";

        try (Connection c = db.getConnection();
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, ownerUuid);
            // Stored as local server time with no zone; getMap turns it back into a LocalDateTime
            // the same way.
            ps.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            ps.setBytes(3, data);
            ps.setBytes(4, colors);
            ps.setInt(5, scale);
            ps.executeUpdate();

            // The id comes from the driver's generated keys. If the driver returns none, control
            // reaches the exception at the end after executeUpdate has already run.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next())
                    return rs.getLong(1);
            }
        }
        throw new SQLException("Failed to insert map record");
    }

    /**
     * Update the stored item for an existing map.
     */
    public void updateItem(long id, ItemStack item) throws SQLException, IOException {
        byte[] data = ItemSerializer.toBytes(item);
        String sql = "UPDATE minimap_maps SET item = ? WHERE id = ?";
        try (Connection c = db.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setBytes(1, data);
            ps.setLong(2, id);
            // The affected row count is not checked, so an id with no row updates nothing and
            // raises no error.
            ps.executeUpdate();
        }
    }

    /**
     * A record's fields cannot be reassigned, but the item and the colours array are the same
     * objects passed to the constructor.
     */
    public static class MapRecord {
        public final long id;
        public final String ownerUuid;
        public final LocalDateTime createdAt;
        public final ItemStack item;
        public final byte[] colors;
        public final int scale;

        public MapRecord(long id, String ownerUuid, LocalDateTime createdAt, ItemStack item, byte[] colors, int scale) {
            this.id = id;
            this.ownerUuid = ownerUuid;
            this.createdAt = createdAt;
            this.item = item;
            this.colors = colors;
            this.scale = scale;
        }
    }

    /**
     * Get map by id. Returns null if not found.
     */
    public MapRecord getMap(long id) throws SQLException, IOException, ClassNotFoundException {
        String sql = "SELECT owner, created_at, item, colors, scale FROM minimap_maps WHERE id = ?";
        try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // The id is the lookup key, so only the first row is read.
                if (rs.next()) {
                    String owner = rs.getString(1);
                    Timestamp ts = rs.getTimestamp(2);
                    byte[] data = rs.getBytes(3);
                    ItemStack item = ItemSerializer.fromBytes(data);
                    byte[] colors = rs.getBytes(4);
                    int scale = rs.getInt(5);
                    return new MapRecord(id, owner, ts.toLocalDateTime(), item, colors, scale);
                }
            }
        }
        // Returned when no row has this id; callers have to check for null.
        return null;
    }
}
