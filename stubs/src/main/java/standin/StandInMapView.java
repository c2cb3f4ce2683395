// Stand-in (stubs/): a map of a world. Its colours sit in a separate data object, as on a real server.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class StandInMapView implements MapView {
    public static final class MapData {
        final byte[] colors = new byte[128 * 128];
    }

    final MapData data = new MapData();
    private final int id;
    private final StandInWorld world;
    private Scale scale = Scale.CLOSEST;
    boolean trackingPosition = true;
    boolean unlimitedTracking;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<MapRenderer, Canvas> canvases = new HashMap<>();

    StandInMapView(int id, StandInWorld world) {
        this.id = id;
        this.world = world;
        renderers.add(new WorldRenderer());
    }

    @Override public int getId() { return id; }
    @Override public World getWorld() { return world; }
    @Override public Scale getScale() { return scale; }
    @Override public void setScale(Scale scale) { this.scale = scale; }
    @Override public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    /**
     * Unlike a real server, adding a renderer here does not call its initialize(this).
     */
    @Override public void addRenderer(MapRenderer renderer) { if (!renderers.contains(renderer)) renderers.add(renderer); }
    @Override public void setTrackingPosition(boolean value) { trackingPosition = value; }
    @Override public void setUnlimitedTracking(boolean value) { unlimitedTracking = value; }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        canvases.remove(renderer);
        return renderers.remove(renderer);
    }

    /** What the player sees: each renderer draws on its own canvas, later ones over earlier ones. */
    byte[] render(Player player) {
        byte[] out = new byte[128 * 128];
        for (MapRenderer renderer : renderers) {
            // Each renderer has one canvas, shared by every player, whereas a real server keeps a
            // separate canvas for each player when a renderer is contextual.
            Canvas canvas = canvases.computeIfAbsent(renderer, r -> new Canvas());
            renderer.render(this, canvas, player);
            for (int i = 0; i < out.length; i++) if (canvas.buffer[i] != 0) out[i] = canvas.buffer[i];
        }
        return out;
    }

    /** The server's own renderer: the colours the world gave the map. */
    private final class WorldRenderer extends MapRenderer {
        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            for (int i = 0; i < data.colors.length; i++) canvas.setPixel(i % 128, i / 128, data.colors[i]);
        }
    }

    private final class Canvas implements MapCanvas {
        final byte[] buffer = new byte[128 * 128];

        @Override public void setPixel(int x, int y, byte color) { if (x >= 0 && y >= 0 && x < 128 && y < 128) buffer[y * 128 + x] = color; }
    }
}
