/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.gui;

/** The font text is drawn with; the stand-in keeps no glyphs. */
public class Font {
}
