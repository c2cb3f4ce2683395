/*
 * Turns an ItemStack into a byte array and back through Bukkit's object streams, so that an item
 * can be kept as raw bytes and rebuilt later. The two methods are inverses and share no state.
 */
package com.velnorex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * 物品与字节互转, 供 MapDAO 存取 item 列。
 */
public class ItemSerializer {

    public static byte[] toBytes(ItemStack item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        }
        // The try block has closed the stream, which flushes any buffered object data into bytes
        // before the array is copied out.
        return bytes.toByteArray();
    }

    public static ItemStack fromBytes(byte[] data) throws IOException, ClassNotFoundException {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            // The cast throws ClassCastException if the bytes hold some object other than an
            // ItemStack.
            return (ItemStack) in.readObject();
        }
    }
}
