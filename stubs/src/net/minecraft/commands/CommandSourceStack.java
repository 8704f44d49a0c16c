/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.commands;

/** Who runs a command; the mod only names the type. */
public class CommandSourceStack {
}
