/*
 * Captures a map item's 128×128 pixel array by reflection and rebuilds such snapshots as local map
 * views in a world, each tied to a global archive id. localMapCache maps each global id to
 * comma-separated "world:localId" entries and is persisted to snapshot_maps.yml, so the same local
 * view is reused across restarts. init must run before anything else: it sets the shared plugin
 * and file, loads the cache, schedules renderer restoration for cached ids, and registers a join
 * listener. Records are read from the plugin's MapDAO on an async task, while views and
 * inventories are changed only in tasks scheduled back on the main thread.
 */
package com.velnorex;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

public final class MapSnapshots {
    public static final int MAP_SIZE = 128;
    /**
     * 16384 bytes, one per pixel in row-major order, so index = y * 128 + x, which is the layout
     * SnapshotRenderer draws.
     */
    static final int COLORS_LENGTH = MAP_SIZE * MAP_SIZE;

    private static Plugin plugin;
    private static File storeFile;

    /**
     * Value example: "world:12,world_nether:40", meaning local view 12 in world and 40 in
     * world_nether for one global id.
     */
    private static final Map<Long, String> localMapCache = new HashMap<>();

    private MapSnapshots() {}

    /**
     * The colors array comes from capture as a clone, or straight from a DAO record, and is never
     * written afterwards by this code.
     */
    public static final class Snapshot {
        public final byte[] colors;
        public final int scale;
        Snapshot(byte[] colors, int scale) { this.colors = colors; this.scale = scale; }
    }

    // ===== 初始化 =====
    public static void init(Plugin host) {
        plugin = host;
        storeFile = new File(plugin.getDataFolder(), "snapshot_maps.yml");
        loadCache();
        restoreRenderers();
        Bukkit.getPluginManager().registerEvents(new InventorySyncListener(), plugin);
    }

    // ===== 抓取地图像素 =====
    public static Snapshot capture(ItemStack item) {
        // Null is returned for a non-map item, an unresolvable view, a view with no 16384-byte
        // array, or an all-zero (blank) array.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof MapMeta)) return null;
        MapView view = resolveView((MapMeta) meta);
        if (view == null) return null;

        byte[] colors = readColors(view);
        if (colors == null) return null;
        boolean any = false;
        for (byte b : colors) if (b != 0) { any = true; break; }
        if (!any) return null;
        int scale;
        try { scale = view.getScale().getValue(); } catch (Throwable ignored) { scale = 0; }
        // Clamps to the map scale range, so a reported 7 becomes 4 and a failing getScale becomes
        // 0.
        scale = Math.max(0, Math.min(4, scale));
        return new Snapshot(colors, scale);
    }

