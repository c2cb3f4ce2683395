// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
