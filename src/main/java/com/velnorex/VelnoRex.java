/*
 * Main plugin class that starts and stops everything and handles the velnorex command. onEnable
 * writes the bundled config, menu and language files only where they are absent, then loads Lang
 * and both menus from them. It requires a Vault economy found by reflection before it opens the
 * database and DAO and sets up the listeners, packet filter, metrics and update check; without an
 * economy it disables itself early. onCommand shows usage, checks velnorex.admin, and dispatches
 * give, reload and resetconfig, the last two scoped to all, config, menu or lang. The static
 * instance and getters hand the economy and DAO to other classes; both stay null until onEnable
 * gets past the economy check.
 */
package com.velnorex;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class VelnoRex extends JavaPlugin implements Listener {

    /** 地图物品 PDC 键: 存储地图记录 ID */
    public static final NamespacedKey MAP_ID_KEY = new NamespacedKey("velnorex", "map_id");

    private static final int BSTATS_PLUGIN_ID = 34515; // bStats ID
    private static final int SPIGOT_RESOURCE_ID = 139404; // SpigotMC resource id

    /**
     * Assigned near the end of onEnable, after this class is already registered as a listener,
     * which is why onPlayerJoin checks it for null.
     */
    private UpdateChecker updateChecker;

    // 内置的菜单与语言资源文件
    private static final String[] MENU_FILES = {"menu/conversion.yml", "menu/copy.yml"};
    private static final String[] LANG_FILES = {"lang/zh_cn.yml", "lang/zh_tw.yml", "lang/en_us.yml",
            "lang/ja_jp.yml", "lang/ko_kr.yml", "lang/de_de.yml", "lang/fr_fr.yml", "lang/ru_ru.yml",
            "lang/pt_br.yml", "lang/nl_nl.yml", "lang/es_es.yml", "lang/it_it.yml", "lang/pl_pl.yml"};

    private static VelnoRex instance;
    /**
     * Kept as Object and filled through reflection, so this class uses no Vault types directly.
     */
    private Object economy;
    private DBManager dbManager;
    private MapDAO mapDAO;

    @Override
    public void onEnable() {
        // Set first, so getInstance works for everything loaded below.
        instance = this;
        saveDefaultConfig();
        // Resources are written before Lang.load and the menu loads read them; a file already on
        // disk is left as it is here.
        saveBundledResource("menu/conversion.yml");
        saveBundledResource("menu/copy.yml");
        for (String lang : LANG_FILES) saveBundledResource(lang);
        Lang.load(this);
        // Load configurable menus
        MapConversionGUI.load(this);
        MapCopyGUI.load(this);

        // Without an economy the plugin disables itself and returns before the database, DAO,
        // listeners and command exist; onDisable's null check on dbManager covers that path.
        if (!setupEconomy()) {
            getLogger().log(Level.SEVERE, "Vault economy not found! This plugin requires Vault.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        dbManager = new DBManager(this);
        mapDAO = new MapDAO(dbManager);
        MapSnapshots.init(this);

        // The regex strips everything up to the last dot, so a provider class a.b.EcoImpl is
        // logged as EcoImpl.
        getLogger().info("经济挂钩: " + economy.getClass().getName().replaceFirst("^.*\\.", ""));

        getServer().getPluginManager().registerEvents(new MapInteractListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryClickListener(this), this);
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("velnorex").setExecutor(this);

        // 注册地图数据包过滤
        MapPacketFilter.init(this);

        // bStats metrics via shaded lib
        setupMetrics();

        // version check
        updateChecker = new UpdateChecker(this, SPIGOT_RESOURCE_ID);
        updateChecker.checkForUpdates();

        getLogger().info("VelnoRex enabled (storage: " + (dbManager.isSqlite() ? "sqlite" : "mysql") + ")");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.isOp() && !player.hasPermission("velnorex.admin")) return;
        if (updateChecker == null || !updateChecker.isUpdateAvailable()) return;
        // Delayed by 40 ticks, about two seconds at the normal 20 ticks per second; the checker is
        // read again when the task runs.
        getServer().getScheduler().runTaskLater(this, () -> {
            player.sendMessage(Lang.msg("update.join-line1", "{latest}", updateChecker.getLatestVersion()));
            player.sendMessage(Lang.msg("update.join-line2", "{url}", updateChecker.getResourceUrl()));
        }, 40L);
    }

    private void setupMetrics() {
        Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        // Both suppliers are evaluated when bStats collects data, so the language pie follows
        // later config reloads.
        metrics.addCustomChart(new SimplePie("storage_type", () -> dbManager.isSqlite() ? "sqlite" : "mysql"));
        metrics.addCustomChart(new SimplePie("language", () -> getConfig().getString("language", "zh_cn")));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Usage is shown before the permission check, so any sender sees it.
        if (args.length == 0) {
            sendUsage(sender, label);
            return true;
        }
        if (!sender.hasPermission("velnorex.admin")) {
            sender.sendMessage(Lang.t("messages.no-permission"));
            return true;
        }
        String action = args[0].toLowerCase();
        // give is handled before scope parsing because its second argument is a map id, not a
        // scope.
        if (action.equals("give")) {
            giveMap(sender, label, args);
            return true;
        }
        // reload/resetconfig 作用域: all / config / menu / lang
        String group = args.length >= 2 ? args[1].toLowerCase() : "all";
        boolean doConfig;
        boolean doMenu;
        boolean doLang;
        switch (group) {
            case "all" -> { doConfig = true; doMenu = true; doLang = true; }
            case "config" -> { doConfig = true; doMenu = false; doLang = false; }
            case "menu" -> { doConfig = false; doMenu = true; doLang = false; }
            case "lang" -> { doConfig = false; doMenu = false; doLang = true; }
            default -> { sendUsage(sender, label); return true; }
        }
        if (action.equals("reload")) {
            reloadGroups(sender, doConfig, doMenu, doLang);
        } else if (action.equals("resetconfig")) {
            List<String> resources = new ArrayList<>();
            if (doConfig) resources.add("config.yml");
            if (doMenu) for (String f : MENU_FILES) resources.add(f);
            if (doLang) for (String f : LANG_FILES) resources.add(f);
            // For resetconfig lang the list holds the thirteen LANG_FILES paths, while resetconfig
            // all puts config.yml and both menu files in front of them.
            resetFiles(sender, resources.toArray(new String[0]), doConfig, doMenu || doLang);
        } else {
            // Any other action gets usage, but only after a valid scope, since a bad scope has
            // already returned above.
            sendUsage(sender, label);
        }
        return true;
    }

    private static final String[] USAGE_KEYS = {
            "command.usage-reload-all", "command.usage-reload-menu", "command.usage-reload-lang",
            "command.usage-reload-config", "command.usage-reset-all", "command.usage-reset-menu",
            "command.usage-reset-lang", "command.usage-reset-config", "command.usage-give"};

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage(Lang.t("command.usage-title"));
        for (String key : USAGE_KEYS) {
            sender.sendMessage(Lang.msg(key, "{label}", label));
        }
    }

    /** /<label> give <id> [amount] — 按记录 ID 将地图副本放入玩家背包 */
    private void giveMap(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Lang.t("messages.player-only"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Lang.msg("command.usage-give", "{label}", label));
            return;
        }
        long id;
        try {
            // Hash signs are removed and spaces trimmed, so #12 and 12 both give id 12; text or a
            // value beyond long range ends in the invalid-id message.
            id = Long.parseLong(args[1].replace("#", "").trim());
        } catch (NumberFormatException ex) {
            sender.sendMessage(Lang.msg("messages.give-invalid-id", "{arg}", args[1]));
            return;
        }
        int amount = 1;
        if (args.length >= 3) {
            // A non-numeric amount silently keeps 1.
            try { amount = Integer.parseInt(args[2]); } catch (NumberFormatException ignored) {}
        }
        // Clamped to one stack: 0 or -5 becomes 1, and 100 becomes 64.
        amount = Math.max(1, Math.min(64, amount));

        Player p = (Player) sender;
        try {
            // The lookup runs on the calling thread; any exception from here on, a database error
            // included, ends in the give-failed message.
            MapDAO.MapRecord rec = mapDAO.getMap(id);
            if (rec == null) {
                sender.sendMessage(Lang.t("messages.record-missing"));
                return;
            }
            // 有完整颜色快照时用其重建地图, 否则直接复制存档物品
            ItemStack item = null;
            // A snapshot is used only when its length is exactly COLORS_LENGTH; if it is absent or
            // another length, or materialize returns null, a clone of the stored item is handed
            // out and the record's own item stays unchanged.
            if (rec.colors != null && rec.colors.length == MapSnapshots.COLORS_LENGTH) {
                item = MapSnapshots.materialize(id, rec.item, rec.colors, rec.scale, p.getWorld());
            }
            if (item == null) item = rec.item.clone();
            item.setAmount(amount);
            Utils.hidePlayerMarker(item);
            Utils.markSealedFromItem(item, p.getWorld().getName());
            HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(item);
            // What did not fit is dropped at the player's feet, so exactly amount maps are handed out.
            for (ItemStack rest : leftover.values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), rest);
            }
            sender.sendMessage(Lang.msg("messages.give-success", "{id}", Utils.formatId(id), "{amount}", String.valueOf(amount)));
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text null instead of failing.
            sender.sendMessage(Lang.msg("messages.give-failed", "{error}", String.valueOf(ex.getMessage())));
        }
    }

    /**
     * 选择性重载: 仅重新加载被选中的资源组
     * (每组为一个或多个资源路径, 如 menu 组 = conversion.yml + copy.yml)。
     */
    private void reloadGroups(CommandSender sender, boolean config, boolean menu, boolean lang) {
        // Lang and both GUIs are reloaded whatever the scope is, and only config.yml is gated. The
        // file list is just a report and names the configured language file.
        if (config) reloadConfig();
        Lang.load(this);
        MapConversionGUI.load(this);
        MapCopyGUI.load(this);
        Set<String> names = new LinkedHashSet<>();
        if (config) names.add("config.yml");
        if (menu) { names.add("menu/conversion.yml"); names.add("menu/copy.yml"); }
        // Read after any reloadConfig above, so a changed language key is reported under its new
        // name.
        if (lang) names.add("lang/" + getConfig().getString("language", "zh_cn") + ".yml");
        sender.sendMessage(Lang.msg("command.reloaded", "{files}", String.join(", ", names)));
        if (config) sender.sendMessage(Lang.t("command.restart-notice"));
    }

    /**
     * 重置资源组为内置默认值: 先备份现有文件,再释出打包默认值并重新加载。
     */
    private void resetFiles(CommandSender sender, String[] resources, boolean includesConfig, boolean reloadTexts) {
        // The stamp has one-second resolution, so two resets in the same second share a folder and
        // REPLACE_EXISTING overwrites the earlier copies.
        String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File backupDir = new File(getDataFolder(), "backups/" + stamp);
        for (String path : resources) {
            File current = new File(getDataFolder(), path);
            // A file missing on disk has nothing to back up but is still written from the bundled
            // default below.
            if (!current.exists()) continue;
            try {
                File backup = new File(backupDir, path);
                backup.getParentFile().mkdirs();
                Files.copy(current.toPath(), backup.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                sender.sendMessage(Lang.msg("command.backup-failed", "{file}", path, "{error}", String.valueOf(ex.getMessage())));
                return; // 备份失败则不覆盖,避免丢失原数据
            }
        }
        // Reached only after every existing file was backed up; replace set to true overwrites
        // user edits with the bundled version.
        for (String path : resources) {
            saveResource(path, true);
        }
        if (includesConfig) reloadConfig();
        // Lang and both menus are reloaded for every scope, even a config-only reset.
        Lang.load(this);
        MapConversionGUI.load(this);
        MapCopyGUI.load(this);
        sender.sendMessage(Lang.msg("command.reset-done", "{files}", String.join(", ", resources)));
        sender.sendMessage(Lang.msg("command.reset-backup", "{stamp}", stamp));
        if (includesConfig) sender.sendMessage(Lang.t("command.restart-notice"));
    }

    /** 仅在磁盘上不存在时释出资源, 避免覆盖用户已修改的文件。 */
    private void saveBundledResource(String path) {
        if (!new File(getDataFolder(), path).exists()) {
            saveResource(path, false);
        }
    }

    @Override
    public void onDisable() {
        // 卸载数据包过滤
        MapPacketFilter.shutdown();
        // dbManager is null when onEnable stopped at the economy check; the pool is closed only
        // after the packet filter is shut down.
        if (dbManager != null) dbManager.close();
        getLogger().info("VelnoRex disabled");
    }

    /**
     * Looks up Vault's Economy class by name and calls getRegistration and getProvider through
     * reflection. Without Vault, Class.forName throws and the catch returns false after a warning,
     * and a null registration means no plugin has registered an economy.
     */
    private boolean setupEconomy() {
        try {
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            Class<?> rspClass = Class.forName("org.bukkit.plugin.RegisteredServiceProvider");
            Method getRegistration = getServer().getServicesManager().getClass().getMethod("getRegistration", Class.class);
            Object rsp = getRegistration.invoke(getServer().getServicesManager(), economyClass);
            if (rsp == null) return false;
            Method getProvider = rspClass.getMethod("getProvider");
            economy = getProvider.invoke(rsp);
            return economy != null;
        } catch (Exception ex) {
            getLogger().warning("Vault 未找到或加载失败，部分功能可能不可用");
            return false;
        }
    }

    /**
     * All three may return null: instance before onEnable runs, and economy and DAO until the
     * economy check passes.
     */
    public static VelnoRex getInstance() { return instance; }
    public Object getEconomy() { return economy; }
    public MapDAO getMapDAO() { return mapDAO; }
}
