/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A client screen with a title; drawing goes nowhere in the stand-in. */
public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
}
