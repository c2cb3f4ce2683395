/*
 * Checks that a map converted by the plugin cannot be moved through a cartography table or a
 * crafting grid by clicks or drags, while a plain filled map passes the same steps. open places
 * the map in slot 0 and five blank maps in slot 1 of the player's inventory, then opens the given
 * inventory. Each click or drag returns a string that says whether the event was cancelled.
 */
package com.velnorex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInInventory;
import standin.StandInPlayer;
import standin.StandInView;

/** Job 10: a plug-in map stays out of the cartography table and the crafting grid; a vanilla map does not. */
class GuardTest extends ServerTestBase {

    StandInView open(StandInPlayer p, Inventory table, ItemStack map) {
        // Closing first means every check starts from a newly opened view.
        p.closeInventory();
        p.getInventory().setItem(0, map);
        p.getInventory().setItem(1, new ItemStack(Material.MAP, 5));
        return (StandInView) p.openInventory(table);
    }

    StandInView cartography(StandInPlayer p, ItemStack map) {
        return open(p, new StandInInventory(InventoryType.CARTOGRAPHY, 3, "Cartography Table", null), map);
    }

    @Test
    void tablesRefusePluginMapsOnly() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        convert(steve, 1);
        ItemStack stored = steve.getInventory().getItemInMainHand().clone();
        ItemStack vanilla = server.fillMap(steve, 2).clone();
        // Raw slots: the table's 0-2, then the player's main inventory, then the hotbar from 30.
        for (ItemStack map : List.of(stored, vanilla)) {
            String outcome = map == stored ? "click cancelled" : "clicked";
            assertEquals(outcome, cartography(steve, map).click(30, true, -1));
            assertEquals(outcome, cartography(steve, map).click(0, false, 0));
            StandInView view = cartography(steve, map);
            view.click(30, false, -1);
            assertEquals(outcome, view.click(1, false, -1));
            view = cartography(steve, map);
            view.click(30, false, -1);
            assertEquals(map == stored ? "drag cancelled" : "dragged", view.drag(List.of(5, 1)));
            view = cartography(steve, map);
            // The inputs hold the map and a blank map, and slot 2 holds a result of two, so that
            // the last check is taking that output.
            view.getTopInventory().setItem(0, map);
            view.getTopInventory().setItem(1, new ItemStack(Material.MAP));
            view.setItem(2, new ItemStack(map.getType(), 2));
            assertEquals(outcome, view.click(2, false, -1));

            // Below a crafting table the hotbar starts at raw slot 37.
            view = open(steve, new StandInInventory.CraftingInv(), map);
            view.click(37, false, -1);
            view.click(1, false, -1);
            view.click(38, false, -1);
            // Placing either map in the grid is allowed. For the plugin map, however, result slot
            // 0 is expected to stay empty.
            assertEquals("clicked", view.click(2, false, -1));
            assertEquals(map == stored, view.getItem(0) == null);
            view.setItem(0, new ItemStack(Material.FILLED_MAP, 2));
            // Even a result put into slot 0 directly cannot be taken while the grid holds the
            // plugin map.
            assertEquals(outcome, view.click(0, false, -1));
        }
    }
}
