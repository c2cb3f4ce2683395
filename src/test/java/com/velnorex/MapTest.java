/*
 * Checks the handler that the plugin adds to each player's network channel under the name
 * emm_map_frame_filter. For converted maps, outgoing map data loses position tracking and player
 * and frame markers, in every world and across restarts, while other maps pass unchanged. It also
 * checks that converted maps keep their picture after restarts and after snapshot_maps.yml is
 * deleted. Small nested classes shaped like server internals show the handler reaching the channel
 * through getHandle, and rewriting packets whose markers sit in a list, an array or a map.
 */
package com.velnorex;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.ClientboundMapItemDataPacket;
import standin.ClientboundMapItemDataPacket.DecorationType;
import standin.StandInPlayer;

/** Jobs 11 and 12: the sealed-map packet filter and snapshot maps, across restarts. */
class MapTest extends ServerTestBase {

    /** Holds two of the map in hand and hangs one of them in a frame. */
    void holdAndFrame(StandInPlayer p, ItemStack map) {
        // The amount is set on a clone, so the caller's stack keeps its own count.
        ItemStack two = map.clone();
        two.setAmount(2);
        p.getInventory().setItemInMainHand(two);
        server.frameHeldMap(p);
    }

    @Test
    void sealedMapPacketsLoseTrackingAndMarkers() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        convert(steve, 1);
        ItemStack sealed = steve.getInventory().getItemInMainHand();
        holdAndFrame(steve, sealed);
        int sealedId = mapId(sealed);
        // The sealed map left in hand after framing is also put in slot 1, so it stays in the
        // inventory when fillMap fills the hand.
        steve.getInventory().setItem(1, steve.getInventory().getItemInMainHand());
        ItemStack vanilla = server.fillMap(steve, 2);
        holdAndFrame(steve, vanilla);
        // Tracking is switched on directly, so the cleared flag in the packet can only come from
        // the filter.
        server.getMap(sealedId).setTrackingPosition(true);

        ClientboundMapItemDataPacket open = packet(steve, mapId(vanilla));
        assertTrue(open.trackingPosition());
        // The vanilla map keeps both its player marker and its frame marker.
        assertEquals(List.of(DecorationType.PLAYER, DecorationType.FRAME), open.markers());
        ClientboundMapItemDataPacket closed = packet(steve, sealedId);
        assertFalse(closed.trackingPosition());
        assertEquals(List.of(), closed.markers());

