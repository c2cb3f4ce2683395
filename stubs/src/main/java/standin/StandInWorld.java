// Stand-in (stubs/): a world, holding the items dropped in it and the maps hung in item frames.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private final String name;
    /** Items lying on the ground. */
    public final List<Item> dropped = new ArrayList<>();
    /** The maps shown in item frames. */
    public final List<ItemStack> frames = new ArrayList<>();

    StandInWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack stack = item.clone();
        UUID id = UUID.randomUUID();
        Item entity = new Item() {
            @Override public ItemStack getItemStack() { return stack; }
            @Override public World getWorld() { return StandInWorld.this; }
            @Override public Location getLocation() { return location; }
            @Override public UUID getUniqueId() { return id; }
        };
        dropped.add(entity);
        return entity;
    }
}
