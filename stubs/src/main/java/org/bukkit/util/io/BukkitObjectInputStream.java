// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (!(obj instanceof Wrapper)) return super.resolveObject(obj);
        try {
            // Only a static deserialize(Map) works here; Bukkit also tries valueOf and
            // constructors.
            return ((Wrapper) obj).deserialize(getClass().getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IOException("Failed to deserialize object", e);
        }
    }
}
