/*
 * Guards the plugin's maps and runs the actions of the conversion and copy menus. Several handlers
 * watch cartography-table clicks and drags and crafting, and cancel any action that would put a
 * map carrying a plugin map id into an input slot or a recipe. The conversion handler charges the
 * configured cost and saves the held map through the DAO. It then rebuilds the map from the
 * template and an optional snapshot and stores the final item back. The copy handler reads the id
 * shown in the copy menu, checks ownership, charges per copy and hands out the copies. The copy
 * amount is kept per player in MapCopyGUI.amountMap. Both payment steps use reflective economy
 * calls that check the balance before withdrawing.
 */
package com.velnorex;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryClickListener implements Listener {

    /**
     * Plugin instance that supplies the config, the economy object, the DAO and the logger to
     * every handler.
     */
    private final VelnoRex plugin;

    public InventoryClickListener(VelnoRex plugin) {
        this.plugin = plugin;
    }
    
    // 判断物品是否是插件的地图
    private static boolean isPluginMap(ItemStack item) {
        // A map counts as the plugin's only when it is a filled map and Utils.readMapId finds an
        // id on it, so null and other item types give false.
        return item != null && item.getType() == Material.FILLED_MAP && Utils.readMapId(item) != null;
    }

    //禁止被转化过的地图放进复制机（制图台）
    // 制图台的 raw 槽位：0=原图槽, 1=空白图槽, 2=结果槽
    @EventHandler
    public void onCartographyClick(InventoryClickEvent e) {
        if (e.getView() == null) return;
        // The view type is compared by its enum name, so only views whose type name is CARTOGRAPHY
        // go on to the checks below.
        if (!"CARTOGRAPHY".equals(e.getView().getType().name())) return;
        if (!(e.getWhoClicked() instanceof Player)) return;

        int raw = e.getRawSlot();

        // 结果槽：输入槽中有插件地图时禁止取出结果
        if (raw == 2) {
            // Taking the result is blocked when either input holds a plugin map. The early return
            // keeps raw slot 2 out of the input checks below.
            if (isPluginMap(e.getInventory().getItem(0)) ||
                isPluginMap(e.getInventory().getItem(1))) {
                e.setCancelled(true);
            }
            return;
        }

        // Raw slots 0 and 1 are the table's own inputs. Higher raw numbers belong to the player's
        // inventory below, so only clicks on these two place an item into an input directly.
        boolean intoInput = (raw == 0 || raw == 1);

        switch (e.getAction()) {
        case MOVE_TO_OTHER_INVENTORY: // shift 点击
            // The check applies only when the shifted item comes from the bottom inventory, and
            // the clicked slot number does not matter here.
            if (e.getClickedInventory() != null
                    && e.getClickedInventory().equals(e.getView().getBottomInventory())
                    && isPluginMap(e.getCurrentItem())) {
                e.setCancelled(true); // shift 会自动填进输入槽
            }
            break;
        case HOTBAR_SWAP: // 按数字键
        case HOTBAR_MOVE_AND_READD:
            // A number-key swap moves the hotbar or off-hand item into the clicked slot, so the
            // item tested is the one behind that button, not the cursor.
            if (intoInput && isPluginMap(getSwapItem((Player) e.getWhoClicked(), e.getHotbarButton()))) {
                e.setCancelled(true);
            }
            break;
        default: {
            // Creative clicks are judged by the current item. Every other action is judged by what
            // the cursor would drop into the input slot.
            ItemStack placing = (e instanceof InventoryCreativeEvent) ? e.getCurrentItem() : e.getCursor();
            if (intoInput && isPluginMap(placing)) {
                e.setCancelled(true);
            }
            break;
        }
    }

    }

    // 40 = 副手，0-8 = 快捷栏
    private static ItemStack getSwapItem(Player p, int hotbarButton) {
        // Any button outside these ranges yields null, which isPluginMap treats as no plugin map.
        if (hotbarButton == 40) return p.getInventory().getItemInOffHand();
        if (hotbarButton >= 0 && hotbarButton <= 8) return p.getInventory().getItem(hotbarButton);
        return null;
    }

    // 兜底：合成槽中有插件地图时清空合成结果
    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent e) {
        // Runs whenever the grid changes. One plugin map anywhere in the matrix clears the
        // previewed result, and the loop stops at the first match.
        for (ItemStack item : e.getInventory().getMatrix()) {
            if (isPluginMap(item)) {
                e.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler
    public void onCraft(CraftItemEvent e) {
        // 双保险：合成槽中有插件地图时取消合成
        for (ItemStack item : e.getInventory().getMatrix()) {
            // Cancels any craft whose result survived the preparation step, so the item cannot be
            // taken.
            if (isPluginMap(item)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    // 禁止把插件地图拖拽进制图台输入槽
    @EventHandler
    public void onCartographyDrag(InventoryDragEvent e) {
        if (e.getView() == null) return;
        if (!"CARTOGRAPHY".equals(e.getView().getType().name())) return;
        // Only drags of a plugin map matter, and the old cursor holds the item being spread across
        // the slots.
        if (!isPluginMap(e.getOldCursor())) return;

        for (int raw : e.getRawSlots()) {
            // One input slot among the dragged raw slots is enough to cancel the whole drag, even
            // when the other slots are in the player's inventory.
            if (raw == 0 || raw == 1) {
                e.setCancelled(true);
                return;
            }
        }
    }
 
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (e.getView() == null) return;
        // This menu is recognised only by its title, which MapConversionGUI.load sets from the
        // language file. Every click in the view is cancelled first, so no button item can be
        // taken out.
        if (!MapConversionGUI.TITLE.equals(e.getView().getTitle())) return;
        e.setCancelled(true);

        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null) return;

        Material m = clicked.getType();
        // 确认 / 取消按钮的材质来自 menu/conversion.yml（默认金锭 / 炸药）
        if (m == MapConversionGUI.getConfirmMaterial()) {
            // A plain click only reminds the player and closes the menu, so conversion needs a
            // shift-click.
            if (!e.isShiftClick()) { p.sendMessage(Lang.t("messages.shift-confirm-convert")); p.closeInventory(); return; }
            ItemStack hand = p.getInventory().getItemInMainHand();
            // The main-hand item is what gets converted, so the player must still be holding a
            // filled map at the moment of confirming.
            if (hand == null || hand.getType() != Material.FILLED_MAP) {
                p.sendMessage(Lang.t("messages.hold-filled-map"));
                p.closeInventory();
                return;
            }

            double cost = plugin.getConfig().getDouble("economy.conversion-cost", 500.0);
            // The balance is checked before withdrawing so that a short balance gets its own
            // message. Both checks return false when the plugin has no economy object.
            if (!checkBalance(p, cost)) { p.sendMessage(Lang.t("messages.insufficient")); p.closeInventory(); return; }
            if (!withdrawEconomy(p, cost)) { p.sendMessage(Lang.t("messages.withdraw-failed")); p.closeInventory(); return; }

            try {
                // 捕获手中地图的渲染快照
                MapSnapshots.Snapshot snapshot = MapSnapshots.capture(hand);

                // The record is saved first to get the id that the template and the snapshot item
                // need. Without a snapshot, null colours and scale 0 are stored.
                long id = plugin.getMapDAO().saveMap(
                        p.getUniqueId().toString(), hand,
                        snapshot != null ? snapshot.colors : null,
                        snapshot != null ? snapshot.scale : 0);
                // The converted map is a single-item clone that takes the main hand. The rest of a
                // held stack goes back to the inventory: 3 held maps give one converted map and 2
                // plain ones.
                ItemStack newMap = hand.clone();
                newMap.setAmount(1);
                MapConversionGUI.applyMapTemplate(newMap, id, p.getName(), Lang.formatTime(LocalDateTime.now()));
                // 有快照时生成封存物品，失败则沿用模板地图
                ItemStack resultMap = newMap;
                if (snapshot != null) {
                    ItemStack frozen = MapSnapshots.materialize(id, newMap, snapshot.colors, snapshot.scale, p.getWorld());
                    if (frozen != null) resultMap = frozen;
                }
                // The final item is written back with updateItem so the stored record matches what
                // the player receives, including the sealed mark and the hidden marker.
                Utils.hidePlayerMarker(resultMap);
                Utils.markSealedFromItem(resultMap, p.getWorld().getName());
                plugin.getMapDAO().updateItem(id, resultMap);
                ItemStack rest = hand.clone();
                rest.setAmount(hand.getAmount() - 1);
                p.getInventory().setItemInMainHand(resultMap);
                if (rest.getAmount() > 0) {
                    // 放不下的剩余地图掉落在脚下
                    for (ItemStack left : p.getInventory().addItem(rest).values()) {
                        p.getWorld().dropItemNaturally(p.getLocation(), left);
                    }
                }
                p.sendMessage(Lang.msg("messages.convert-success", "{id}", Utils.formatId(id)));
            } catch (Exception ex) {
                // 保存失败时退还已扣的转换费用
                depositEconomy(p, cost);
                // String.valueOf turns a null exception message into the text "null" instead of
                // throwing.
                p.sendMessage(Lang.msg("messages.save-failed", "{error}", String.valueOf(ex.getMessage())));
            }
            p.closeInventory();
        } else if (m == MapConversionGUI.getCancelMaterial()) {
            p.closeInventory();
        }
    }

    @EventHandler
    public void onInventoryClickCopy(InventoryClickEvent e) {
        if (e.getView() == null) return;
        // The copy menu is matched by its title, and every click in it is cancelled, just as in
        // the conversion menu.
        if (!MapCopyGUI.TITLE.equals(e.getView().getTitle())) return;
        e.setCancelled(true);

        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null) return;

        Material m = clicked.getType();
        // 确认 / 减少 / 增加 / 取消按钮的材质来自 menu/copy.yml（默认金锭 / 红玻璃 / 绿玻璃 / 炸药）
        if (m == MapCopyGUI.getConfirmMaterial()) {
            if (!e.isShiftClick()) { p.sendMessage(Lang.t("messages.shift-confirm-copy")); p.closeInventory(); return; }
            ItemStack mapShow = e.getInventory().getItem(MapCopyGUI.getMapSlot());
            // The id comes from the map shown in the menu's map slot, not from the player's hand.
            // If no id can be read, the menu closes without a message.
            Long parsedId = Utils.readMapId(mapShow);
            if (parsedId == null) { p.closeInventory(); return; }
            try {
                long id = parsedId;
                MapDAO.MapRecord rec = plugin.getMapDAO().getMap(id);
                if (rec == null) { p.sendMessage(Lang.t("messages.record-missing")); p.closeInventory(); return; }
                // Ownership compares UUID strings without regard to case. Operators and holders of
                // the admin permission may copy any record.
                boolean isOwner = rec.ownerUuid.equalsIgnoreCase(p.getUniqueId().toString());
                boolean isAdmin = p.isOp() || p.hasPermission("velnorex.admin");
                if (!isOwner && !isAdmin) { p.sendMessage(Lang.t("messages.not-owner")); p.closeInventory(); return; }

                // The stored amount is clamped to 1–64 again here, and a missing entry means one
                // copy. The cost scales with the amount, for example 5 copies at the default 50
                // cost 250.
                int amount = Math.max(1, Math.min(64, MapCopyGUI.amountMap.getOrDefault(p.getUniqueId(), 1)));
                double cost = plugin.getConfig().getDouble("economy.copy-cost", 50.0) * amount;
                if (!checkBalance(p, cost)) { p.sendMessage(Lang.t("messages.insufficient")); p.closeInventory(); return; }
                if (!withdrawEconomy(p, cost)) { p.sendMessage(Lang.t("messages.withdraw-failed")); p.closeInventory(); return; }

                // 有完整快照（128×128）时优先用快照生成封存物品，否则回退到记录中的物品
                ItemStack giveItem;
                // Only a full colour array is used. A missing or shorter array falls back to a
                // clone of the stored item, and so does a failed materialize.
                if (rec.colors != null && rec.colors.length == MapSnapshots.COLORS_LENGTH) {
                    ItemStack frozen = MapSnapshots.materialize(id, rec.item, rec.colors, rec.scale, p.getWorld());
                    giveItem = (frozen != null) ? frozen : rec.item.clone();
                } else {
                    giveItem = rec.item.clone();
                }
                // One item is built and then added amount times, so every copy carries the same
                // meta.
                giveItem.setAmount(1);
                // 隐藏地图上的玩家标记
                Utils.hidePlayerMarker(giveItem);
                // 标记为封存，并记录当前世界
                Utils.markSealedFromItem(giveItem, p.getWorld().getName());

                for (int i = 0; i < amount; i++) {
                    // A copy that does not fit in the inventory is dropped at the player's
                    // location instead.
                    HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(giveItem);
                    if (!leftover.isEmpty()) {
                        p.getWorld().dropItemNaturally(p.getLocation(), giveItem);
                    }
                }
                p.sendMessage(Lang.msg("messages.copy-success", "{amount}", String.valueOf(amount)));
            } catch (Exception ex) {
                p.sendMessage(Lang.msg("messages.copy-failed", "{error}", String.valueOf(ex.getMessage())));
            }
            p.closeInventory();
        } else if (m == MapCopyGUI.getDecreaseMaterial()) {
            int cur = MapCopyGUI.amountMap.getOrDefault(p.getUniqueId(), 1);
            // Decrease subtracts 1, or 10 with shift, and the result is clamped. For example, 5
            // shift-clicked gives -5, which is clamped to 1.
            cur = cur + (e.isShiftClick() ? -10 : -1);
            cur = Math.max(1, Math.min(64, cur));
            MapCopyGUI.amountMap.put(p.getUniqueId(), cur);
            // The menu is rebuilt with the new amount. If the record can no longer be read, the
            // menu closes instead.
            if (!reopenCopyGui(p, e, cur)) { p.closeInventory(); }
        } else if (m == MapCopyGUI.getIncreaseMaterial()) {
            int cur = MapCopyGUI.amountMap.getOrDefault(p.getUniqueId(), 1);
            // Increase adds 1, or 10 with shift. For example, 60 shift-clicked becomes 70 and is
            // clamped to 64.
            cur = cur + (e.isShiftClick() ? 10 : 1);
            cur = Math.max(1, Math.min(64, cur));
            MapCopyGUI.amountMap.put(p.getUniqueId(), cur);
            if (!reopenCopyGui(p, e, cur)) { p.closeInventory(); }
        } else if (m == MapCopyGUI.getCancelMaterial()) {
            p.closeInventory();
        }
    }

    private boolean reopenCopyGui(Player p, InventoryClickEvent e, int amount) {
        // Reads the id back from the open menu and looks up the record for its creation time and
        // item, then opens a fresh copy menu. A missing id, a missing record or any exception
        // returns false.
        ItemStack mapShow = e.getInventory().getItem(MapCopyGUI.getMapSlot());
        Long parsedId = Utils.readMapId(mapShow);
        if (parsedId == null) return false;
        try {
            MapDAO.MapRecord rec = plugin.getMapDAO().getMap(parsedId);
            if (rec == null) return false;
            String creator = Bukkit.getOfflinePlayer(UUID.fromString(rec.ownerUuid)).getName();
            p.openInventory(MapCopyGUI.create(parsedId, creator, Lang.formatTime(rec.createdAt), rec.item, amount));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // 通过反射调用经济接口，兼容 OfflinePlayer 与玩家名两种签名
    private boolean checkBalance(Player p, double cost) {
        try {
            Object eco = plugin.getEconomy();
            if (eco == null) return false;
            double balance;
            try {
                // The OfflinePlayer signature is tried first, and the name-based one is used only
                // when the economy's runtime class lacks it.
                Method getBalance = eco.getClass().getMethod("getBalance", OfflinePlayer.class);
                balance = ((Number) getBalance.invoke(eco, p)).doubleValue();
            } catch (NoSuchMethodException ex) {
                Method getBalance = eco.getClass().getMethod("getBalance", String.class);
                balance = ((Number) getBalance.invoke(eco, p.getName())).doubleValue();
            }
            // Any reflection or invocation failure is logged and treated as insufficient funds.
            return balance >= cost;
        } catch (Exception ex) {
            plugin.getLogger().warning("读取余额失败: " + ex);
            return false;
        }
    }

    private boolean withdrawEconomy(Player p, double cost) {
        try {
            Object eco = plugin.getEconomy();
            if (eco == null) return false;
            Object result;
            try {
                Method withdraw = eco.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
                result = withdraw.invoke(eco, p, cost);
            } catch (NoSuchMethodException ex) {
                Method withdraw = eco.getClass().getMethod("withdrawPlayer", String.class, double.class);
                result = withdraw.invoke(eco, p.getName(), cost);
            }
            // The withdraw result is also read reflectively, and transactionSuccess decides the
            // outcome. A null result or a missing method lands in the catch and returns false.
            Method success = result.getClass().getMethod("transactionSuccess");
            return (Boolean) success.invoke(result);
        } catch (Exception ex) {
            plugin.getLogger().warning("扣款失败: " + ex);
            return false;
        }
    }

    private void depositEconomy(Player p, double amount) {
        try {
            Object eco = plugin.getEconomy();
            try {
                eco.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class).invoke(eco, p, amount);
            } catch (NoSuchMethodException ex) {
                eco.getClass().getMethod("depositPlayer", String.class, double.class).invoke(eco, p.getName(), amount);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("退款失败: " + ex);
        }
    }
}
