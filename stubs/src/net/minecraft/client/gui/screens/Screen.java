/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A client screen with a title; drawing goes nowhere in the stand-in. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }


    /** The screen is shown: it learns its client and size, then lays itself out. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    /** Draws one frame, the pointer at mouseX, mouseY. */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    /** A mouse button was pressed over the screen; true when the screen used the click. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    /** The mouse wheel turned over the screen (scrollY above 0 is up); true when the screen used it. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /** Whether shift is held. */
    public static boolean hasShiftDown() { return Minecraft.getInstance().mouseHandler.shiftDown(); }
}
