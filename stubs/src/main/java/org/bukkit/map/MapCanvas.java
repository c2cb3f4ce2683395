// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.map;

public interface MapCanvas {
    MapView getMapView();
    void setPixel(int x, int y, byte color);
    byte getPixel(int x, int y);
}
