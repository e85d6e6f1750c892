// Stand-in for Paper's Command, not the real API: StatusProbe calls none of its members.
package org.bukkit.command;

public class Command {
}
