// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView what, ItemStack oldCursor, Set<Integer> rawSlots) {
        super(what);
        this.oldCursor = oldCursor; this.rawSlots = rawSlots;
    }

    public ItemStack getOldCursor() { return oldCursor.clone(); }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
