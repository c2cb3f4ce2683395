/*
 * Checks in the background whether a newer version of the plugin is published. checkForUpdates
 * reads a plain-text version string from a configurable address on an async task and compares it
 * with the running version through isNewer. When the result is newer, it records that version in
 * two volatile fields, which other threads read through the getters. Any exception during the
 * check only logs a warning, and updateAvailable stays false.
 */
package com.velnorex;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * 版本检查: 异步读取 SpigotMC 公开的版本接口 (纯文本, 地址可由 config.yml 的 update-check-url 改写),
 * 比当前版本新时记下最新版本, 由加入提示读取。检查失败只记一条警告。
 */
public class UpdateChecker {

    private final JavaPlugin plugin;
    private final int resourceId;
    private volatile boolean updateAvailable = false;
    private volatile String latestVersion;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public void checkForUpdates() {
        // The config key overrides the default address built from resourceId, and the default is
        // used only when the key is absent.
        String url = plugin.getConfig().getString("update-check-url",
                "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId);
        String current = plugin.getDescription().getVersion();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URLConnection conn = URI.create(url).toURL().openConnection();
                // Both limits are five seconds, so a host that stalls cannot hold the async worker
                // waiting without end.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                String latest;
                try (InputStream in = conn.getInputStream()) {
                    latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
                if (isNewer(latest, current)) {
                    // latestVersion is written before the volatile flag, so a thread that reads
                    // updateAvailable as true also sees the version.
                    latestVersion = latest;
                    updateAvailable = true;
                    plugin.getLogger().info("发现新版本 " + latest + " (当前 " + current + ")");
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("检查更新失败: " + ex);
            }
        });
    }

    /** 按点分数字逐段比较, 如 1.10.0 比 1.9.2 新; 段内只取开头的数字 (1-SNAPSHOT 视为 1)。 */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            // The first differing segment decides the result, and missing segments count as 0. So
            // 1.0 against 1.0.0 finds no difference and returns false.
            if (x != y) return x > y;
        }
        return false;
    }

    private static int leadingNumber(String part) {
        // The regex keeps only the leading run of digits, for example 10 from "10rc2". A segment
        // that starts with a non-digit yields an empty string, which counts as 0.
        String digits = part.replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getLatestVersion() { return latestVersion; }
    public String getResourceUrl() { return "https://www.spigotmc.org/resources/" + resourceId + "/"; }
}
