/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.gui.screens.inventory.tooltip;

/** What draws a tooltip component on the client; drawing goes nowhere in the stand-in. */
public interface ClientTooltipComponent {
}
