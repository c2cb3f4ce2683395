/*
 * Keeps the active language strings and time format in static state that every caller shares. load
 * picks the source in order: the external file in the data folder, the bundled resource of the
 * same name, the bundled zh_cn, and finally an empty configuration. The time pattern is then read
 * from the chosen source. Lookups return colour-translated text or the key itself, and the
 * placeholder helpers replace key/value pairs in order. Until load runs, lookups see an empty
 * configuration and return keys.
 */
package com.velnorex;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 语言管理：选择目标语言（插件配置中 language 项，默认 zh_cn），
 * 优先读 <plugin>/lang/<code>.yml，缺失则回退 jar 内同名资源，再回退 zh_cn。
 * 所有界面与消息文字均经此统一读取，可任意替换 lang 目录下的语言文件。
 */
public class Lang {

    /**
     * Starts empty, so lookups made before load return their keys instead of failing.
     */
    private static YamlConfiguration cfg = new YamlConfiguration();
    private static DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void load(JavaPlugin plugin) {
        String lang = plugin.getConfig().getString("language", "zh_cn");

        // 1) 插件数据目录下 lang/<lang>.yml（可自行替换）
        File external = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
        YamlConfiguration loaded = null;
        if (external.exists()) {
            // loadConfiguration on a file does not return null, so an existing external file
            // always wins and the fallbacks apply only when it is absent.
            loaded = YamlConfiguration.loadConfiguration(external);
        }
        // 2) jar 内对应语言文件
        if (loaded == null) {
            loaded = loadBundled(plugin, "lang/" + lang + ".yml");
        }
        // 3) 回退 zh_cn
        if (loaded == null) {
            loaded = loadBundled(plugin, "lang/zh_cn.yml");
        }
        cfg = (loaded != null) ? loaded : new YamlConfiguration();
        // The pattern comes from the language file, and an invalid pattern makes ofPattern throw
        // out of load.
        timeFormatter = DateTimeFormatter.ofPattern(cfg.getString("time-format", "yyyy-MM-dd HH:mm:ss"));
    }

    private static YamlConfiguration loadBundled(JavaPlugin plugin, String resourcePath) {
        try (InputStream in = plugin.getResource(resourcePath)) {
            // A missing resource or any read error returns null, so load moves on to the next
            // fallback.
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /** 取文字并转彩色码 */
    public static String t(String key) {
        String s = cfg.getString(key);
        // A missing key returns the key itself, uncoloured, so gaps in the language file show up
        // as raw keys.
        return s == null ? key : Utils.color(s);
    }

    /** 取文字列表并转彩色码 */
    public static List<String> tList(String key) {
        return Utils.colorList(cfg.getStringList(key));
    }

    /** 对文字做占位符替换（值为 null 时替换为空串） */
    public static String apply(String s, String... kv) {
        if (s == null) return null;
        // Arguments are read as key/value pairs in order, and a trailing odd key is ignored. For
        // example, apply("{id} by {creator}", "{id}", "7", "{creator}", null) gives "7 by ".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            s = s.replace(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return s;
    }

    /** 对文字列表逐行做占位符替换 */
    public static List<String> applyList(List<String> src, String... kv) {
        List<String> out = new ArrayList<>();
        for (String s : src) out.add(apply(s, kv));
        return out;
    }

    public static String msg(String key, String... kv) {
        // Colour translation runs on the template before substitution, so the inserted values are
        // not passed through Utils.color.
        return apply(t(key), kv);
    }

    public static String formatTime(LocalDateTime t) {
        // A null time gives an empty string.
        return t == null ? "" : t.format(timeFormatter);
    }
}
