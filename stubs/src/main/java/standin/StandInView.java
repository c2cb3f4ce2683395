// Stand-in (stubs/): an open inventory view, and what the server does with clicks and drags in it.
package standin;

import java.util.LinkedHashSet;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Simulates a player's open view: raw slots past the top inventory map onto the player's 36 slots,
 * and click and drag fire the Bukkit event first, move items only when it is not cancelled, then
 * recompute the map-copy result.
 */
public class StandInView implements InventoryView {
    final StandInPlayer player;
    final StandInInventory top;

    StandInView(StandInPlayer player, StandInInventory top) { this.player = player; this.top = top; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public StandInPlayer getPlayer() { return player; }
    @Override public InventoryType getType() { return top.type; }
    @Override public String getTitle() { return top.title; }
    @Override public ItemStack getCursor() { return player.cursor; }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) return null;
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    /** Raw slots below the top inventory: the player's main inventory (9-35), then the hotbar (0-8). */
    @Override
    public int convertSlot(int rawSlot) {
        int i = rawSlot - top.getSize();
        return i < 0 ? rawSlot : i < 27 ? i + 9 : i - 27;
    }

    @Override public ItemStack getItem(int slot) { return getInventory(slot) == null ? null : getInventory(slot).getItem(convertSlot(slot)); }
    @Override public void setItem(int slot, ItemStack item) { getInventory(slot).setItem(convertSlot(slot), item); }

    private boolean isResultSlot(int raw) {
        return (top.type == InventoryType.CARTOGRAPHY && raw == 2) || (top.type == InventoryType.WORKBENCH && raw == 0);
    }

    /** A click as the client sends it: the item moves only when no listener cancels the event. Returns what happened. */
    public String click(int raw, boolean shift, int hotbarKey) {
        if (getInventory(raw) == null) return "no such slot " + raw;
        ItemStack current = getItem(raw), cursor = player.cursor;
        InventoryAction action;
        if (hotbarKey >= 0) action = InventoryAction.HOTBAR_SWAP;
        else if (current == null) action = cursor == null || shift ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL;
        else if (shift) action = InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (cursor == null || isResultSlot(raw)) action = InventoryAction.PICKUP_ALL;
        else action = current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = top.type == InventoryType.WORKBENCH && raw == 0
                ? new CraftItemEvent(this, raw, shift, action, hotbarKey)
                : new InventoryClickEvent(this, raw, shift, action, hotbarKey);
        player.server.callEvent(event);
        if (event.isCancelled()) return "click cancelled";
        if (player.view != this) return "clicked";
        // A click on the result slot takes one craft onto the cursor even when shift is held,
        // whereas the server moves shift-crafted output into the player's inventory and repeats
        // while the inputs last.
        if (isResultSlot(raw) && current != null) {
            if (cursor != null && !cursor.isSimilar(current)) return "clicked";
            if (cursor != null) current.setAmount(current.getAmount() + cursor.getAmount());
            player.cursor = current;
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack in = top.getItem(slot);
                if (!isResultSlot(slot) && in != null) in.setAmount(in.getAmount() - 1);
                if (in != null && in.getAmount() <= 0) top.setItem(slot, null);
            }
            top.setItem(raw, null);
        } else {
            switch (action) {
                case PICKUP_ALL -> { player.cursor = current; setItem(raw, null); }
                case SWAP_WITH_CURSOR -> { player.cursor = current; setItem(raw, cursor); }
                case PLACE_ALL -> {
                    // Stacks are capped at 64 for every material, where the server uses each
                    // item's own maximum stack size, such as 16 for ender pearls or 1 for tools.
                    int room = current == null ? cursor.getAmount() : Math.min(cursor.getAmount(), 64 - current.getAmount());
                    ItemStack placed = cursor.clone();
                    placed.setAmount((current == null ? 0 : current.getAmount()) + room);
                    setItem(raw, placed);
                    cursor.setAmount(cursor.getAmount() - room);
                    if (cursor.getAmount() <= 0) player.cursor = null;
                }
                case HOTBAR_SWAP -> {
                    ItemStack hot = player.getInventory().getItem(hotbarKey);
                    setItem(raw, hot);
                    player.getInventory().setItem(hotbarKey, current);
                }
                case MOVE_TO_OTHER_INVENTORY -> setItem(raw, moveAcross(raw, current));
                default -> { }
            }
        }
        updateResult();
        return "clicked";
    }

    /** Shift-click: from the top into the player's inventory, or from below into the first free input. Returns what stays. */
    private ItemStack moveAcross(int raw, ItemStack item) {
        if (raw < top.getSize()) return player.getInventory().addItem(item).get(0);
        if (top.type == InventoryType.CHEST || top.type == InventoryType.ENDER_CHEST) return top.addItem(item).get(0);
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (!isResultSlot(slot) && top.getItem(slot) == null) {
                top.setItem(slot, item);
                return null;
            }
        }
        return item;
    }

    /** A drag of the cursor's stack over the given raw slots, spread evenly. */
    public String drag(List<Integer> rawSlots) {
        ItemStack cursor = player.cursor;
        if (cursor == null || rawSlots.isEmpty()) return "nothing to drag";
        InventoryDragEvent event = new InventoryDragEvent(this, cursor, new LinkedHashSet<>(rawSlots));
        player.server.callEvent(event);
        if (event.isCancelled()) return "drag cancelled";
        int each = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int raw : rawSlots) {
            ItemStack here = getItem(raw);
            if (cursor.getAmount() <= 0 || isResultSlot(raw) || (here != null && !here.isSimilar(cursor))) continue;
            ItemStack placed = cursor.clone();
            placed.setAmount((here == null ? 0 : here.getAmount()) + each);
            setItem(raw, placed);
            cursor.setAmount(cursor.getAmount() - each);
        }
        if (cursor.getAmount() <= 0) player.cursor = null;
        updateResult();
        return "dragged";
    }

    /** Map copying, as the cartography table and the crafting table do it: a filled map and empty maps give copies. */
    private void updateResult() {
        if (top.type == InventoryType.CARTOGRAPHY) {
            ItemStack map = top.getItem(0), blank = top.getItem(1);
            top.setItem(2, map != null && map.getType() == Material.FILLED_MAP && blank != null && blank.getType() == Material.MAP
                    ? copies(map, 2) : null);
        } else if (top.type == InventoryType.WORKBENCH) {
            ItemStack filled = null;
            int blanks = 0;
            boolean other = false;
            for (int slot = 1; slot < 10; slot++) {
                ItemStack in = top.getItem(slot);
                if (in == null) continue;
                if (in.getType() == Material.MAP) blanks++;
                else if (in.getType() == Material.FILLED_MAP && filled == null) filled = in;
                else other = true;
            }
            top.setItem(0, filled != null && blanks > 0 && !other ? copies(filled, blanks + 1) : null);
            player.server.callEvent(new PrepareItemCraftEvent(this));
        }
    }

    private static ItemStack copies(ItemStack map, int amount) {
        ItemStack out = map.clone();
        out.setAmount(amount);
        return out;
    }

    /** Closing gives back what lay in a table's inputs, and the cursor. */
    void close() {
        if (top.type == InventoryType.CARTOGRAPHY || top.type == InventoryType.WORKBENCH) {
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (!isResultSlot(slot) && top.getItem(slot) != null) player.giveOrDrop(top.getItem(slot));
            }
        }
        if (player.cursor != null) player.giveOrDrop(player.cursor);
        player.cursor = null;
    }
}
