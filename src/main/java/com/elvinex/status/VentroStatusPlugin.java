/*
 * Runs a command that asks an external HTTP status service whether a Minecraft server address is
 * reachable, and reports the answer to the sender. onCommand takes the address from its argument
 * or from config, validates it with Address.clean, throttles players through a per-UUID timestamp
 * map, then hands off to check. check sends the request asynchronously, describe turns the JSON
 * body into chat lines, and reply delivers them through a server scheduler rather than on the HTTP
 * client's thread.
 */
package com.elvinex.status;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class VentroStatusPlugin extends JavaPlugin {
    private static final String API =
            "https://status-api.example/api/tools/minecraft-status?adresse=";
    /**
     * Minimum gap between two checks by the same player: a retry 9,000 ms after the last one is
     * refused, and one at 10,000 ms is allowed.
     */
    private static final long COOLDOWN_MILLIS = 10_000;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    /**
     * Holds the time of each player's last accepted check; entries are never removed.
     */
    private final Map<UUID, Long> lastRun = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 1) {
            return false;
        }

        if (args.length == 0) {
            // Reloading only in the no-argument case lets edits to the configured address apply
            // without a restart.
            reloadConfig();
        }
        String input = args.length == 1 ? args[0] : getConfig().getString("address", "");
        if (input.isBlank()) {
            sender.sendMessage(Component.text(
                    "Use /mcstatus <address> or set \"address\" in plugins/StatusProbe/config.yml.",
                    NamedTextColor.YELLOW));
            return true;
        }

        String address = Address.clean(input);
        if (address.isEmpty()) {
            sender.sendMessage(Component.text("That is not a valid server address.", NamedTextColor.RED));
            return true;
        }

        if (sender instanceof Player player) {
            long now = System.currentTimeMillis();
            Long previous = lastRun.get(player.getUniqueId());
            if (previous != null && now - previous < COOLDOWN_MILLIS) {
                sender.sendMessage(Component.text(
                        "Please wait a few seconds before checking again.", NamedTextColor.YELLOW));
                return true;
            }
            // The time is stamped before the request is sent, so a failed or unreachable check
            // still starts the cooldown; console and other non-player senders are never throttled.
            lastRun.put(player.getUniqueId(), now);
        }

        sender.sendMessage(Component.text(
                "Checking " + address + " from outside...", NamedTextColor.GRAY));
        check(sender, address);
        return true;
    }

    private void check(CommandSender sender, String address) {
        // The base URL can be replaced through the statusprobe.api system property, and the
        // address is URL-encoded, so host:25565 is sent as host%3A25565.
        URI uri = URI.create(System.getProperty("statusprobe.api", API)
                + URLEncoder.encode(address, StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("User-Agent", "StatusProbe/" + getPluginMeta().getVersion())
                .build();

        http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> describe(address, response.body()))
                .exceptionally(error -> List.of(unavailable()))
                .thenAccept(lines -> reply(sender, lines));
    }

    private void reply(CommandSender sender, List<Component> lines) {
        // Drops the reply when the plugin was disabled while the request was pending.
        if (!isEnabled()) {
            return;
        }

        // Players are messaged on their own entity scheduler, everyone else on the global region.
        Runnable send = () -> lines.forEach(sender::sendMessage);
        if (sender instanceof Player player) {
            player.getScheduler().run(this, task -> send.run(), null);
        } else {
            getServer().getGlobalRegionScheduler().execute(this, send);
        }
    }

    private static Component unavailable() {
        return Component.text("The status service could not be reached. Try again later.", NamedTextColor.RED);
    }

    private static Component rejected(String address, String reason) {
        // Maps the service's reason codes to advice; an empty or unknown reason falls back to the
        // generic unavailable message.
        return switch (reason) {
            case "dns" -> Component.text(
                    address + " does not resolve. Check the spelling and the DNS record.", NamedTextColor.RED);
            case "blocked" -> Component.text(
                    address + " points to a private or reserved network. Use your public address.", NamedTextColor.RED);
            case "port" -> Component.text(
                    "Only ports 1024 to 65535 can be checked. The default port is 25565.", NamedTextColor.RED);
            default -> unavailable();
        };
    }

    private static List<Component> describe(String address, String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // A missing or false ok means the service refused the lookup, as opposed to the server
        // being down.
        if (!json.has("ok") || !json.get("ok").getAsBoolean()) {
            String reason = present(json, "reason") ? json.get("reason").getAsString() : "";
            return List.of(rejected(address, reason));
        }

        List<Component> lines = new ArrayList<>();
        // A missing online field counts as offline.
        if (!json.has("online") || !json.get("online").getAsBoolean()) {
            lines.add(Component.text(address + " is NOT reachable from outside.", NamedTextColor.RED));
            lines.add(Component.text(
                    "Check the port, firewall or port forwarding and the DNS record.", NamedTextColor.GRAY));
            return lines;
        }

        lines.add(Component.text(address + " is reachable from outside.", NamedTextColor.GREEN));
        // Player counts are shown only when both numbers are present, for example Players: 3 / 20.
        if (present(json, "players") && present(json, "max")) {
            lines.add(Component.text("Players: " + json.get("players").getAsInt()
                    + " / " + json.get("max").getAsInt(), NamedTextColor.WHITE));
        }
        if (present(json, "version")) {
            // Drop a leading "requires " that some servers put in front of the version name.
            String version = json.get("version").getAsString().replaceFirst("(?i)^requires\\s+", "");
            lines.add(Component.text("Version: " + version, NamedTextColor.WHITE));
        }
        if (present(json, "motdText")) {
            // \R splits on any line break, so a two-line MOTD gives two MOTD lines; blank lines
            // are skipped and each line is stripped.
            for (String line : json.get("motdText").getAsString().split("\\R")) {
                if (!line.isBlank()) {
                    lines.add(Component.text("MOTD: " + line.strip(), NamedTextColor.WHITE));
                }
            }
        }
        return lines;
    }

    /**
     * True only for a string, number or boolean, so absent keys, JSON null, objects and arrays are
     * skipped above instead of failing.
     */
    private static boolean present(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive();
    }
}
