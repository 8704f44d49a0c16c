/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server.packs.resources;

/** Something the game reloads with its resources or data; the mod only registers such listeners. */
public interface PreparableReloadListener {
}
