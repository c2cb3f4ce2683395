// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}
