// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.map;

import java.util.List;
import org.bukkit.World;

public interface MapView {
    enum Scale {
        CLOSEST(0), CLOSE(1), NORMAL(2), FAR(3), FARTHEST(4);

        private final byte value;

        Scale(int value) { this.value = (byte) value; }

        public byte getValue() { return value; }
    }

    int getId();
    World getWorld();
    Scale getScale();
    void setScale(Scale scale);
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
    void setTrackingPosition(boolean trackingPosition);
    void setUnlimitedTracking(boolean unlimited);
}
