/*
 * Unit tests, run without a server, for Lang.apply placeholder pairs and for Utils.readMapId,
 * which prefers the id tag in a map's meta and otherwise reads the number after # in the display
 * name.
 */
package com.velnorex;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The text and id rules the menus and commands rest on. */
class RulesTest {

    @Test
    void placeholdersAreReplacedInPairs() {
        // A null value replaces its key with empty text, a trailing key without a value is ignored
        // and {x} stays as typed, and null input returns null.
        assertEquals("7 by ", Lang.apply("{id} by {creator}", "{id}", "7", "{creator}", null));
        assertEquals("a{x} b", Lang.apply("a{x} {y}", "{y}", "b", "{x}"));
        assertNull(Lang.apply(null, "{id}", "7"));
    }

    @Test
    void mapIdComesFromTheTagFirstThenFromTheName() {
        ItemStack map = new ItemStack(Material.FILLED_MAP);
        assertNull(Utils.readMapId(map));
        ItemMeta meta = map.getItemMeta();
        meta.setDisplayName(Utils.color("&bMap Art ") + Utils.formatId(12));
        map.setItemMeta(meta);
        assertEquals(Long.valueOf(12), Utils.readMapId(map));
        Utils.setMapIdTag(meta, 5);
        map.setItemMeta(meta);
        assertEquals(Long.valueOf(5), Utils.readMapId(map));
        meta = new ItemStack(Material.FILLED_MAP).getItemMeta();
        meta.setDisplayName("Map Art #");
        map.setItemMeta(meta);
        // A name that ends in # with no digits yields no id.
        assertNull(Utils.readMapId(map));
    }
}
