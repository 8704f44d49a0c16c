/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** The image a sprite shows, by name. */
public record SpriteContents(Identifier name) {}
