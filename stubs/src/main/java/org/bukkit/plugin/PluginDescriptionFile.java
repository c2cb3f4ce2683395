// Stand-in (stubs/) for the Bukkit API: only the members VelnoRex and bStats call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) { map = new Yaml().load(stream); }

    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }
    @SuppressWarnings("unchecked")
    public List<String> getDepend() { return (List<String>) map.getOrDefault("depend", List.of()); }
    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() { return (List<String>) map.getOrDefault("softdepend", List.of()); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of()); }
    /** The stand-in's form of the permissions: each name with its settings, as plugin.yml writes them. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() { return (Map<String, Map<String, Object>>) map.getOrDefault("permissions", Map.of()); }
}
