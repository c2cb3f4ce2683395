package com.velnorex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * 玩家手持实物地图时, 短时间内(500ms)连续两次潜行:
 * 若能按地图 id 从数据库取到记录, 打开"复制地图画"对话框, 否则打开转换菜单.
 */
public class MapInteractListener implements Listener {

    private final VelnoRex plugin;
    /**
     * One entry per online player who has sneaked; it is removed when the player quits.
     */
    private final Map<UUID, Long> lastSneak = new HashMap<>();

    public MapInteractListener(VelnoRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent e) {
        if (!e.isSneaking()) return; // 只处理按下
        Player p = e.getPlayer();
        long now = System.currentTimeMillis();
        // The timestamp is stored before the hand check, so a sneak while holding something else
        // still counts as the first press.
        Long last = lastSneak.put(p.getUniqueId(), now);
        // The double press must fall within 500 ms; exactly 500 ms counts as too slow.
        if (last == null || now - last >= 500) return; // 第一次潜行不打开

        ItemStack inHand = p.getInventory().getItemInMainHand();
        if (inHand == null || inHand.getType() != Material.FILLED_MAP) return;
        Long mapId = Utils.readMapId(inHand);

        // 下一 tick 再开菜单
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // A missing id, a missing record or any lookup error all fall through to the
            // conversion menu.
            if (mapId != null && openCopy(p, mapId)) return;
            MapConversionGUI.open(p); // 取不到记录时打开转换菜单
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        lastSneak.remove(e.getPlayer().getUniqueId());
    }

    /** 用数据库中的地图记录打开复制对话框; 取不到返回 false */
    private boolean openCopy(Player p, long id) {
        try {
            MapDAO.MapRecord rec = plugin.getMapDAO().getMap(id);
            if (rec == null) return false;
            // The creator shown is the record's owner, whoever is viewing.
            String creator = Bukkit.getOfflinePlayer(UUID.fromString(rec.ownerUuid)).getName();
            MapCopyGUI.open(p, id, creator, Lang.formatTime(rec.createdAt), rec.item);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
