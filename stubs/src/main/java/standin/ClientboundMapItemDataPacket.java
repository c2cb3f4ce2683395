// Stand-in (stubs/): the map packet a server sends a client, in the shape the plug-in's packet filter reads.
package standin;

import java.util.List;
import java.util.Optional;

public class ClientboundMapItemDataPacket {
    public enum DecorationType { PLAYER, FRAME }

    public record MapDecoration(DecorationType type, byte x, byte y) {}

    int mapId;
    byte scale;
    boolean trackingPosition;
    Optional<List<MapDecoration>> decorations;
    final byte[] colors;

    ClientboundMapItemDataPacket(int mapId, byte scale, boolean trackingPosition, List<MapDecoration> decorations, byte[] colors) {
        this.mapId = mapId; this.scale = scale; this.trackingPosition = trackingPosition;
        this.decorations = Optional.of(decorations); this.colors = colors;
    }

    public int mapId() { return mapId; }
    public boolean trackingPosition() { return trackingPosition; }
    public List<DecorationType> markers() { return decorations.orElse(List.of()).stream().map(MapDecoration::type).toList(); }

    public int colouredPixels() {
        int n = 0;
        for (byte b : colors) if (b != 0) n++;
        return n;
    }

    /** A CRC-32 of the colours, to tell maps apart on the console. */
    public String checksum() {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(colors);
        return Long.toHexString(crc.getValue());
    }

    @Override
    public String toString() {
        return "map #" + mapId + ": " + colouredPixels() + " coloured pixels, checksum " + checksum()
                + ", tracking " + trackingPosition + ", markers " + markers();
    }
}
