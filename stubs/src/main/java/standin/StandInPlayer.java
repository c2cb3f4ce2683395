// Stand-in (stubs/): a connected player, with the handle and network channel a real server keeps below the API.
package standin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.inventory.InventoryType;

public class StandInPlayer implements Player {
    final StandInServer server;
    private final String name;
    private final UUID uuid;
    boolean op;
    boolean online;
    Location location;
    final StandInInventory.PlayerInv inventory = new StandInInventory.PlayerInv(null);
    final StandInInventory enderChest = new StandInInventory(InventoryType.ENDER_CHEST, 27, "Ender Chest", null);
    StandInView view;
    ItemStack cursor;
    /** What the player was told, colour codes stripped. */
    public final List<String> messages = new ArrayList<>();
    /** The client end of the connection: map packets the player received can be read from it. */
    public final EmbeddedChannel channel = new EmbeddedChannel();
    private final Handle handle = new Handle(new ServerPlayerConnection(new NetworkConnection(channel)));

    StandInPlayer(StandInServer server, String name, boolean op, World world) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = new Location(world, 0, 64, 0);
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
    }

    /** The server's own player object, as a real server's getHandle() gives it. */
    public Handle getHandle() { return handle; }

    public static final class Handle {
        public final ServerPlayerConnection connection;
        Handle(ServerPlayerConnection connection) { this.connection = connection; }
    }

    public static final class ServerPlayerConnection {
        public final NetworkConnection connection;
        ServerPlayerConnection(NetworkConnection connection) { this.connection = connection; }
    }

    public static final class NetworkConnection {
        private final Channel channel;
        NetworkConnection(Channel channel) { this.channel = channel; }
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    /**
     * Only plugin.yml defaults and the op flag decide here, so permission attachments and child
     * permissions have no effect, unlike on a real server.
     */
    @Override public boolean hasPermission(String permission) { return server.hasPermission(op, permission); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location; }
    /**
     * This only sets the location: no PlayerTeleportEvent fires and nothing can cancel the move,
     * unlike a real server's teleport.
     */
    public void teleport(Location to) { location = to; }
    @Override public StandInInventory.PlayerInv getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    public StandInView getOpenView() { return view; }
    public ItemStack getCursor() { return cursor; }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new StandInView(this, (StandInInventory) inventory);
        System.out.println("[" + name + "] opened '" + ChatColor.stripColor(view.getTitle()) + "'");
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == null) return;
        StandInView closing = view;
        view = null;
        closing.close();
    }

    /** One press of the sneak key: down, then up. */
    public void sneak() {
        server.callEvent(new PlayerToggleSneakEvent(this, true));
        server.callEvent(new PlayerToggleSneakEvent(this, false));
    }

    void giveOrDrop(ItemStack item) {
        for (ItemStack rest : inventory.addItem(item).values()) getWorld().dropItemNaturally(location, rest);
    }
}
