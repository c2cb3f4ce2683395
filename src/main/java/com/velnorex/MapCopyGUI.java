/*
 * Builds a 27-slot "copy map art" dialog: black panes fill the filler slots, then a confirm button
 * showing the amount and total cost, decrease and increase buttons, a templated copy of the map
 * item, and a cancel button. load reads slot positions and button materials from menu/copy.yml and
 * the title from Lang, so it must run before create or open for those settings to apply. open
 * takes the player's last amount from amountMap, clamps it to 1..64, stores it back and opens the
 * inventory that create builds. The getters give other classes the map slot and button materials.
 */
package com.velnorex;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * "复制地图画" 对话框: 用加/减按钮调整数量, 然后确认或取消.
 * 中间格展示传入地图实物的副本.
 */
public class MapCopyGUI {

    /**
     * Holds the English text until load replaces it with the translation of copy.title.
     */
    public static String TITLE = "Copy Map Art";

    /**
     * Default filler covers all of rows one and three, plus 9, 11, 15 and 17 in the middle row,
     * which leaves 10, 12, 13, 14 and 16 for the default button slots.
     */
    private static final int[] DEFAULT_BLACK = {0,1,2,3,4,5,6,7,8, 9,11,15, 17,18,19,20,21,22,23,24,25,26};
    /**
     * Replaced only when slots_black_glass is a non-empty list, so a missing or empty list keeps
     * the current layout.
     */
    private static int[] blackSlots = DEFAULT_BLACK;
    /**
     * The buttons are set after the filler in create, so a slot listed both here and in blackSlots
     * ends up showing the button.
     */
    private static int confirmSlot = 10, decreaseSlot = 12, mapSlot = 13, increaseSlot = 14, cancelSlot = 16;

    private static Material confirmMaterial = Material.GOLD_INGOT;
    private static Material decreaseMaterial = Material.RED_STAINED_GLASS_PANE;
    private static Material increaseMaterial = Material.GREEN_STAINED_GLASS_PANE;
    private static Material cancelMaterial = Material.TNT;

    /** 玩家当前选定的复制数量 */
    public static final Map<UUID, Integer> amountMap = new HashMap<>();

    public static int getMapSlot() {
        return mapSlot;
    }

    public static Material getConfirmMaterial() {
        return confirmMaterial;
    }

    public static Material getDecreaseMaterial() {
        return decreaseMaterial;
    }

    public static Material getIncreaseMaterial() {
        return increaseMaterial;
    }

    public static Material getCancelMaterial() {
        return cancelMaterial;
    }

    /**
     * Each key falls back to the field's current value rather than its default. Calling load again
     * after a key is removed therefore keeps the previously loaded value. If the file is absent,
     * Bukkit returns an empty configuration, so every setting keeps its current value.
     */
    public static void load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "menu/copy.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        TITLE = Lang.t("copy.title");
        List<Integer> slots = cfg.getIntegerList("slots_black_glass");
        if (!slots.isEmpty()) blackSlots = slots.stream().mapToInt(Integer::intValue).toArray();
        confirmSlot = cfg.getInt("confirm_slot", confirmSlot);
        decreaseSlot = cfg.getInt("decrease_slot", decreaseSlot);
        mapSlot = cfg.getInt("map_slot", mapSlot);
        increaseSlot = cfg.getInt("increase_slot", increaseSlot);
        cancelSlot = cfg.getInt("cancel_slot", cancelSlot);
        confirmMaterial = MapConversionGUI.matchMaterial(cfg.getString("confirm.material"), confirmMaterial);
        decreaseMaterial = MapConversionGUI.matchMaterial(cfg.getString("decrease.material"), decreaseMaterial);
        increaseMaterial = MapConversionGUI.matchMaterial(cfg.getString("increase.material"), increaseMaterial);
        cancelMaterial = MapConversionGUI.matchMaterial(cfg.getString("cancel.material"), cancelMaterial);
    }

    private static ItemStack buildButton(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    public static Inventory create(long mapId, String creator, String createdAt, ItemStack mapItem, int amount) {
        // Clamps the amount to 1..64: 0 becomes 1, 100 becomes 64 and 10 stays 10.
        amount = Math.max(1, Math.min(64, amount));
        // 3 行菜单(槽位见 copy.yml): 确认 / 减 / 地图预览 / 加 / 取消
        Inventory inv = Bukkit.createInventory(null, 27, TITLE);

        ItemStack black = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta bm = black.getItemMeta();
        bm.setDisplayName(" ");
        black.setItemMeta(bm);
        for (int s : blackSlots) inv.setItem(s, black);

        // Total cost is the unit cost times the amount, truncated to a whole number: the default
        // 50.0 × 10 gives "500", and 12.5 × 3 = 37.5 gives "37".
        double unitCost = VelnoRex.getInstance()
            .getConfig().getDouble("economy.copy-cost", 50.0);
        String totalCost = String.valueOf((long) (unitCost * amount));
        // The lore list has {amount} and {cost} replaced, passed as placeholder and value pairs.
        inv.setItem(confirmSlot, buildButton(confirmMaterial, Lang.t("copy.confirm.name"),
            Lang.applyList(Lang.tList("copy.confirm.lore"), "{amount}", String.valueOf(amount), "{cost}", totalCost)));

        inv.setItem(decreaseSlot, buildButton(decreaseMaterial, Lang.t("copy.decrease.name"), Lang.tList("copy.decrease.lore")));

        // Works on a clone, so applying the template does not change the stack that the caller
        // passed in.
        ItemStack show = mapItem.clone();
        MapConversionGUI.applyMapTemplate(show, mapId, creator, createdAt);
        inv.setItem(mapSlot, show);

        inv.setItem(increaseSlot, buildButton(increaseMaterial, Lang.t("copy.increase.name"), Lang.tList("copy.increase.lore")));

        inv.setItem(cancelSlot, buildButton(cancelMaterial, Lang.t("copy.cancel.name"), Lang.tList("copy.cancel.lore")));

        return inv;
    }

    /** 打开复制对话框(保留上次选择的数量, 默认 1) */
    public static void open(Player p, long mapId, String creator, String createdAt, ItemStack mapItem) {
        // An unknown player starts at 1, and a stored value outside 1..64 is pulled back into
        // range before it is saved again.
        int amount = Math.max(1, Math.min(64,
            amountMap.getOrDefault(p.getUniqueId(), 1)));
        amountMap.put(p.getUniqueId(), amount);
        p.openInventory(create(mapId, creator, createdAt, mapItem, amount));
    }
}
