/*
 * Static helpers for display formatting, '&' color codes, and map items: reading a map's archive
 * id from a persistent data tag or from "#digits" in its display name, writing that tag, hiding
 * player markers, and passing a map's data id to MapPacketFilter. APIs not present on every server
 * version are reached by reflection, and failures are silently ignored.
 */
package com.velnorex;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Utils {

    public static String formatId(long id) {
        // Pads to at least five digits: 42 gives "#00042", while 1234567 stays "#1234567".
        return String.format("#%05d", id);
    }

    public static String formatTime(LocalDateTime t) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return t.format(fmt);
    }

    public static String color(String s) {
        // Null passes through as null; the list version keeps null elements as null and turns a
        // null list into an empty one.
        if (s == null) return null;
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    public static java.util.List<String> colorList(java.util.List<String> input) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (input != null) {
            for (String s : input) out.add(color(s));
        }
        return out;
    }

    // 在地图物品展示名称中标记归档编号的格式："#数字"
    private static final Pattern MAP_ID_PATTERN = Pattern.compile("#(\\d+)");
    /** 读取物品上的地图归档编号：优先读PDC标签，再兜底读展示名称中的编号。 */
    public static Long readMapId(ItemStack item) {
        // The tag wins over the name. For a name like "Map #0042", the first match gives 42.
        // Digits too long for a long give null rather than throwing.
        if (item == null || !item.hasItemMeta()) return null;
        Long tagged = getMapIdTag(item.getItemMeta());
        if (tagged != null) return tagged;
        if (!item.getItemMeta().hasDisplayName()) return null;
        String name = ChatColor.stripColor(item.getItemMeta().getDisplayName());
        Matcher m = MAP_ID_PATTERN.matcher(name);
        if (m.find()) {
            try { return Long.parseLong(m.group(1)); }
            catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }

    /** 通过反射读取地图物品上的PDC编号标签，不支持或不存在时返回 null。 */
    static Long getMapIdTag(ItemMeta meta) {
        try {
            // Any missing class or method, or a stored value that isn't a Long, ends in the catch
            // and returns null.
            Object pdc = meta.getClass().getMethod("getPersistentDataContainer").invoke(meta);
            Class<?> pdtClass = Class.forName("org.bukkit.persistence.PersistentDataType");
            Object longType = pdtClass.getField("LONG").get(null);
            Object result = pdc.getClass().getMethod("get", NamespacedKey.class, pdtClass)
                    .invoke(pdc, VelnoRex.MAP_ID_KEY, longType);
            return result != null ? (Long) result : null;
        } catch (Throwable ignored) { return null; }
    }

    /** 通过反射把编号写入PDC标签，不支持时静默跳过。 */
    static void setMapIdTag(ItemMeta meta, long id) {
        try {
            Object pdc = meta.getClass().getMethod("getPersistentDataContainer").invoke(meta);
            Class<?> pdtClass = Class.forName("org.bukkit.persistence.PersistentDataType");
            Object longType = pdtClass.getField("LONG").get(null);
            // Writes under the same VelnoRex.MAP_ID_KEY and LONG type that getMapIdTag reads.
            pdc.getClass().getMethod("set", NamespacedKey.class, pdtClass, Object.class)
                    .invoke(pdc, VelnoRex.MAP_ID_KEY, longType, id);
        } catch (Throwable ignored) { }
    }

    /**
     * 防止地图上显示玩家标记：关闭 MapView 的位置追踪，并清除物品上的 MAP_DECORATIONS 组件。
     * 找不到相关 API 时静默跳过。
     */
    public static void hidePlayerMarker(ItemStack item) {
        if (item == null) return;
        disableMapViewTracking(item);
        stripMapDecorationsComponent(item);
    }

    /** 关闭 MapView 上的位置追踪开关，使地图不再绘制玩家标记。 */
    private static void disableMapViewTracking(ItemStack item) {
        // Resolves the view in the same order as MapSnapshots.resolveView: id lookup first, then
        // the meta's own view.
        if (!(item.getItemMeta() instanceof org.bukkit.inventory.meta.MapMeta)) return;
        org.bukkit.inventory.meta.MapMeta meta = (org.bukkit.inventory.meta.MapMeta) item.getItemMeta();
        org.bukkit.map.MapView view = null;
        if (meta.hasMapId()) view = org.bukkit.Bukkit.getMap(meta.getMapId());
        if (view == null && meta.hasMapView()) view = meta.getMapView();
        if (view == null) return;
        try {
            view.getClass().getMethod("setTrackingPosition", boolean.class).invoke(view, false);
            view.getClass().getMethod("setUnlimitedTracking", boolean.class).invoke(view, false);
        } catch (Throwable ignored) {
            // 老 Bukkit 无这些方法，跳过
        }
    }

    /** 反射清空已存的 MAP_DECORATIONS 组件。 */
    private static void stripMapDecorationsComponent(ItemStack item) {
        try {
            // These are Paper data component classes; without them the ClassNotFoundException
            // branch skips the step.
            Class<?> typesClass = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
            Class<?> componentType = Class.forName("io.papermc.paper.datacomponent.DataComponentType");

            Object mapDecorationsType = typesClass.getField("MAP_DECORATIONS").get(null);

            Method hasData = item.getClass().getMethod("hasData", componentType);
            // The component is removed only when present on the item.
            if (Boolean.TRUE.equals(hasData.invoke(item, mapDecorationsType))) {
                Method unsetData = item.getClass().getMethod("unsetData", componentType);
                unsetData.invoke(item, mapDecorationsType);
            }
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            // 老 Bukkit 或无该 API，跳过
        } catch (Throwable e) {
            // 反射失败不打扰玩家
        }
    }

    /** 从地图物品读取 dataId 并标记为受保护。 */
    public static void markSealedFromItem(ItemStack item, String worldName) {
        if (item == null || !(item.getItemMeta() instanceof org.bukkit.inventory.meta.MapMeta)) return;
        org.bukkit.inventory.meta.MapMeta meta = (org.bukkit.inventory.meta.MapMeta) item.getItemMeta();
        // -1 when the meta has neither an id nor a view, and nothing is marked then.
        int dataId = meta.hasMapId() ? meta.getMapId() : (meta.hasMapView() ? meta.getMapView().getId() : -1);
        if (dataId >= 0) MapPacketFilter.markSealed(worldName, dataId);
    }
}
