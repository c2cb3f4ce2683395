// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean shift;
    private final InventoryAction action;
    private final int hotbarKey;

    /** The server's own constructor: the raw slot as Bukkit numbers it, and -1 when no number key was pressed. */
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shift, InventoryAction action, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot; this.shift = shift; this.action = action; this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shift; }
    public InventoryAction getAction() { return action; }
    public int getHotbarButton() { return hotbarKey; }
    public ItemStack getCursor() { return getView().getCursor(); }
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return getView().getItem(rawSlot); }
}