    /**
     * Tries the id lookup first and falls back to the view stored on the meta; any exception from
     * either path yields null.
     */
    private static MapView resolveView(MapMeta meta) {
        try {
            if (meta.hasMapId()) {
                MapView v = Bukkit.getMap(meta.getMapId());
                if (v != null) return v;
            }
            if (!meta.hasMapView()) return null;
            return meta.getMapView();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the object inside the view that holds the pixel data, then returns a copy of its first
     * 16384-byte byte[] field, walking superclasses. The copy keeps later drawing on the live map
     * from changing the snapshot.
     */
    private static byte[] readColors(MapView view) {
        try {
            Object mapData = findMapData(view);
            if (mapData == null) return null;
            for (Class<?> c = mapData.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == byte[].class) {
                        f.setAccessible(true);
                        Object arr = f.get(mapData);
                        if (arr instanceof byte[] && ((byte[]) arr).length == COLORS_LENGTH) {
                            return ((byte[]) arr).clone();
                        }
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            plugin.getLogger().warning("抓取地图像素失败: " + e);
            return null;
        }
    }

    /**
     * Scans non-static reference fields of the view and its superclasses and returns the first
     * value that itself owns a 16384-byte array, which readColors then reads.
     */
    private static Object findMapData(MapView view) throws IllegalAccessException {
        for (Class<?> c = view.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> type = f.getType();
                if (type.isPrimitive() || type.isArray() || type.isEnum()) continue;
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object val = f.get(view);
                if (val != null && findByteArrayField(val) != null) return val;
            }
        }
        return null;
    }

    /**
     * Returns the live array, not a copy; here it only serves as a presence test, and any
     * reflection failure gives null.
     */
    private static byte[] findByteArrayField(Object holder) {
        try {
            for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == byte[].class) {
                        f.setAccessible(true);
                        Object arr = f.get(holder);
                        if (arr instanceof byte[] && ((byte[]) arr).length == COLORS_LENGTH) return (byte[]) arr;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ===== 物化到世界 =====
    public static ItemStack materialize(long globalId, ItemStack base, byte[] colors, int scale, World world) {
        if (colors == null || colors.length != COLORS_LENGTH || world == null) return null;
        try {
            int localId = resolveLocalMapId(globalId, colors, scale, world);
            ItemStack out = base.clone();
            ItemMeta meta = out.getItemMeta();
            if (meta instanceof MapMeta) {
                remapMapId((MapMeta) meta, localId, world);
                out.setItemMeta(meta);
            }
            MapPacketFilter.markSealed(world.getName(), localId);
            return out;
        } catch (Throwable e) {
            plugin.getLogger().warning("生成快照地图失败 (编号 " + globalId + "): " + e);
            return null;
        }
    }

    /**
     * Example: cache "world:12,nether:40" and world "world" checks view 12 and keeps others =
     * ",nether:40". If view 12 is gone or in another world, createMap returns e.g. 57 and the
     * cache becomes "world:57,nether:40", saved at once. A missing key splits to one empty string,
     * which has no colon and is skipped.
     */
    private static int resolveLocalMapId(long globalId, byte[] colors, int scale, World world) {
        MapView view = null;
        // 每个世界各记一项 "world:localId"，以逗号分隔
        String others = "";
        for (String cached : localMapCache.getOrDefault(globalId, "").split(",")) {
            int idx = cached.indexOf(':');
            if (idx >= 0) {
                String cachedWorld = cached.substring(0, idx);
                // A non-numeric id throws here, and materialize catches it and returns null.
                int cachedId = Integer.parseInt(cached.substring(idx + 1));
                if (world.getName().equals(cachedWorld)) view = getMapView(cachedId, world);
                else others += "," + cached;
            }
        }
        if (view == null) {
             view = Bukkit.createMap(world);
             localMapCache.put(globalId, world.getName() + ":" + view.getId() + others);
             saveCache();
        }
        attachRenderer(view, colors, scale);
        return view.getId();
    }

    /**
     * Rejects a view bound to a different world, but accepts one whose world is null or whose
     * getWorld throws.
     */
    private static MapView getMapView(int localId, World expectedWorld) {
        MapView view;
        try { view = Bukkit.getMap(localId); } catch (Throwable e){ return null; }
        if (view == null) return null;
        try {
            World viewWorld = view.getWorld();
            if (viewWorld == null || viewWorld.equals(expectedWorld)) return view;
            return null;
        } catch (Throwable ignored) { return view; }
    }

    /**
     * A view that already has a SnapshotRenderer keeps it as is, so the colors passed in only take
     * effect on a view without one; scale and tracking are applied on every call.
     */
    private static void attachRenderer(MapView view, byte[] colors, int scale) {
        boolean hasSnapshot = false;
        for (MapRenderer renderer : view.getRenderers()) {
            if (renderer instanceof SnapshotRenderer) {
                hasSnapshot = true;
                break;
            }
        }
        if (!hasSnapshot) {
            // Iterates a copy because removeRenderer changes the list being read.
            for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
                view.removeRenderer(renderer);
            }
            view.addRenderer(new SnapshotRenderer(colors));
        }
        applyScale(view, scale);
        disableTracking(view);
    }

    /**
     * Picks the Scale constant whose value matches; with no match the view keeps its current
     * scale.
     */
    private static void applyScale(MapView view, int value) {
        try {
            for (MapView.Scale s : MapView.Scale.values()) {
                if (s.getValue() == value) {
                    if (view.getScale() != s) view.setScale(s);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void disableTracking(MapView view) {
        try {
            // Called by reflection because older APIs lack these methods; if the first call fails,
            // the second is not attempted.
            view.getClass().getMethod("setTrackingPosition", boolean.class).invoke(view, false);
            view.getClass().getMethod("setUnlimitedTracking", boolean.class).invoke(view, false);
        } catch (Throwable ignored) {}
    }

    private static void remapMapId(MapMeta meta, int localId, World world) {
        try {
            // If setMapId throws, the view is looked up and set directly instead.
            meta.setMapId(localId);
        } catch (Throwable e) {
            MapView view = Bukkit.getMap(localId);
            if (view != null) meta.setMapView(view);
        }
    }

    /**
     * super(false) makes the renderer non-contextual, so one canvas serves all players. The
     * painted set draws each canvas once, and its weak keys let discarded canvases be collected.
     * Zero bytes are skipped, leaving those pixels untouched.
     */
    public static final class SnapshotRenderer extends MapRenderer {
        private final byte[] colors;
        private final Set<MapCanvas> painted = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
        SnapshotRenderer(byte[] colors) { super(false); this.colors = colors; }
        @Override public void render(MapView map, MapCanvas canvas, Player player) {
            if (!painted.add(canvas)) return;
            for (int i = 0; i < COLORS_LENGTH; i++) {
                byte b = colors[i];
                // Example: i = 130 gives x = 130 % 128 = 2 and y = 130 / 128 = 1.
                if (b != 0) canvas.setPixel(i % MAP_SIZE, i / MAP_SIZE, b);
            }
        }
    }

    /**
     * Reads every cached id's record off the main thread, then re-attaches renderers on the main
     * thread to each cached world:localId whose world is loaded and whose view still exists.
     * Records that are missing or of the wrong length, and malformed entries, are skipped one by
     * one.
     */
    private static void restoreRenderers() {
        if (!(plugin instanceof VelnoRex)) return;
        final VelnoRex main = (VelnoRex) plugin;
        final List<Long> ids = new ArrayList<>(localMapCache.keySet());
        if (ids.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final List<RestoreEntry> entries = new ArrayList<>();
            for (Long globalId : ids) {
                try {
                    MapDAO.MapRecord rec = main.getMapDAO().getMap(globalId);
                    if (rec == null || rec.colors == null || rec.colors.length != COLORS_LENGTH) continue;
                    entries.add(new RestoreEntry(globalId, rec.colors, rec.scale));
                } catch (Throwable ignored) {}
            }
            if (entries.isEmpty()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (RestoreEntry entry : entries) {
                    String cachedAll = localMapCache.get(entry.globalId);
                    if (cachedAll == null) continue;
                    for (String cached : cachedAll.split(",")) {
                        try {
                            int idx = cached.indexOf(':');
                            if (idx < 0) continue;
                            World world = Bukkit.getWorld(cached.substring(0, idx));
                            int localId = Integer.parseInt(cached.substring(idx + 1));
                            if (world == null) continue;
                            MapView view = getMapView(localId, world);
                            if (view != null) attachRenderer(view, entry.colors, entry.scale);
                        } catch (Throwable ignored) {}
                    }
                }
            });
        });
    }
    private static final class RestoreEntry {
        final long globalId; final byte[] colors; final int scale;
        RestoreEntry(long globalId, byte[] colors, int scale) {
            this.globalId = globalId; this.colors = colors; this.scale = scale;
        }
    }

    // ===== 背包同步 =====
    public static final class InventorySyncListener implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            final Player p = event.getPlayer();
            // 30 ticks, 1.5 seconds at the standard 20 ticks per second, pass before the inventory
            // is read.
            Bukkit.getScheduler().runTaskLater(plugin, () -> syncInventory(p), 30L);
        }
    }

    /**
     * Records the slots in the inventory and ender chest that hold filled maps with a global id,
     * loads each distinct id's record once asynchronously, then remaps those slots on the main
     * thread. The player's world at that later moment is the target, and nothing happens if the
     * player has gone offline.
     */
    private static void syncInventory(final Player p) {
        if (!(plugin instanceof VelnoRex) || !p.isOnline()) return;
        final Map<Integer, Long> slots = new HashMap<>();
        final Map<Integer, Long> enderSlots = new HashMap<>();
        final PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            Long globalId = readMapGlobalId(inv.getItem(i));
            if (globalId != null) slots.put(i, globalId);
        }
        final Inventory ender = p.getEnderChest();
        for (int i = 0; i < ender.getSize(); i++) {
            Long globalId = readMapGlobalId(ender.getItem(i));
            if (globalId != null) enderSlots.put(i, globalId);
        }
        if (slots.isEmpty() && enderSlots.isEmpty()) return;
        final Set<Long> allIds = new HashSet<>();
        allIds.addAll(slots.values());
        allIds.addAll(enderSlots.values());
        final VelnoRex main = (VelnoRex) plugin;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final Map<Long, Snapshot> snapshots = new HashMap<>();
            for (Long globalId : allIds) {
                try {
                    MapDAO.MapRecord rec = main.getMapDAO().getMap(globalId);
                    if (rec != null && rec.colors != null && rec.colors.length == COLORS_LENGTH) {
                        snapshots.put(globalId, new Snapshot(rec.colors, rec.scale));
                    }
                } catch (Throwable ignored) {}
            }
            if (snapshots.isEmpty()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                remapSlots(p.getWorld(), inv, slots, snapshots);
                remapSlots(p.getWorld(), ender, enderSlots, snapshots);
            });
        });
    }

    private static Long readMapGlobalId(ItemStack it) {
        if (it == null || it.getType() != Material.FILLED_MAP) return null;
        return Utils.readMapId(it);
    }

    /**
     * Slots are re-read because the inventory may have changed during the async load; slots that
     * are empty or no longer hold a filled map are skipped. Each replaced item also gets
     * Utils.hidePlayerMarker.
     */
    private static void remapSlots(World world, Inventory target,
                                   Map<Integer, Long> slots, Map<Long, Snapshot> snapshots) {
        for (Map.Entry<Integer, Long> e : slots.entrySet()) {
            Snapshot snap = snapshots.get(e.getValue());
            if (snap == null) continue;
            ItemStack current = target.getItem(e.getKey());
            if (current == null || current.getType() != Material.FILLED_MAP) continue;
            ItemStack remapped = materialize(e.getValue(), current, snap.colors, snap.scale, world);
            if (remapped != null) {
                Utils.hidePlayerMarker(remapped);
                target.setItem(e.getKey(), remapped);
            }
        }
    }

    // ===== 内部持久化 =====
    private static void loadCache() {
        // Reads the "maps" section; keys must parse as longs and values without a colon are
        // dropped. A bad key throws, is logged, and stops loading the keys after it.
        if (!storeFile.exists()) return;
        try {
            ConfigurationSection sec = YamlConfiguration.loadConfiguration(storeFile).getConfigurationSection("maps");
            if (sec == null) return;
            for (String key : sec.getKeys(false)) {
                String value = sec.getString(key);
                if (value != null && value.indexOf(':') >= 0)
                    localMapCache.put(Long.parseLong(key), value);
            }
        } catch (Throwable e) { plugin.getLogger().warning("读取 snapshot_maps.yml 失败: " + e.getMessage()); }
    }

    /**
     * Rewrites the whole file from the in-memory cache on each call.
     */
    private static synchronized void saveCache() {
        try {
            YamlConfiguration yml = new YamlConfiguration();
            for (Map.Entry<Long, String> e : localMapCache.entrySet()) {
                yml.set("maps." + e.getKey(), e.getValue());
            }
            yml.save(storeFile);
        } catch (Throwable e) { plugin.getLogger().warning("保存 snapshot_maps.yml 失败: " + e.getMessage()); }
    }
}
