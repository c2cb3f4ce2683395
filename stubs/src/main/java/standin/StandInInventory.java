// Stand-in (stubs/): the server's inventories: chests and menus, the player's inventory, crafting grids.
package standin;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    final ItemStack[] items;
    final InventoryType type;
    final String title;
    final InventoryHolder holder;

    public StandInInventory(InventoryType type, int size, String title, InventoryHolder holder) {
        this.items = new ItemStack[size]; this.type = type; this.title = title; this.holder = holder;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots addItem fills, from the first. */
    int storageSize() { return items.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            // A null item fails here with a NullPointerException, whereas a real server rejects it
            // with an IllegalArgumentException.
            int left = add[i].getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                    ItemStack here = items[slot];
                    if (pass == 0 ? here == null || !here.isSimilar(add[i]) : here != null) continue;
                    if (here == null) { here = add[i].clone(); here.setAmount(0); items[slot] = here; }
                    int moved = Math.min(left, here.getMaxStackSize() - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) {
                ItemStack rest = add[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The player's 36 slots, with the hotbar at 0-8, then armour at 36-39 and the off hand at 40. */
    public static class PlayerInv extends StandInInventory implements PlayerInventory {
        int heldSlot;

        public PlayerInv(InventoryHolder holder) { super(InventoryType.PLAYER, 41, "Inventory", holder); }

        @Override int storageSize() { return 36; }
        @Override public ItemStack getItemInMainHand() { return getItem(heldSlot); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
        @Override public ItemStack getItemInOffHand() { return getItem(40); }
    }

    /** A crafting table: the result at 0, the 3x3 grid at 1-9. */
    public static class CraftingInv extends StandInInventory implements CraftingInventory {
        public CraftingInv() { super(InventoryType.WORKBENCH, 10, "Crafting", null); }

        @Override public void setResult(ItemStack result) { setItem(0, result); }

        @Override
        public ItemStack[] getMatrix() {
            ItemStack[] matrix = new ItemStack[9];
            System.arraycopy(items, 1, matrix, 0, 9);
            return matrix;
        }
    }
}
