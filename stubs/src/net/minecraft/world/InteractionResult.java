/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world;

/** How a use of a block went. */
public enum InteractionResult { SUCCESS, PASS, FAIL }
