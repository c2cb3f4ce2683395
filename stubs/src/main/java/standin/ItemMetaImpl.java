// Stand-in (stubs/): the server's item meta, behind the Bukkit ItemMeta and MapMeta types.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemMetaImpl implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private DataContainer container = new DataContainer();

    /**
     * Only FILLED_MAP gets a specialised meta here, while Bukkit's item factory also gives other
     * materials, such as books or potions, their own meta classes.
     */
    public static ItemMetaImpl create(Material type) { return type == Material.FILLED_MAP ? new MapMetaImpl() : new ItemMetaImpl(); }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public DataContainer getPersistentDataContainer() { return container; }

    public boolean isEmpty() { return serialize().isEmpty(); }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", new ArrayList<>(lore));
        if (!container.values.isEmpty()) out.put("pdc", new LinkedHashMap<>(container.values));
        return out;
    }

    @SuppressWarnings("unchecked")
    public static ItemMetaImpl deserialize(Material type, Map<String, Object> map) {
        ItemMetaImpl meta = create(type);
        meta.displayName = (String) map.get("display-name");
        meta.setLore((List<String>) map.get("lore"));
        // Whole numbers come back from a saved world as Integer; the tags the plug-ins write are longs.
        if (map.get("pdc") != null) ((Map<String, Object>) map.get("pdc")).forEach((k, v) ->
                meta.container.values.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        if (meta instanceof MapMetaImpl && map.get("map-id") != null) ((MapMetaImpl) meta).mapId = ((Number) map.get("map-id")).intValue();
        return meta;
    }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.container = new DataContainer();
            copy.container.values.putAll(container.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemMetaImpl && serialize().equals(((ItemMetaImpl) o).serialize()); }
    @Override public int hashCode() { return serialize().hashCode(); }

    public static class MapMetaImpl extends ItemMetaImpl implements MapMeta {
        private Integer mapId;

        @Override public boolean hasMapId() { return mapId != null; }
        @Override public int getMapId() { return mapId; }
        @Override public void setMapId(int id) { mapId = id; }
        @Override public boolean hasMapView() { return mapId != null; }
        @Override public MapView getMapView() { return mapId == null ? null : Bukkit.getMap(mapId); }
        @Override public void setMapView(MapView map) { mapId = map == null ? null : map.getId(); }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> out = super.serialize();
            if (mapId != null) out.put("map-id", mapId);
            return out;
        }
    }
}
