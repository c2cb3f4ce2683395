// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit;

public enum Material {
    AIR, STONE, PAPER, DIAMOND, EMERALD, GOLD_INGOT, TNT, BARRIER, MAP, FILLED_MAP,
    BLACK_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE;

    public static Material matchMaterial(String name) {
        String n = name.toUpperCase().replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        for (Material m : values()) if (m.name().equals(n)) return m;
        return null;
    }
}
