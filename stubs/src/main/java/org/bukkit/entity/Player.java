// Stand-in for Paper's Player, not the real API: the members StatusProbe calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    Server getScheduler();
}
