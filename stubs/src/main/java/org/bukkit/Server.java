// Stand-in for a Paper server, not the real one: it runs the plug-in that plugin.yml names on command
// lines from standard input (/ first: from a player), prints messages with their colours, and answers
// server list pings on -Dserver.port (25565) with -Dserver.motd. It runs each task at once, one at a time.
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.Consumer;

import net.kyori.adventure.text.*;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final Map<String, Map<String, String>> commands;
    private final Consumer<String> out;
    public final JavaPlugin plugin;
    public final CommandSender console = message -> print("console", message);
    public final Player player = new Player() {
        private final UUID id = UUID.randomUUID();

        public void sendMessage(Component message) {
            print("Player", message);
        }

        public UUID getUniqueId() {
            return id;
        }

        public Server getScheduler() {
            return Server.this;
        }
    };

    public Server(File pluginsFolder, Consumer<String> out) throws Exception {
        this.out = out;
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        commands = (Map<String, Map<String, String>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, (String) description.get("version"), new File(pluginsFolder, (String) description.get("name")));
        plugin.setEnabled(true);
    }

    private void print(String name, Component message) {
        out.accept(name + " [" + message.color() + "] " + ((TextComponent) message).content());
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, String> command = commands.get(words[0]);
        if (command != null && !plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(Component.text(command.get("usage").replace("<command>", words[0]), NamedTextColor.WHITE));
        }
    }

    public Server getGlobalRegionScheduler() {
        return this;
    }

    public synchronized void execute(JavaPlugin plugin, Runnable task) {
        task.run();
    }

    public synchronized void run(JavaPlugin plugin, Consumer<Object> task, Runnable retired) {
        // The task receives null here, where Paper passes a scheduled-task handle, and the retired
        // callback is never called.
        task.accept(null);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), System.out::println);
        String status = String.join("\0", "\u00a71", "127", "Paper 1.21.4",
                System.getProperty("server.motd", "A Minecraft Server\nrunning StatusProbe"), "1", "20");
        ServerSocket pings = new ServerSocket(Integer.getInteger("server.port", 25565));
        new Thread(() -> {
            while (true) {
                try (Socket socket = pings.accept()) {
                    DataOutputStream reply = new DataOutputStream(socket.getOutputStream());
                    if (socket.getInputStream().read() == 0xFE) {
                        reply.writeByte(0xFF);
                        reply.writeShort(status.length());
                        reply.writeChars(status);
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop"); ) {
            server.dispatch(line.startsWith("/") ? server.player : server.console, line.replaceFirst("^/", ""));
        }
        Thread.sleep(3000);
        server.plugin.setEnabled(false);
        System.exit(0);
    }
}
