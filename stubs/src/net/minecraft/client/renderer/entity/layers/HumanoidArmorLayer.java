/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.entity.layers;

/** Draws worn armour and its trims, whose sprites come from the armour trim atlas. */
public class HumanoidArmorLayer {}