        // Disabling removes the filter; after a restart the list is read back before the join remaps anything.
        restart();
        // The old channel loses the filter on disable, and a new one gets it only once the player
        // joins again.
        assertNull(steve.channel.pipeline().get("emm_map_frame_filter"));
        steve = server.join("Steve", true);
        // The ticks let scheduled work that follows the join run before the packet is read.
        server.tick(15);
        server.getMap(sealedId).setTrackingPosition(true);
        assertEquals(List.of(), packet(steve, sealedId).markers());
        assertNotNull(steve.channel.pipeline().get("emm_map_frame_filter"));
        server.quit(steve);
        // Quitting removes the handler from the channel again.
        assertNull(steve.channel.pipeline().get("emm_map_frame_filter"));
    }

    @Test
    void aMapSealedInOneWorldIsSealedInAnother() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        convert(steve, 1);
        int sealedId = mapId(steve.getInventory().getItemInMainHand());
        steve.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0));
        server.getMap(sealedId).setTrackingPosition(true);
        // Sealing follows the map id, so it still holds after the player moves to the nether.
        assertFalse(packet(steve, sealedId).trackingPosition());
    }

    @Test
    void aRecordKeepsOneMapInEachWorld() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        long record = convert(steve, 1);
        int id = mapId(steve.getInventory().getItemInMainHand());
        String checksum = packet(steve, id).checksum();
        steve.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0));
        run(steve, "velnorex give " + record);
        // In the nether, give produces a different map id for the same record, and the copy lands
        // in slot 1 beside the original.
        int netherId = mapId(steve.getInventory().getItem(1));
        steve.teleport(new Location(server.getWorld("world"), 0, 64, 0));
        run(steve, "velnorex give " + record);
        // Back in the first world, the given copy stacks with the original, so that world's
        // existing map is reused.
        assertEquals(2, steve.getInventory().getItemInMainHand().getAmount());

        restart();
        steve = server.join("Steve", true);
        server.tick(5);
        // After the restart, the nether id still shows the original picture.
        assertEquals(checksum, packet(steve, netherId).checksum());
    }

    @Test
    void snapshotsComeBackAfterRestartsAndJoins() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        long record = convert(steve, 1);
        ItemStack converted = steve.getInventory().getItemInMainHand();
        int id = mapId(converted);
        String checksum = packet(steve, id).checksum();
        holdAndFrame(steve, converted);
        steve.getEnderChest().setItem(0, steve.getInventory().getItemInMainHand());
        steve.getInventory().setItemInMainHand(null);

        restart();
        steve = server.join("Steve", true);
        server.tick(5);
        // The id from before the restart still shows the same picture.
        assertEquals(checksum, packet(steve, id).checksum());

        // Without the mapping the map in the ender chest gets a new map of this world on join.
        server.stop();
        assertTrue(data("snapshot_maps.yml").delete());
        start();
        steve = join("Steve", true);
        ItemStack remapped = steve.getEnderChest().getItem(0);
        // The ender chest copy gets a new id but keeps its picture and its record, so give stacks
        // onto it.
        assertNotEquals(id, mapId(remapped));
        steve.getInventory().setItemInMainHand(remapped);
        assertEquals(checksum, packet(steve, mapId(remapped)).checksum());
        run(steve, "velnorex give " + record);
        assertEquals(2, steve.getInventory().getItemInMainHand().getAmount());
    }

    /** Below the API of a server that names its network manager NetworkManager. */
    public interface Handled { Object getHandle(); }
    /**
     * The field chain runs from the handle to its connection, its network manager and its channel,
     * and the filter has to find the channel along these names.
     */
    static class NetworkManager { Channel channel; }
    static class PlayerConnection { NetworkManager networkManager = new NetworkManager(); }
    static class EntityPlayer { PlayerConnection playerConnection = new PlayerConnection(); }

    @Test
    void filterFindsTheChannelOfANetworkManager() throws Exception {
        start();
        EntityPlayer handle = new EntityPlayer();
        EmbeddedChannel channel = new EmbeddedChannel();
        // The pipeline is given a packet_handler entry before the join, as a server channel would
        // have.
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
        handle.playerConnection.networkManager.channel = channel;
        UUID id = UUID.randomUUID();
        // The proxy answers only getHandle, getUniqueId and getName. Every other method returns
        // false if it is boolean and null otherwise.
        Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class, Handled.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getHandle" -> handle;
                    case "getUniqueId" -> id;
                    case "getName" -> "Notch";
                    default -> method.getReturnType() == boolean.class ? false : null;
                });
        server.callEvent(new PlayerJoinEvent(player));
        server.tick(10);
        // runPendingTasks runs the work that is queued on the embedded channel's event loop, such
        // as adding the handler.
        channel.runPendingTasks();
        assertNotNull(channel.pipeline().get("emm_map_frame_filter"));
    }

    public enum MarkerKind { PLAYER, FRAME, PLAYER_OFF_MAP, TARGET_X }

    public record Marker(MarkerKind type) {}

    /**
     * Only TARGET_X is expected to remain after filtering, and PLAYER, FRAME and PLAYER_OFF_MAP
     * are removed.
     */
    static final List<Marker> ALL = List.of(new Marker(MarkerKind.PLAYER), new Marker(MarkerKind.TARGET_X),
            new Marker(MarkerKind.FRAME), new Marker(MarkerKind.PLAYER_OFF_MAP));

    /**
     * All three shapes name their packet class PacketPlayOutMap but keep markers in a differently
     * named field and type. Only this shape has a tracking flag.
     */
    static class ListShape { static class PacketPlayOutMap { int mapId; boolean tracking = true; List<Marker> icons = ALL; } }

    static class ArrayShape { static class PacketPlayOutMap { int mapId; Marker[] decorations = ALL.toArray(new Marker[0]); } }

    static class MapShape { static class PacketPlayOutMap { int mapId; Map<Integer, Marker> markers = Map.of(1, ALL.get(1), 2, ALL.get(2)); } }

    @Test
    void filterHandlesListArrayAndMapPackets() throws Exception {
        start();
        StandInPlayer steve = join("Steve", true);
        convert(steve, 1);
        int sealedId = mapId(steve.getInventory().getItemInMainHand());
        ListShape.PacketPlayOutMap list = new ListShape.PacketPlayOutMap();
        ArrayShape.PacketPlayOutMap array = new ArrayShape.PacketPlayOutMap();
        MapShape.PacketPlayOutMap map = new MapShape.PacketPlayOutMap();
        list.mapId = array.mapId = map.mapId = sealedId;
        ListShape.PacketPlayOutMap other = new ListShape.PacketPlayOutMap();
        other.mapId = sealedId + 1;
        // The filter edits the packet objects themselves on the outbound path, so their fields can
        // be read after the write.
        for (Object packet : new Object[] {list, array, map, other}) steve.channel.writeAndFlush(packet);
        assertFalse(list.tracking);
        assertEquals(List.of(ALL.get(1)), list.icons);
        assertEquals(List.of(ALL.get(1)), new ArrayList<>(List.of(array.decorations)));
        assertEquals(List.of(ALL.get(1)), new ArrayList<>(map.markers.values()));
        // other carries a different id, so it keeps tracking and all four markers.
        assertTrue(other.tracking);
        assertEquals(ALL, other.icons);
    }
}
