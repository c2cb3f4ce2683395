// Stand-in (stubs/): a plain Minecraft server that loads Bukkit plug-ins and does the server's part for them.
// It is no game: worlds hold maps, item frames and dropped items; players are what the console or a test makes them do.
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager {
    static final Logger LOG = Logger.getLogger("Server");

    static {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            h.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord r) {
                    String name = r.getLoggerName() == null || r.getLoggerName().contains(".") ? "" : "[" + r.getLoggerName() + "] ";
                    String thrown = r.getThrown() == null ? "" : " " + r.getThrown();
                    return "[" + r.getLevel() + "] " + name + formatMessage(r) + thrown + System.lineSeparator();
                }
            });
        }
    }

    private final File dir;
    public final Scheduler scheduler = new Scheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<Integer, StandInMapView> maps = new TreeMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    /** The economy provider, or null when the server runs without one. */
    public final MemoryEconomy economy;
    /** What the console was told, colour codes stripped. */
    public final List<String> consoleMessages = new ArrayList<>();
    public final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) {
            String plain = org.bukkit.ChatColor.stripColor(message);
            consoleMessages.add(plain);
            System.out.println("[CONSOLE] " + plain);
        }
        // Every permission is granted to the console, even one whose default is false, which a
        // real console would be denied.
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private record Registered(Plugin plugin, Listener listener, Method method) {}

    /** A server in the given folder (worlds in world/, plug-ins in plugins/), with or without an economy provider. */
    public StandInServer(File dir, boolean withEconomy) throws IOException {
        this.dir = dir;
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld("world"));
        worlds.put("world_nether", new StandInWorld("world_nether"));
        loadLevel();
        economy = withEconomy ? new MemoryEconomy(1000) : null;
        if (economy != null) services.put(Economy.class, new RegisteredServiceProvider<>(Economy.class, economy));
        // This machine has no network: bStats is told so in its own config, as an admin would.
        File bStats = new File(dir, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
    }

    // ---------- plug-ins ----------

    public void loadPlugins() {
        File[] jars = new File(dir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            try {
                loadPlugin(jar.toURI().toURL(), null);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    /** Loads the plug-in found at a jar or classes folder; dataFolder null puts it at plugins/&lt;name&gt;. */
    public JavaPlugin loadPlugin(URL location, File dataFolder) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(this, location, dataFolder);
        plugins.add(plugin);
        // Aliases from plugin.yml are not registered here. A later plug-in with the same command
        // name takes over the bare label, whereas a real server keeps the first and leaves the
        // later one reachable only with its prefix.
        for (String name : plugin.getDescription().getCommands().keySet()) {
            commands.put(name.toLowerCase(), plugin.getCommand(name));
            commands.put(plugin.getName().toLowerCase() + ":" + name.toLowerCase(), plugin.getCommand(name));
        }
        plugin.getDescription().getPermissions().forEach((perm, settings) ->
                permissionDefaults.put(perm, settings == null ? "op" : String.valueOf(settings.getOrDefault("default", "op"))));
        return plugin;
    }

    /** Enables each plug-in after the ones it depends on. */
    public void enablePlugins() {
        List<JavaPlugin> left = new ArrayList<>(plugins);
        while (!left.isEmpty()) {
            // A plug-in whose hard dependency is missing is still enabled here, where a real
            // server refuses to load it. A dependency cycle falls back to the first plug-in left
            // in the list.
            JavaPlugin next = left.stream().filter(p -> left.stream().noneMatch(o -> o != p
                    && (p.getDescription().getDepend().contains(o.getName()) || p.getDescription().getSoftDepend().contains(o.getName()))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            JavaPluginLoader.enablePlugin(next);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            // Only public methods are found, and handlers are called in registration order.
            // EventPriority and ignoreCancelled are not honoured, whereas a real server also finds
            // non-public handlers, orders them by priority and skips cancelled events for
            // ignoreCancelled.
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Registered(plugin, listener, m));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Registered r : new ArrayList<>(handlers)) {
            if (!r.method.getParameterTypes()[0].isInstance(event) || !r.plugin.isEnabled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPluginLoader.disablePlugin((JavaPlugin) plugin);
        scheduler.cancelTasks(plugin);
        // Services the plug-in registered stay in the services map, unlike a real server, which
        // unregisters them when the plug-in is disabled.
        handlers.removeIf(r -> r.plugin == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // ---------- commands and permissions ----------

    /** Runs a command line (without the slash) as the sender; false when no plug-in knows the command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        try {
            command.execute(sender, label, args);
        } catch (Exception e) {
            // The sender is told nothing here, whereas a real server also sends the sender an
            // internal-error message.
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
        }
        return true;
    }

    public boolean isCommand(String label) { return commands.containsKey(label.toLowerCase()); }

    /** A permission's default from plugin.yml: true, false, op or not op; one that no plug-in declares is for ops. */
    boolean hasPermission(boolean op, String permission) {
        // Only these spellings are matched, so other names a real server accepts, such as "notop",
        // fall to the op default.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    // ---------- players ----------

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, op, worlds.get("world"));
        loadPlayer(player);
        player.online = true;
        // A second join under the same name replaces the first player object in this map without
        // kicking the first one, as a real server would.
        online.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), name);
        // Only the join event fires, whereas a real server fires the login events first and can
        // refuse the player there.
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        if (!player.online) return;
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        player.channel.runPendingTasks();
        player.online = false;
        online.remove(player.getUniqueId());
        savePlayer(player);
    }

    @Override public Collection<StandInPlayer> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    @Override public StandInPlayer getPlayer(UUID id) { return online.get(id); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        if (online.containsKey(id)) return online.get(id);
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
            // An offline player always reports not being op, even one who was op, whereas a real
            // server checks its ops list.
            @Override public boolean isOp() { return false; }
        };
    }

    // ---------- worlds and maps ----------

    @Override public StandInWorld getWorld(String name) { return worlds.get(name); }
    @Override public StandInMapView getMap(int id) { return maps.get(id); }

    @Override
    public StandInMapView createMap(World world) {
        // Unlike the real createMap, no MapInitializeEvent fires for the new map.
        StandInMapView view = new StandInMapView(maps.isEmpty() ? 0 : ((TreeMap<Integer, StandInMapView>) maps).lastKey() + 1, (StandInWorld) world);
        maps.put(view.getId(), view);
        return view;
    }

    /** A new filled map in the player's hand, explored around where the player stands: the pattern depends on the world, the place and n. */
    public ItemStack fillMap(StandInPlayer player, int n) {
        StandInMapView view = createMap(player.getWorld());
        Random random = new Random((player.getWorld().getName() + player.getLocation().getBlockX() + "," + player.getLocation().getBlockZ() + "#" + n).hashCode());
        for (int i = 0; i < view.data.colors.length; i++) {
            int dx = i % 128 - 64, dy = i / 128 - 64;
            if (dx * dx + dy * dy < 60 * 60) view.data.colors[i] = (byte) (4 + random.nextInt(200));
        }
        ItemStack map = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) map.getItemMeta();
        meta.setMapView(view);
        map.setItemMeta(meta);
        ItemStack old = player.getInventory().getItemInMainHand();
        player.getInventory().setItemInMainHand(map);
        if (old != null) player.giveOrDrop(old);
        return map;
    }

    /** Hangs one of the held map in an item frame of the player's world. */
    public boolean frameHeldMap(StandInPlayer player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.FILLED_MAP) return false;
        ItemStack one = hand.clone();
        one.setAmount(1);
        ((StandInWorld) player.getWorld()).frames.add(one);
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) player.getInventory().setItemInMainHand(null);
        return true;
    }

    /** Sends the player every map they hold and every framed map of their world; returns the packets the client received. */
    public List<ClientboundMapItemDataPacket> sendMaps(StandInPlayer player) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int slot = 0; slot < player.inventory.getSize(); slot++) ids.add(mapId(player.inventory.getItem(slot)));
        for (ItemStack framed : ((StandInWorld) player.getWorld()).frames) ids.add(mapId(framed));
        ids.remove(null);
        player.channel.runPendingTasks();
        for (int id : ids) {
            StandInMapView view = maps.get(id);
            if (view != null) player.channel.writeAndFlush(packet(view, player));
        }
        List<ClientboundMapItemDataPacket> received = new ArrayList<>();
        for (Object msg; (msg = player.channel.readOutbound()) != null; ) received.add((ClientboundMapItemDataPacket) msg);
        return received;
    }

    /** Markers as a real server makes them: a holder while the map tracks positions, each frame that shows it. */
    private ClientboundMapItemDataPacket packet(StandInMapView view, StandInPlayer viewer) {
        List<ClientboundMapItemDataPacket.MapDecoration> markers = new ArrayList<>();
        for (StandInPlayer p : online.values()) {
            boolean holds = false;
            for (int slot = 0; slot < p.inventory.getSize(); slot++) holds |= Integer.valueOf(view.getId()).equals(mapId(p.inventory.getItem(slot)));
            if (holds && view.trackingPosition && p.getWorld() == view.getWorld()) {
                // Each marker sits at the map centre with no rotation, and no range check applies,
                // so unlimitedTracking has no effect. A real server places markers at the holder's
                // or the frame's position.
                markers.add(new ClientboundMapItemDataPacket.MapDecoration(ClientboundMapItemDataPacket.DecorationType.PLAYER, (byte) 0, (byte) 0));
            }
        }
        for (ItemStack framed : ((StandInWorld) view.getWorld()).frames) {
            if (Integer.valueOf(view.getId()).equals(mapId(framed))) {
                markers.add(new ClientboundMapItemDataPacket.MapDecoration(ClientboundMapItemDataPacket.DecorationType.FRAME, (byte) 0, (byte) 0));
            }
        }
        return new ClientboundMapItemDataPacket(view.getId(), view.getScale().getValue(), view.trackingPosition, markers, view.render(viewer));
    }

    private static Integer mapId(ItemStack item) {
        if (item == null || item.getType() != Material.FILLED_MAP) return null;
        MapMeta meta = (MapMeta) item.getItemMeta();
        return meta.hasMapId() ? meta.getMapId() : null;
    }

    // ---------- ticks and stop ----------

    /** Runs n ticks; each first lets the async work under way finish, then hands the player channels their queued work. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            for (StandInPlayer p : online.values()) p.channel.runPendingTasks();
        }
    }

    /** Disables the plug-ins, then saves the players and the worlds' maps, as a real server does on stop. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        for (StandInPlayer p : getOnlinePlayers()) {
            p.channel.runPendingTasks();
            p.closeInventory();
            p.online = false;
            savePlayer(p);
        }
        online.clear();
        saveLevel();
    }

    // ---------- saved worlds and players ----------

    private File levelFile() { return new File(dir, "world/level.yml"); }
    private File playerFile(UUID id) { return new File(dir, "world/playerdata/" + id + ".yml"); }

    private static void write(File file, Map<String, Object> data) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), new Yaml(options).dump(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    private static Map<String, Object> read(File file) throws IOException {
        if (!file.isFile()) return Map.of();
        Map<String, Object> data = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        return data == null ? Map.of() : data;
    }

    private void saveLevel() {
        Map<String, Object> mapData = new LinkedHashMap<>();
        for (StandInMapView v : maps.values()) {
            mapData.put(String.valueOf(v.getId()), Map.of("world", v.getWorld().getName(), "scale", v.getScale().name(),
                    "tracking", v.trackingPosition, "unlimited", v.unlimitedTracking,
                    "colors", Base64.getEncoder().encodeToString(v.data.colors)));
        }
        Map<String, Object> frameData = new LinkedHashMap<>();
        worlds.forEach((name, w) -> frameData.put(name, w.frames.stream().map(ItemStack::serialize).toList()));
        write(levelFile(), Map.of("maps", mapData, "frames", frameData));
    }

    @SuppressWarnings("unchecked")
    private void loadLevel() throws IOException {
        Map<String, Object> data = read(levelFile());
        ((Map<String, Map<String, Object>>) data.getOrDefault("maps", Map.of())).forEach((id, m) -> {
            StandInMapView v = new StandInMapView(Integer.parseInt(id), worlds.get((String) m.get("world")));
            v.setScale(MapView.Scale.valueOf((String) m.get("scale")));
            v.trackingPosition = (Boolean) m.get("tracking");
            v.unlimitedTracking = (Boolean) m.get("unlimited");
            byte[] colors = Base64.getDecoder().decode((String) m.get("colors"));
            System.arraycopy(colors, 0, v.data.colors, 0, colors.length);
            maps.put(v.getId(), v);
        });
        ((Map<String, List<Map<String, Object>>>) data.getOrDefault("frames", Map.of())).forEach((name, items) -> {
            for (Map<String, Object> item : items) worlds.get(name).frames.add(ItemStack.deserialize(item));
        });
        File[] saved = new File(dir, "world/playerdata").listFiles();
        if (saved != null) {
            for (File f : saved) knownNames.put(UUID.fromString(f.getName().replace(".yml", "")), (String) read(f).get("name"));
        }
    }

    private void savePlayer(StandInPlayer p) {
        // Location and op status are not saved, so each join starts at 0, 64, 0 in "world", unlike
        // a real server, which restores the player's position.
        write(playerFile(p.getUniqueId()), Map.of("name", p.getName(), "inventory", slots(p.inventory), "enderchest", slots(p.enderChest)));
    }

    private static Map<Integer, Object> slots(StandInInventory inv) {
        Map<Integer, Object> out = new TreeMap<>();
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) out.put(i, inv.getItem(i).serialize());
        return out;
    }

    @SuppressWarnings("unchecked")
    private void loadPlayer(StandInPlayer p) {
        try {
            Map<String, Object> data = read(playerFile(p.getUniqueId()));
            ((Map<Integer, Map<String, Object>>) data.getOrDefault("inventory", Map.of())).forEach((i, item) -> p.inventory.setItem(i, ItemStack.deserialize(item)));
            ((Map<Integer, Map<String, Object>>) data.getOrDefault("enderchest", Map.of())).forEach((i, item) -> p.enderChest.setItem(i, ItemStack.deserialize(item)));
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not load the player " + p.getName(), e);
        }
    }

    // ---------- the rest of the Server interface ----------

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The size is not checked to be a multiple of 9, which a real server requires for a chest
        // inventory.
        return new StandInInventory(InventoryType.CHEST, size, title, owner);
    }
}
