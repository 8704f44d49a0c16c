/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.Identifier;

/** A trim pattern; its asset id names the trim textures. */
public record TrimPattern(Identifier assetId) {}
