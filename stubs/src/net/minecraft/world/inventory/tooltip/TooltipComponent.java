/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.inventory.tooltip;

/** The data an item's tooltip carries beyond its text. */
public interface TooltipComponent {
}
