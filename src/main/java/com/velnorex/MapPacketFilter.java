/*
 * Keeps a set of sealed maps as "world:mapId" strings, saved in sealed_maps.yml. It adds a Netty
 * handler to each player's connection pipeline, just before "packet_handler". Every outbound
 * message goes through MarkerFilter to PacketAccess.scrub. scrub finds map data packets by class
 * name, reads the map id by reflection and, for a sealed map, clears the tracking flag and removes
 * icons whose type name has PLAYER or FRAME in it. init must run first: it sets the plugin and the
 * store file that the other methods use, loads the set, registers the join/quit listener, adds the
 * handler for players already online, and only then sets active. The player's Channel is found by
 * walking server fields by type name, not by field name.
 */
package com.velnorex;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * 给每个玩家注入一个 Netty 出站包过滤器，对"已封印"地图的地图数据包：
 *   - 把 tracking 字段置为 false；
 *   - 从图标容器里剔除类型名含 PLAYER 或 FRAME 的图标。
 * 非封印地图与非地图包原样放行。
 * 封印列表存于 sealed_maps.yml。init/shutdown 安全，注入失败只记一次日志。
 */
public final class MapPacketFilter {

    /**
     * Used both to check whether the handler is already present, which keeps inject from adding it
     * twice, and to remove it.
     */
    private static final String HANDLER_NAME = "emm_map_frame_filter";
    private static Plugin plugin;
    /**
     * Set last in init and cleared in shutdown; markSealed and shutdown do nothing while it is
     * false.
     */
    private static volatile boolean active = false;
    /**
     * Set by the first injection failure, so only one warning is logged.
     */
    private static boolean loggedUnsupported = false;

    /** 封印注册表："worldName:mapId"。 */
    private static final java.util.Set<String> sealed =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Both loadSealed and saveSealed use this file, so it has to be set before either of them
     * runs.
     */
    private static File storeFile;

    public static void init(Plugin pl) {
        plugin = pl;
        storeFile = new File(plugin.getDataFolder(), "sealed_maps.yml");
        loadSealed();
        Bukkit.getPluginManager().registerEvents(new JoinQuitListener(), plugin);
        // Players already online when init runs get the handler now; later joins get it through
        // JoinQuitListener.
        for (Player p : Bukkit.getOnlinePlayers()) inject(p);
        active = true;
    }

    /** 把一个地图标记为"已封印"。幂等。 */
    public static void markSealed(String worldName, int mapId) {
        // Before init or after shutdown the call is dropped and nothing is recorded. Set.add
        // returns false for a key already present, so the file is rewritten only when a new key is
        // added.
        if (!active) return;
        // 新增时落盘，使重启后仍封印
        if (sealed.add(worldName + ":" + mapId)) saveSealed();
    }

    /**
     * Removes the handler from every online player. The sealed set and its file stay as they are.
     */
    public static void shutdown() {
        if (!active) return;
        for (Player p : Bukkit.getOnlinePlayers()) remove(p);
        active = false;
    }

    private static void loadSealed() {
        // With no file the set stays as it is. Loading only adds keys and never clears them.
        if (!storeFile.exists()) return;
        try {
            sealed.addAll(org.bukkit.configuration.file.YamlConfiguration
                .loadConfiguration(storeFile).getStringList("sealed"));
        } catch (Throwable t) {
            plugin.getLogger().warning("读取 sealed_maps.yml 失败: " + t.getMessage());
        }
    }

    /**
     * Synchronized so that two saves do not write the file at the same time. Each save writes a
     * copy of the whole set.
     */
    private static synchronized void saveSealed() {
        try {
            org.bukkit.configuration.file.YamlConfiguration yml =
                new org.bukkit.configuration.file.YamlConfiguration();
            yml.set("sealed", new ArrayList<>(sealed));
            yml.save(storeFile);
        } catch (Throwable t) {
            plugin.getLogger().warning("保存 sealed_maps.yml 失败: " + t.getMessage());
        }
    }

