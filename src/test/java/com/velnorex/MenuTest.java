/*
 * Drives the two menus by sneaking twice and clicking slots, then checks the economy balances, the
 * messages, the held items and the SQLite row. A plain filled map opens the conversion menu and a
 * converted map opens the copy menu. lore and loreText compare a slot's lore with the zh_cn list,
 * with colours stripped and placeholders filled by Lang.apply. The tests cover charging and
 * refunds, shift-click confirmation, splitting a held stack, the amount buttons, the owner check,
 * and layout changes from the menu files.
 */
package com.velnorex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.ClientboundMapItemDataPacket;
import standin.StandInPlayer;

/** Jobs 7, 8, 9 and 16: double sneak, the conversion menu, the copy menu, their layout. */
class MenuTest extends ServerTestBase {

    String lore(StandInPlayer p, int slot) {
        // Lines are joined with a bar, so multi-line lore compares as one string.
        return ChatColor.stripColor(String.join("|", p.getOpenView().getItem(slot).getItemMeta().getLore()));
    }

    String loreText(String key, String... kv) {
        // Colour codes are translated and then stripped, so the result matches lore that was
        // rendered from the same list.
        String text = ChatColor.stripColor(Utils.color(String.join("|",
                YamlConfiguration.loadConfiguration(data("lang/zh_cn.yml")).getStringList(key))));
        return Lang.apply(text, kv);
    }

    @Test
    void doubleSneakOpensTheMenuThatFitsTheMap() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        server.fillMap(steve, 1);
        steve.sneak();
        server.tick(1);
        assertNull(title(steve));
        steve.sneak();
        server.tick(1);
        assertEquals(text("conversion.title"), title(steve));
        steve.closeInventory();
        // After a pause of 600 ms, a single sneak opens nothing, so an earlier sneak no longer
        // counts as the first of a pair.
        Thread.sleep(600);
        steve.sneak();
        server.tick(1);
        assertNull(title(steve));

