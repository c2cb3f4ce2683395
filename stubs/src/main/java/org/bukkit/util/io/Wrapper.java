// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** Carries a ConfigurationSerializable through Java serialization as its class and map. */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    final String type;
    final HashMap<String, Object> map;

    Wrapper(ConfigurationSerializable obj) {
        type = obj.getClass().getName();
        map = new HashMap<>(obj.serialize());
    }

    Object deserialize(ClassLoader loader) throws ReflectiveOperationException {
        return Class.forName(type, true, loader).getMethod("deserialize", Map.class).invoke(null, map);
    }
}
