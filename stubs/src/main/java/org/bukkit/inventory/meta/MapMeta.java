// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapId();
    int getMapId();
    void setMapId(int id);
    boolean hasMapView();
    MapView getMapView();
    void setMapView(MapView map);
}
