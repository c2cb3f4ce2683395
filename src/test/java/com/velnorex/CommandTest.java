/*
 * Exercises the plugin's command from player and console senders and compares each reply with the
 * language text looked up by key. Each test starts a server and joins players as op or guest. It
 * then runs command lines and inspects the replies, the inventories, the dropped items and the
 * data folder. The tests cover the usage list, give with its stack cap and error replies, reload
 * limited to one scope, and resetconfig backing up a file before it writes the defaults.
 */
package com.velnorex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInWorld;

/** Jobs 3 to 6: usage, give, reload and resetconfig. */
class CommandTest extends ServerTestBase {

    @Test
    void usageShowsTheLabelTyped() throws Exception {
        start();
        StandInPlayer guest = join("Alex", false);
        // The namespaced label is typed so that the usage lines must echo it as typed. Ten lines
        // are expected: a title, then nine entries from reload all to give.
        run(guest, "velnorex:velnorex");
        assertEquals(10, guest.messages.size());
        assertEquals(text("command.usage-title"), guest.messages.get(0));
        assertTrue(guest.messages.get(1).startsWith("/velnorex:velnorex reload all"));
        assertTrue(guest.messages.get(9).startsWith("/velnorex:velnorex give <id>"));
    }

    @Test
    void giveHandsOutCopiesOfTheStoredMap() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        long id = convert(steve, 1);
        ItemStack converted = steve.getInventory().getItemInMainHand();
        String checksum = packet(steve, mapId(converted)).checksum();
        // Stone in the main hand keeps slot 0 occupied, so the given maps are expected in slot 1.
        steve.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
        // The id may carry a leading #. Asking for 100 yields one stack of 64 and nothing in slot
        // 2.
        run(steve, "velnorex give #" + id + " 100");
        ItemStack given = steve.getInventory().getItem(1);
        assertEquals(64, given.getAmount());
        assertNull(steve.getInventory().getItem(2));
        assertEquals(Long.valueOf(id), Utils.readMapId(given));
        // A matching checksum shows that the copy displays the stored picture, not only that it
        // carries the same record id.
        assertEquals(checksum, packet(steve, mapId(given)).checksum());

        run(steve, "velnorex give abc");
        assertEquals(text("messages.give-invalid-id").replace("{arg}", "abc"), last(steve));
        run(steve, "velnorex give 999");
        assertEquals(text("messages.record-missing"), last(steve));
        // A mixed-case label is still accepted, and the usage reply fills {label} with velnorex
        // rather than the case that was typed.
        run(steve, "vElnorex give");
        assertEquals(text("command.usage-give").replace("{label}", "velnorex"), last(steve));
        run(server.console, "velnorex give " + id);
        assertEquals(text("messages.player-only"), server.consoleMessages.get(server.consoleMessages.size() - 1));
        StandInPlayer guest = join("Alex", false);
        run(guest, "velnorex give " + id);
        assertEquals(text("messages.no-permission"), last(guest));
        // The guest without permission gets the refusal and receives no map.
        assertNull(guest.getInventory().getItem(0));
    }

    @Test
    void giveDropsOnlyWhatDoesNotFit() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        long id = convert(steve, 1);
        run(steve, "velnorex give " + id + " 60");
        for (int slot = 1; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        // Slot 0 holds 1 + 60 = 61 maps. With slots 1 to 35 full of stone, give 10 tops slot 0 up
        // to 64 and only the remaining 7 drop to the ground.
        run(steve, "velnorex give " + id + " 10");
        int onGround = 0;
        for (Item item : ((StandInWorld) steve.getWorld()).dropped) onGround += item.getItemStack().getAmount();
        assertEquals(64, steve.getInventory().getItem(0).getAmount());
        assertEquals(1 + 60 + 10 - 64, onGround);
    }

    @Test
    void reloadReadsOnlyTheChosenScope() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        set("config.yml", "economy.conversion-cost", 777);
        // The cost is changed on disk, but only the language is reloaded, so the menu still shows
        // the 500 that was loaded at start.
        run(steve, "velnorex reload lang");
        assertEquals(text("command.reloaded").replace("{files}", "lang/zh_cn.yml"), last(steve));
        server.fillMap(steve, 1);
        sneakTwice(steve);
        assertTrue(String.join(" ", steve.getOpenView().getItem(10).getItemMeta().getLore()).contains("500"));

        set("config.yml", "language", "ja_jp");
        set("lang/ja_jp.yml", "conversion.title", "&8New title");
        run(steve, "velnorex reload all");
        // A full reload lists every file it read, with the language file now ja_jp, and ends with
        // a restart notice. After it, the new title and the 777 cost both appear.
        assertTrue(steve.messages.get(steve.messages.size() - 2).endsWith("config.yml, menu/conversion.yml, menu/copy.yml, lang/ja_jp.yml"));
        assertEquals(text("command.restart-notice"), last(steve));
        sneakTwice(steve);
        assertEquals("New title", title(steve));
        assertTrue(String.join(" ", steve.getOpenView().getItem(10).getItemMeta().getLore()).contains("777"));
    }

    @Test
    void resetConfigBacksUpAndWritesTheDefaults() throws Exception {
        start();
        Files.writeString(data("config.yml").toPath(), "language: en_us\n");
        Files.writeString(data("menu/copy.yml").toPath(), "map_slot: 4\n");
        // Only config.yml is reset. Its old text is copied into a new folder under backups, the
        // defaults are written, and the edited copy.yml stays as it was. The reply before the last
        // one names the backup folder.
        run(server.console, "velnorex resetconfig config");
        File[] backups = data("backups").listFiles();
        assertEquals(1, backups.length);
        assertEquals("language: en_us\n", Files.readString(new File(backups[0], "config.yml").toPath()));
        assertTrue(Files.readString(data("config.yml").toPath()).contains("conversion-cost"));
        assertEquals("map_slot: 4\n", Files.readString(data("menu/copy.yml").toPath()));
        assertTrue(server.consoleMessages.get(server.consoleMessages.size() - 2).endsWith(backups[0].getName()));

        run(server.console, "velnorex resetconfig menu");
        assertTrue(Files.readString(data("menu/copy.yml").toPath()).contains("increase_slot"));
        // listFiles gives no order, so the menu backup may sit in either of the two backup
        // folders.
        assertTrue(data("backups").listFiles()[0].toPath().resolve("menu/copy.yml").toFile().exists()
                || data("backups").listFiles()[1].toPath().resolve("menu/copy.yml").toFile().exists());
    }
}
