// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean isOp();
}
