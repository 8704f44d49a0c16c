/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client;

/** The viewpoint the game renders from. */
public class Camera {}
