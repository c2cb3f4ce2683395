// Stand-in (stubs/): the console start. Loads plugins/*.jar, joins one player (an op) and reads commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    /** Ticks run after a join, so that what the plug-ins schedule on join has happened before the next line. */
    private static final int JOIN_TICKS = 60;

    private final StandInServer server;
    private StandInPlayer player;

    private Console(StandInServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), !Arrays.asList(args).contains("--no-economy"));
        server.loadPlugins();
        server.enablePlugins();
        Console console = new Console(server);
        console.player = server.join("Steve", true);
        server.tick(JOIN_TICKS);
        System.out.println("Ready. Playing as Steve (op); type commands, 'stop' to end.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line);
                if (!console.handle(line.trim())) break;
            }
            server.tick(1);
        }
        server.stop();
        System.exit(0);
    }

    /** One console line; false on stop. */
    private boolean handle(String line) {
        String[] w = line.split("\\s+");
        // Unlike a real server console, which runs every line as a console command, a leading
        // slash runs the rest as the current player, and a line whose first word is not a
        // registered command is treated as one of the scripted player actions below.
        if (line.startsWith("/")) {
            server.dispatch(player, line.substring(1));
            return true;
        }
        if (server.isCommand(w[0])) {
            server.dispatch(server.console, line);
            return true;
        }
        StandInView view = player.getOpenView();
        switch (w[0]) {
            case "stop" -> { return false; }
            case "player" -> {
                StandInPlayer other = server.getOnlinePlayers().stream().filter(p -> p.getName().equals(w[1])).findFirst().orElse(null);
                player = other != null ? other : join(w[1], false);
            }
            case "op", "deop" -> player.setOp(w[0].equals("op"));
            case "quit" -> server.quit(player);
            case "join" -> player = join(player.getName(), player.isOp());
            case "sneak" -> player.sneak();
            case "item" -> player.giveOrDrop(new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1));
            case "money" -> server.economy.setBalance(player, Double.parseDouble(w[1]));
            case "open" -> player.openInventory(switch (w[1]) {
                case "cartography" -> new StandInInventory(InventoryType.CARTOGRAPHY, 3, "Cartography Table", null);
                case "crafting" -> new StandInInventory.CraftingInv();
                default -> player.getEnderChest();
            });
            case "click" -> System.out.println(view == null ? "no view open" : view.click(Integer.parseInt(w[1]),
                    w.length > 2 && w[2].equals("shift"), w.length > 3 && w[2].equals("key") ? Integer.parseInt(w[3]) : -1));
            case "drag" -> {
                List<Integer> raws = new ArrayList<>();
                for (int i = 1; i < w.length; i++) raws.add(Integer.parseInt(w[i]));
                System.out.println(view == null ? "no view open" : view.drag(raws));
            }
            case "close" -> player.closeInventory();
            case "inv" -> printInventory(view);
            case "map" -> server.fillMap(player, w.length > 1 ? Integer.parseInt(w[1]) : 0);
            case "frame" -> System.out.println(server.frameHeldMap(player) ? "framed" : "no map in hand");
            case "view" -> server.sendMaps(player).forEach(System.out::println);
            default -> System.out.println("Unknown: player, op, deop, quit, join, sneak, item, money, open, click, drag, close, inv, map, frame, view, stop");
        }
        return true;
    }

    private StandInPlayer join(String name, boolean op) {
        StandInPlayer joined = server.join(name, op);
        server.tick(JOIN_TICKS);
        return joined;
    }

    private void printInventory(StandInView view) {
        if (view != null) {
            System.out.println("view '" + ChatColor.stripColor(view.getTitle()) + "' (" + view.getType() + ")");
            for (int i = 0; i < view.top.getSize(); i++) printSlot(i, view.top.getItem(i));
        }
        System.out.println("inventory of " + player.getName() + " (held slot " + player.inventory.heldSlot + ")");
        for (int i = 0; i < player.inventory.getSize(); i++) printSlot(i, player.inventory.getItem(i));
        printSlot(-1, player.getCursor());
        if (server.economy != null) System.out.println("balance " + server.economy.getBalance(player));
    }

    private static void printSlot(int slot, ItemStack item) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        StringBuilder s = new StringBuilder(slot < 0 ? "  cursor " : "  [" + slot + "] ").append(item.getType()).append(" x").append(item.getAmount());
        if (meta instanceof org.bukkit.inventory.meta.MapMeta && ((org.bukkit.inventory.meta.MapMeta) meta).hasMapId()) {
            s.append(" map #").append(((org.bukkit.inventory.meta.MapMeta) meta).getMapId());
        }
        if (meta.hasDisplayName()) s.append(" '").append(ChatColor.stripColor(meta.getDisplayName())).append("'");
        if (meta.getLore() != null) s.append(" ").append(meta.getLore().stream().map(ChatColor::stripColor).toList());
        System.out.println(s);
    }
}
