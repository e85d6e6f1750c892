// Stand-in for Paper's JavaPlugin, not the real API: the members StatusProbe calls, the config read
// with SnakeYAML.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.bukkit.Server;
import org.bukkit.command.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private String version;
    private File configFile;
    private Map<String, Object> config;
    private boolean enabled;

    public void init(Server server, String version, File dataFolder) {
        this.server = server;
        this.version = version;
        configFile = new File(dataFolder, "config.yml");
    }

    public abstract void onEnable();

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /**
     * Disabling calls no onDisable here, unlike Paper, and enabling twice runs onEnable twice.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return server;
    }

    public Meta getPluginMeta() {
        return () -> version;
    }

    public void saveDefaultConfig() {
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            if (!configFile.exists()) {
                Files.copy(in, configFile.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try (FileReader in = new FileReader(configFile)) {
            config = Objects.requireNonNullElse(new Yaml().load(in), Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Config getConfig() {
        // Reads the map from the last reloadConfig call, so it fails if none was made, whereas
        // Paper's getConfig loads the file itself on first use.
        return (path, def) -> Objects.toString(config.get(path), def);
    }

    public interface Meta {
        String getVersion();
    }

    public interface Config {
        String getString(String path, String def);
    }
}
