/*
 * Builds the 27-slot conversion menu and stamps converted maps. load reads slot positions and
 * button materials from menu/conversion.yml, the title from Lang and the cost text from the plugin
 * config, and overwrites the static defaults. create then lays out the filler panes and the two
 * buttons from that shared state. The click handler finds this menu only by TITLE.
 * applyMapTemplate renames a map, rewrites its lore and tags it with the record id.
 */
package com.velnorex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class MapConversionGUI {
    /**
     * load replaces this with the language title. It is both the inventory title and the only
     * means by which clicks are matched to this menu.
     */
    public static String TITLE = "Map Art Convert";
    // 3×9 菜单：除确认/取消按钮外全部放黑玻璃占位
    // （内置默认值；load() 读取 menu/conversion.yml 并覆盖）
    private static final int[] DEFAULT_BLACK = {0,1,2,3,4,5,6,7,8, 9,11,12,13,14,15,17, 18,19,20,21,22,23,24,25,26};
    /**
     * The defaults fill every slot except the confirm slot 10 and the cancel slot 16.
     */
    private static int[] blackSlots = DEFAULT_BLACK;
    private static int confirmSlot = 10;
    private static int cancelSlot = 16;
    private static Material confirmMaterial = Material.GOLD_INGOT;
    private static Material cancelMaterial = Material.TNT;
    /**
     * Text used for the {cost} placeholder in the confirm button's lore.
     */
    private static String conversionCostText = "500";

    public static Material getConfirmMaterial() {
        return confirmMaterial;
    }

    public static Material getCancelMaterial() {
        return cancelMaterial;
    }

    /**
     * 转化 GUI 的槽位与材质来自插件数据目录 menu/conversion.yml，
     * 标题与文字由 Lang 提供，费用读自插件配置。条目缺失或非法时保留内置默认值。
     */
    public static void load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "menu/conversion.yml");
        // A missing file yields an empty configuration, so every field below keeps its current
        // value.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        TITLE = Lang.t("conversion.title");

        List<Integer> slots = cfg.getIntegerList("slots_black_glass");
        // An empty or absent list keeps the previous slots, while a non-empty list replaces them
        // entirely.
        if (!slots.isEmpty()) {
            blackSlots = slots.stream().mapToInt(Integer::intValue).toArray();
        }
        confirmSlot = cfg.getInt("confirm_slot", confirmSlot);
        cancelSlot = cfg.getInt("cancel_slot", cancelSlot);
        confirmMaterial = matchMaterial(cfg.getString("confirm.material"), confirmMaterial);
        cancelMaterial = matchMaterial(cfg.getString("cancel.material"), cancelMaterial);
        // The cost is cut to a whole number for display, for example 499.9 shows as 499, while the
        // charge itself uses the full double.
        conversionCostText = String.valueOf((long) plugin.getConfig().getDouble("economy.conversion-cost", 500.0));
    }

    static Material matchMaterial(String name, Material def) {
        if (name == null) return def;
        // Names are upper-cased before matching, and an unknown name keeps the default.
        Material m = Material.matchMaterial(name.toUpperCase());
        return (m != null) ? m : def;
    }

    private static ItemStack buildButton(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // The name and lore arrive already colour-translated from Lang.
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    public static Inventory create() {
        Inventory inv = Bukkit.createInventory(null, 27, TITLE);

        ItemStack black = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta bm = black.getItemMeta();
        bm.setDisplayName(" ");
        black.setItemMeta(bm);
        // One filler stack is set into each listed slot. A slot that is also the confirm or cancel
        // slot is overwritten below, because the buttons are placed after the filler.
        for (int s : blackSlots) inv.setItem(s, black);

        // 确认（默认金锭），{cost} 占位符由配置中的费用替换
        inv.setItem(confirmSlot, buildButton(confirmMaterial, Lang.t("conversion.confirm.name"),
                Lang.applyList(Lang.tList("conversion.confirm.lore"), "{cost}", conversionCostText)));

        // 取消（默认炸药）
        inv.setItem(cancelSlot, buildButton(cancelMaterial, Lang.t("conversion.cancel.name"),
                Lang.tList("conversion.cancel.lore")));
        return inv;
    }

    public static void open(Player p) {
        p.openInventory(create());
    }

    public static void applyMapTemplate(ItemStack item, long id, String creator, String time) {
        // Items without meta are left unchanged, so no id tag is written and isPluginMap will not
        // recognise them.
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        // The same placeholder pairs serve the name and every lore line. A null creator or time is
        // replaced with an empty string by apply.
        String[] kv = {"{id}", Utils.formatId(id), "{creator}", creator, "{time}", time};
        meta.setDisplayName(Lang.apply(Lang.t("conversion.map_item.name_template"), kv));
        List<String> lore = new ArrayList<>();
        for (String line : Lang.tList("conversion.map_item.lore_template")) lore.add(Lang.apply(line, kv));
        meta.setLore(lore);
        Utils.setMapIdTag(meta, id); // 写入地图编号标签
        // getItemMeta hands back a copy, so the changes reach the item only through this
        // setItemMeta call.
        item.setItemMeta(meta);
    }
}
