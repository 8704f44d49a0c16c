/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.armortrim;

/** A trim material; its asset name picks the colour of the trim textures. */
public record TrimMaterial(String assetName) {}
