// Stand-in for Paper's CommandSender, not the real API: the one member StatusProbe calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);
}