        convert(steve, 2);
        sneakTwice(steve);
        // Once the held map has been converted, the same double sneak opens the copy menu instead.
        assertEquals(text("copy.title"), title(steve));
    }

    @Test
    void conversionChargesStoresRenamesAndSeals() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        ItemStack vanilla = server.fillMap(steve, 1);
        String checksum = packet(steve, mapId(vanilla)).checksum();
        sneakTwice(steve);
        assertEquals(loreText("conversion.confirm.lore", "{cost}", "500"), lore(steve, 10));
        // A plain click on confirm only closes the menu and asks for a shift-click, and charges
        // nothing.
        click(steve, 10, false);
        assertEquals(text("messages.shift-confirm-convert"), last(steve));
        assertNull(title(steve));
        assertEquals(1000, server.economy.getBalance(steve));

        sneakTwice(steve);
        click(steve, 10, true);
        assertEquals(500, server.economy.getBalance(steve));
        // Record ids are shown as # plus five digits, so record 1 appears as #00001.
        assertEquals(text("messages.convert-success").replace("{id}", "#00001"), last(steve));
        ItemStack converted = steve.getInventory().getItemInMainHand();
        assertEquals(Long.valueOf(1), Utils.readMapId(converted));
        assertTrue(converted.getItemMeta().getDisplayName().contains("#00001"));
        assertTrue(String.join("|", converted.getItemMeta().getLore()).contains("Steve"));
        // The converted map gets a new map id but the same picture checksum. Tracking is forced on
        // to show that the packet drops it.
        assertNotEquals(mapId(vanilla), mapId(converted));
        server.getMap(mapId(converted)).setTrackingPosition(true);
        ClientboundMapItemDataPacket sent = packet(steve, mapId(converted));
        assertEquals(checksum, sent.checksum());
        assertFalse(sent.trackingPosition());
        assertTrue(sent.markers().isEmpty());
        try (Connection c = sqlite(); ResultSet rs = c.createStatement().executeQuery("SELECT owner, colors FROM minimap_maps WHERE id = 1")) {
            assertEquals(steve.getUniqueId().toString(), rs.getString(1));
            // The colors column holds one byte per pixel of a 128 by 128 map, which is 16384
            // bytes.
            assertEquals(128 * 128, rs.getBytes(2).length);
        }

        server.economy.setBalance(steve, 499);
        ItemStack another = server.fillMap(steve, 2);
        sneakTwice(steve);
        click(steve, 10, true);
        // A balance of 499 is one below the cost, so the conversion is refused and the balance and
        // the held map stay unchanged.
        assertEquals(text("messages.insufficient"), last(steve));
        assertEquals(499, server.economy.getBalance(steve));
        assertEquals(another, steve.getInventory().getItemInMainHand());

        sneakTwice(steve);
        steve.getInventory().setItemInMainHand(null);
        // Emptying the hand while the menu is open makes confirm fail with hold-filled-map.
        click(steve, 10, true);
        assertEquals(text("messages.hold-filled-map"), last(steve));
        steve.getInventory().setItemInMainHand(another);
        sneakTwice(steve);
        // Slot 16 is cancel in the default layout, and it closes the menu without charging.
        click(steve, 16, false);
        assertNull(title(steve));
        assertEquals(499, server.economy.getBalance(steve));

        // Of a held stack one map is converted and the rest goes back to the inventory.
        server.economy.setBalance(steve, 1000);
        ItemStack three = another.clone();
        three.setAmount(3);
        steve.getInventory().setItemInMainHand(three);
        sneakTwice(steve);
        click(steve, 10, true);
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
        int plain = 0;
        for (int i = 0; i < steve.getInventory().getSize(); i++) {
            ItemStack item = steve.getInventory().getItem(i);
            if (item != null && item.getType() == Material.FILLED_MAP && Utils.readMapId(item) == null) plain += item.getAmount();
        }
        // Of three held maps, one is converted in hand and the other two go back as plain filled
        // maps without a record id.
        assertEquals(2, plain);

        // A failed save gives the cost back.
        try (Connection c = sqlite()) { c.createStatement().execute("DROP TABLE minimap_maps"); }
        server.fillMap(steve, 3);
        sneakTwice(steve);
        click(steve, 10, true);
        assertTrue(last(steve).startsWith(text("messages.save-failed").replace("{error}", "")));
        // The balance was 1000 before the stack conversion and 500 after it, and it stays 500
        // after the failed save.
        assertEquals(500, server.economy.getBalance(steve));
    }

    @Test
    void copyMenuSetsTheAmountChargesAndChecksTheOwner() throws Exception {
        start();
        StandInPlayer alex = join("Alex", false);
        convert(alex, 1);
        ItemStack stored = alex.getInventory().getItemInMainHand().clone();
        sneakTwice(alex);
        // Each row holds the slot, a shift flag and the expected amount. 14 adds 1 or 10, and 12
        // takes away 1 or 10, so starting from 1 the amounts run 2, 12, 11, 1, 11, 21, 11, 10.
        int[][] clicks = {{14, 0, 2}, {14, 1, 12}, {12, 0, 11}, {12, 1, 1}, {14, 1, 11}, {14, 1, 21}, {12, 1, 11}, {12, 0, 10}};
        for (int[] c : clicks) {
            click(alex, c[0], c[1] == 1);
            assertEquals(loreText("copy.confirm.lore", "{amount}", "" + c[2], "{cost}", "" + 50 * c[2]), lore(alex, 10));
        }
        click(alex, 10, true);
        assertEquals(text("messages.copy-success").replace("{amount}", "10"), last(alex));
        // Alex pays 500 for the conversion and 50 × 10 for the copies, so the one map plus ten
        // copies gives 11 in hand.
        assertEquals(1000 - 500 - 500, server.economy.getBalance(alex));
        assertEquals(11, alex.getInventory().getItemInMainHand().getAmount());

        StandInPlayer bob = join("Bob", false);
        bob.getInventory().setItemInMainHand(stored);
        sneakTwice(bob);
        assertTrue(lore(bob, 13).contains("Alex"));
        click(bob, 12, false);
        // The owner line in slot 13 still names Alex after Bob clicks the decrease button.
        assertTrue(lore(bob, 13).contains("Alex"));
        click(bob, 10, true);
        assertEquals(text("messages.not-owner"), last(bob));
        assertEquals(1000, server.economy.getBalance(bob));

        bob.setOp(true);
        sneakTwice(bob);
        // Bob as a non-owner is refused and not charged. Once he is op, the same confirm charges
        // 50 for one copy, leaving 2 in hand.
        click(bob, 10, true);
        assertEquals(950, server.economy.getBalance(bob));
        assertEquals(2, bob.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void menuFilesMoveSlotsAndChangeMaterials() throws Exception {
        set("menu/conversion.yml", "cancel_slot", 22, "cancel.material", "BARRIER", "confirm.material", "EMERALD");
        set("menu/copy.yml", "map_slot", 4, "confirm_slot", 26, "confirm.material", "EMERALD", "increase.material", "LIME_DYE");
        start();
        StandInPlayer steve = join("Steve", true);
        server.fillMap(steve, 1);
        sneakTwice(steve);
        // Cancel has moved to slot 22 as a barrier, so default slot 16 is now empty.
        assertEquals(Material.BARRIER, steve.getOpenView().getItem(22).getType());
        assertNull(steve.getOpenView().getItem(16));
        click(steve, 22, false);
        assertNull(title(steve));
        sneakTwice(steve);
        assertEquals(Material.EMERALD, steve.getOpenView().getItem(10).getType());
        click(steve, 10, true);
        assertNotNull(Utils.readMapId(steve.getInventory().getItemInMainHand()));
        sneakTwice(steve);
        assertEquals(Material.FILLED_MAP, steve.getOpenView().getItem(4).getType());
        click(steve, 14, false);
        click(steve, 26, true);
        // One click on 14 raises the amount to 2, so confirming at slot 26 leaves the map plus two
        // copies, 3 in all.
        assertEquals(3, steve.getInventory().getItemInMainHand().getAmount());
    }
}
