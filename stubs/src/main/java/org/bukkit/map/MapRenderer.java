// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    public MapRenderer() {}
    /** Contextual renderers draw for each player apart; the stand-in server keeps one canvas per renderer either way. */
    public MapRenderer(boolean contextual) {}
    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
