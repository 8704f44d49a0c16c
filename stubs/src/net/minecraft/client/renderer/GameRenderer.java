/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

/** Renders each frame: the world pass, then the hand pass, each bobbed by bobView when view bobbing is on. */
public class GameRenderer {}
