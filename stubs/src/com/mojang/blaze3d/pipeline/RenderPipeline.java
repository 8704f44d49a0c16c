/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

/** A shader pipeline, known here by its location only. */
public record RenderPipeline(Identifier location) {
    @Override public String toString() { return location.toString(); }
}