    public static class JoinQuitListener implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent e) {
            // 延迟 10 tick 再注入
            Bukkit.getScheduler().runTaskLater(plugin, () -> inject(e.getPlayer()), 10L);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent e) {
            // The removal itself runs later, on the channel's event loop.
            remove(e.getPlayer());
        }
    }

    // ---------- 注入/移除（尽力反射，失败安全） ----------
    private static void inject(Player player) {
        // The channel is looked up on the calling thread, but the pipeline change is queued on the
        // channel's own event loop, so it runs in order with that channel's I/O.
        try {
            Channel channel = findChannel(player);
            // A missing channel is turned into an exception so that it reaches warnOnce like any
            // other reflection failure.
            if (channel == null) throw new NoSuchFieldException("Channel");
            channel.eventLoop().execute(() -> {
                try {
                    // Errors inside this task, such as no handler named packet_handler, are
                    // dropped without a log entry.
                    if (channel.pipeline().get(HANDLER_NAME) == null) {
                        channel.pipeline().addBefore("packet_handler", HANDLER_NAME,
                            new MarkerFilter(player.getUniqueId()));
                    }
                } catch (Throwable ignored) {}
            });
        } catch (Throwable t) {
            warnOnce(player, t);
        }
    }

    /**
     * All failures are ignored, including when no channel is found.
     */
    private static void remove(Player player) {
        try {
            Channel channel = findChannel(player);
            if (channel == null) return;
            channel.eventLoop().execute(() -> {
                try {
                    if (channel.pipeline().get(HANDLER_NAME) != null) {
                        channel.pipeline().remove(HANDLER_NAME);
                    }
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /** 通过 nms 字段结构取到出站 Channel。 */
    private static Channel findChannel(Player player) throws Exception {
        // Reaches the server-side player object through its public getHandle method.
        Method getHandle = player.getClass().getMethod("getHandle");
        Object nmsPlayer = getHandle.invoke(player);
        // 连接对象：按"字段类型名后缀"定位
        Object conn = findFieldValue(nmsPlayer, "PlayerConnection");
        // Looks first for a field whose type name ends in PlayerConnection, then for one ending in
        // PacketListener.
        if (conn == null) conn = findFieldValue(nmsPlayer, "PacketListener");
        if (conn == null) return null;
        Object netMan = findFieldValue(conn, "Connection");
        if (netMan == null) netMan = findFieldValue(conn, "NetworkManager");
        // When no connection-manager field is found, the Channel field is searched for on the
        // connection object itself.
        if (netMan == null) netMan = conn;
        // Only fields declared exactly as Channel match; a field declared as a Channel subclass is
        // not matched.
        Object channel = findFieldValueOfType(netMan, Channel.class);
        return (channel instanceof Channel) ? (Channel) channel : null;
    }

    /**
     * Public fields, including inherited ones, are searched first, then every field declared on
     * the holder's own class, but not its superclasses.
     */
    private static Object findFieldValue(Object holder, String classNameSuffix) throws Exception {
        Object v = scanFields(holder, classNameSuffix, false);
        return (v != null) ? v : scanFields(holder, classNameSuffix, true);
    }

    private static Object scanFields(Object holder, String suffix, boolean declared) {
        java.lang.reflect.Field[] fields = declared
            ? holder.getClass().getDeclaredFields()
            : holder.getClass().getFields();
        // The first non-null value wins, in the order the array lists the fields; null values and
        // access failures move on to the next field.
        for (java.lang.reflect.Field f : fields) {
            if (f.getType().getSimpleName().endsWith(suffix)) {
                try {
                    if (declared) f.setAccessible(true);
                    Object v = f.get(holder);
                    if (v != null) return v;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static Object findFieldValueOfType(Object holder, Class<?> type) throws Exception {
        // Unlike scanFields, this walks the whole superclass chain, and an access failure here
        // reaches the caller.
        for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == type) {
                    f.setAccessible(true);
                    Object v = f.get(holder);
                    if (v != null) return v;
                }
            }
        }
        return null;
    }

    /**
     * Only the first failing player is named; later failures are silent for the rest of the server
     * run.
     */
    private static void warnOnce(Player p, Throwable t) {
        if (!loggedUnsupported) {
            loggedUnsupported = true;
            plugin.getLogger().warning("无法为 " + p.getName() + " 注入地图包过滤器（标记过滤在该端可能无效）: " + t);
        }
    }

    // ---------- 过滤器 ----------
    private static class MarkerFilter extends ChannelDuplexHandler {
        /**
         * Identifies the viewer, whose current world is looked up each time a packet is sent.
         */
        private final java.util.UUID uuid;
        MarkerFilter(java.util.UUID uuid) { this.uuid = uuid; }

        /**
         * scrub changes the packet in place before it is passed on, and any error it throws is
         * swallowed, so every message is still written.
         */
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // 只处理"已封印"地图的地图包；出错时包照常发送
            try { PacketAccess.scrub(msg, uuid); } catch (Throwable ignored) {}
            super.write(ctx, msg, promise);
        }
    }

    /**
     * 某地图是否已封印：先按 "world:mapId" 精确匹配，
     * 否则按后缀 ":mapId" 匹配任意世界。
     */
    static boolean isSealedMap(String world, int mapId) {
        // Any key with this id matches, whatever its world. With {"world:5"}, a viewer in another
        // world with map 5 fails the exact check but matches the suffix ":5". Map 15 does not
        // match, because "world:5" does not end with ":15". This runs on Netty threads while the
        // main thread may add keys, and the concurrent key set allows iteration during those
        // additions.
        if (world != null && sealed.contains(world + ":" + mapId)) return true;
        String suffix = ":" + mapId;
        for (String key : sealed) if (key.endsWith(suffix)) return true;
        return false;
    }

    /**
     * 反射处理 clientbound 地图数据包：读 mapId，对已封印地图关闭 tracking
     * 并从图标容器里剔除 PLAYER/FRAME 类图标。不假设字段名，按类型定位。
     */
    private static final class PacketAccess {
        /**
         * Cached for the last packet class resolved; resolve rebuilds the cache when a different
         * class arrives.
         */
        private static volatile Class<?> seenClass;
        private static volatile java.lang.reflect.Field idField, trackingField, decorationsField;

        static void scrub(Object packet, java.util.UUID viewerUuid) throws Exception {
            String simple = packet.getClass().getSimpleName();
            // Any other message returns here before any reflection takes place.
            if (!(simple.equals("PacketPlayOutMap") || simple.equals("ClientboundMapItemDataPacket"))) return;

            resolve(packet.getClass());
            if (idField == null) return;
            idField.setAccessible(true);
            int mapId = idField.getInt(packet);
            // Negative ids are passed through unchanged.
            if (mapId < 0) return;
            // 非封印地图原样放行
            Player viewer = Bukkit.getPlayer(viewerUuid);
            // An offline viewer gives a null world, which leaves only the suffix match.
            String world = (viewer != null) ? viewer.getWorld().getName() : null;
            if (!isSealedMap(world, mapId)) return;

            // 封印地图统一置 tracking=false
            if (trackingField != null) {
                trackingField.setAccessible(true);
                trackingField.setBoolean(packet, false);
            }
            // 剔除 PLAYER/FRAME 类图标
            if (decorationsField != null) {
                decorationsField.setAccessible(true);
                scrubDecorations(packet, decorationsField);
            }
        }

        private static synchronized void resolve(Class<?> c) {
            if (c == seenClass) return;
            // mapId：按常见字段名找，找不到取首个 int 字段
            idField = findIntField(c, "mapId", "id", "a");
            if (idField == null) {
                for (java.lang.reflect.Field f : c.getDeclaredFields())
                    if (f.getType() == int.class) { idField = f; break; }
            }
            trackingField = null;
            // Takes the first boolean field whose name contains "tracking" in any case; if there
            // is none, tracking is left unchanged.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == boolean.class && f.getName().toLowerCase().contains("tracking")) {
                    trackingField = f; break;
                }
            }
            // 图标容器字段：Collection / 对象数组 / Optional<...> / Map
            decorationsField = null;
            for (String name : new String[]{"decorations", "icons", "mapDecorations"}) {
                try { decorationsField = c.getDeclaredField(name); break; }
                catch (NoSuchFieldException ignored) {}
            }
            // A named field whose type is not a container is dropped in favour of the first
            // declared field that has a container type.
            if (decorationsField == null || !isDecorationContainer(decorationsField.getType())) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (isDecorationContainer(f.getType())) { decorationsField = f; break; }
                }
            }
            // Set only after all three fields are filled, so the early return at the top implies a
            // complete lookup for this class.
            seenClass = c;
        }

        private static java.lang.reflect.Field findIntField(Class<?> c, String... names) {
            for (String n : names) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(n);
                    if (f.getType() == int.class) return f;
                } catch (NoSuchFieldException ignored) {}
            }
            return null;
        }

        private static boolean isDecorationContainer(Class<?> t) {
            // Arrays of primitives are excluded because their elements cannot be icon objects.
            boolean objectArray = t.isArray() && !t.getComponentType().isPrimitive();
            return Collection.class.isAssignableFrom(t) || objectArray
                || Map.class.isAssignableFrom(t) || Optional.class.isAssignableFrom(t);
        }

        /** 从包的图标容器字段里剔除位置标记图标，只在有改动时写回。 */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private static void scrubDecorations(Object packet, java.lang.reflect.Field field) throws Exception {
            Object value = field.get(packet);
            if (value == null) return;
            // Only an Optional that holds a Collection is filtered; an empty Optional or one
            // holding anything else is left alone.
            if (value instanceof Optional) {
                Optional<Object> opt = (Optional<Object>) value;
                if (!opt.isPresent()) return;
                Object inner = opt.get();
                if (inner instanceof Collection) {
                    List<Object> kept = filterCollection((Collection<Object>) inner);
                    // A changed collection is written back as an ArrayList, wrapped again in an
                    // Optional.
                    if (kept != null) field.set(packet, Optional.of(kept));
                }
            } else if (value instanceof Collection) {
                List<Object> kept = filterCollection((Collection<Object>) value);
                if (kept != null) field.set(packet, kept);
            } else if (value instanceof Map) {
                Map<Object, Object> map = (Map<Object, Object>) value;
                // LinkedHashMap keeps the original entry order for the entries that remain.
                Map<Object, Object> kept = new java.util.LinkedHashMap<>();
                boolean changed = false;
                for (Map.Entry<Object, Object> e : map.entrySet()) {
                    if (isPositionMarker(e.getValue())) { changed = true; continue; }
                    kept.put(e.getKey(), e.getValue());
                }
                if (changed) field.set(packet, kept);
            } else if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
                Object[] arr = (Object[]) value;
                List<Object> kept = new ArrayList<>(arr.length);
                for (Object icon : arr) if (!isPositionMarker(icon)) kept.add(icon);
                if (kept.size() != arr.length) {
                    // The new array keeps the original component type so that it can be assigned
                    // back to the same field.
                    Object newArr = java.lang.reflect.Array.newInstance(arr.getClass().getComponentType(), kept.size());
                    for (int i = 0; i < kept.size(); i++) java.lang.reflect.Array.set(newArr, i, kept.get(i));
                    field.set(packet, newArr);
                }
            }
        }

        private static List<Object> filterCollection(Collection<Object> icons) {
            // A null result means nothing changed, so the caller leaves the field alone; an empty
            // input returns that at once.
            if (icons.isEmpty()) return null;
            List<Object> kept = new ArrayList<>(icons.size());
            boolean changed = false;
            for (Object icon : icons) {
                if (isPositionMarker(icon)) { changed = true; continue; }
                kept.add(icon);
            }
            return changed ? kept : null;
        }

        /** 图标类型名含 PLAYER 或 FRAME 即视为位置标记。 */
        private static boolean isPositionMarker(Object icon) {
            if (icon == null) return false;
            Object type = readIconType(icon);
            // Only enum constants are checked; the text can appear anywhere in the name. A
            // non-enum or unreadable type counts as no marker, so the icon is kept.
            if (type instanceof Enum) {
                String n = ((Enum<?>) type).name();
                return n.contains("PLAYER") || n.contains("FRAME"); // 玩家箭头类与展示框类图标
            }
            return false;
        }

        /** 图标类型：依次尝试 type()、getType()，最后找名为 Type 或含 DecorationType 的枚举字段。 */
        private static Object readIconType(Object icon) {
            // The first lookup that succeeds returns its result, even one that is not an enum.
            try {
                Method m = icon.getClass().getMethod("type");
                m.setAccessible(true);
                return m.invoke(icon);
            } catch (Throwable ignored) {}
            try { // bukkit MapCursor#getType
                Method m = icon.getClass().getMethod("getType");
                return m.invoke(icon);
            } catch (Throwable ignored) {}
            // As a last resort, walks the superclass chain for an enum-typed field whose type is
            // named Type or contains DecorationType.
            for (Class<?> c = icon.getClass(); c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getType().isEnum() && (f.getType().getSimpleName().equals("Type")
                            || f.getType().getSimpleName().contains("DecorationType"))) {
                        try { f.setAccessible(true); return f.get(icon); } catch (Throwable ignored) {}
                    }
                }
            }
            return null;
        }
    }
}
