/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.component;

import it.unimi.dsi.fastutil.ints.IntList;

/** One burst of a firework: its shape, colours, fade colours and effects. */
public record FireworkExplosion(Shape shape, IntList colors, IntList fadeColors, boolean hasTrail, boolean hasTwinkle) {
    public enum Shape {}
}
