// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    String getTitle();
    ItemStack getCursor();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
}
