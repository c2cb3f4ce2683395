/*
 * Builds a HikariCP connection pool over either MySQL or a local SQLite file, picked by the
 * storage config key, and makes sure the minimap_maps table exists with its colors and scale
 * columns. The constructor reads the config and, for SQLite, moves a data.db from the data folder
 * root to the configured path when only the old file exists. It then builds the pool and calls
 * initTable, which borrows a connection from it. Callers take connections from getConnection and
 * must close them, and close shuts the whole pool down.
 */
package com.velnorex;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public class DBManager {
    private final HikariDataSource ds;
    /**
     * True for sqlite and for any unrecognised storage value, since every value other than mysql
     * takes the SQLite branch; it picks the table's SQL dialect.
     */
    private final boolean sqlite;

    public DBManager(JavaPlugin plugin) {
        // 可选值: mysql | sqlite (默认 sqlite)
        String type = plugin.getConfig().getString("storage", "sqlite").toLowerCase();
        HikariConfig cfg = new HikariConfig();

        if ("mysql".equals(type)) {
            sqlite = false;
            String host = plugin.getConfig().getString("database.host", "127.0.0.1");
            int port = plugin.getConfig().getInt("database.port", 3306);
            String database = plugin.getConfig().getString("database.database", "velnorex");
            String user = plugin.getConfig().getString("database.username", "root");
            String pass = plugin.getConfig().getString("database.password", "");
            boolean useSSL = plugin.getConfig().getBoolean("database.useSSL", false);
            String jdbc = String.format("jdbc:mysql://%s:%d/%s?useSSL=%s&serverTimezone=UTC", host, port, database, useSSL);
            cfg.setJdbcUrl(jdbc);
            cfg.setUsername(user);
            cfg.setPassword(pass);
            cfg.setMaximumPoolSize(4);
            cfg.setPoolName("VelnoRexMySQLPool");
        } else {
            sqlite = true;
            if (!"sqlite".equals(type)) {
                plugin.getLogger().warning("未知存储类型 '" + type + "'，回退到 sqlite（本地存储）");
            }
            // A relative name resolves under the plugin data folder; the parent directories are
            // created next so SQLite can create the file there.
            String fileName = plugin.getConfig().getString("sqlite.file", "playerdata/data.db");
            File dbFile = new File(plugin.getDataFolder(), fileName);
            File parent = dbFile.getParentFile();
            if (parent != null) parent.mkdirs();

            // 若新位置不存在而插件目录根下存在 data.db，则将其迁移到新位置。
            File legacyDb = new File(plugin.getDataFolder(), "data.db");
            // The equality check stops a move onto itself when sqlite.file is set to data.db; if
            // the move fails, the old file stays and SQLite opens an empty database at the new
            // path.
            if (!dbFile.exists() && legacyDb.exists() && !dbFile.equals(legacyDb)) {
                try {
                    Files.move(legacyDb.toPath(), dbFile.getAbsoluteFile().toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("已将旧数据库 data.db 迁移到 " + fileName);
                } catch (Exception ex) {
                    plugin.getLogger().warning("旧数据库迁移失败，将在新位置创建空库: " + ex.getMessage());
                }
            }

            // Backslashes become forward slashes so a Windows path still forms a usable JDBC URL.
            cfg.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath().replace('\\', '/'));
            cfg.setDriverClassName("org.sqlite.JDBC");
            // SQLite 单写: 池大小 1 避免锁冲突
            cfg.setMaximumPoolSize(1);
            cfg.setPoolName("VelnoRexSQLitePool");
        }

        ds = new HikariDataSource(cfg);
        // Runs only after ds is assigned, because it borrows a connection from the pool.
        initTable(plugin);
    }

    private void initTable(JavaPlugin plugin) {
        String ddl;
        if (sqlite) {
            ddl = "CREATE TABLE IF NOT EXISTS minimap_maps (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "owner VARCHAR(64), " +
                    "created_at TIMESTAMP, " +
                    "item BLOB, " +
                    "colors BLOB, " +
                    "scale INTEGER" +
                    ")";
        } else {
            ddl = "CREATE TABLE IF NOT EXISTS minimap_maps (" +
                    "id BIGINT AUTO_INCREMENT PRIMARY KEY, " +
                    "owner VARCHAR(64), " +
                    "created_at DATETIME, " +
                    "item LONGBLOB, " +
                    "colors BLOB, " +
                    "scale INT" +
                    ")";
        }
        // The connection goes back to the pool when the block ends; an SQLException from the DDL
        // is only logged as severe and startup continues.
        try (Connection conn = getConnection()) {
            conn.createStatement().executeUpdate(ddl);
            // 旧库迁移: 为已存在但缺 colors/scale 列的表补加
            migrateColumns(conn, plugin);
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to initialize database: " + ex.getMessage());
        }
    }

    private void migrateColumns(Connection conn, JavaPlugin plugin) {
        addColumnIfMissing(conn, plugin, "colors", "BLOB");
        addColumnIfMissing(conn, plugin, "scale", "INT");
    }

    /**
     * Looks the column up through JDBC metadata across every table in the current catalog, then
     * counts a hit only if it belongs to minimap_maps, compared case-insensitively because drivers
     * may report table names in either case. Errors are caught per column, so a failure on colors
     * does not stop the scale check.
     */
    private void addColumnIfMissing(Connection conn, JavaPlugin plugin, String column, String type) {
        try {
            boolean exists = false;
            try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, "%", column)) {
                while (rs.next()) {
                    String table = rs.getString("TABLE_NAME");
                    if ("minimap_maps".equalsIgnoreCase(table)) {
                        exists = true;
                        break;
                    }
                }
            }
            if (!exists) {
                conn.createStatement().executeUpdate("ALTER TABLE minimap_maps ADD COLUMN " + column + " " + type);
                plugin.getLogger().info("数据库迁移: 新增列 minimap_maps." + column);
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("数据库迁移失败 (列 " + column + "): " + ex.getMessage());
        }
    }

    public boolean isSqlite() { return sqlite; }

    /**
     * Each call borrows one pooled connection that the caller must close to return it; with the
     * SQLite pool of one, a second caller waits until the first gives it back.
     */
    public Connection getConnection() throws SQLException {
        return ds.getConnection();
    }

    public void close() {
        if (ds != null) ds.close();
    }
}
