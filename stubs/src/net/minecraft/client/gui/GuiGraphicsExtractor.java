/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.gui;

/** What the GUI draws into for one frame; drawing goes nowhere in the stand-in. */
public class GuiGraphicsExtractor {
}
