/*
 * Record carrying the GUI graphics extractor for handlers run after the GUI renders, also exposed
 * through a getter.
 */
package com.talsatia.astralrepository.platform.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class RenderGuiEvent {
    public record Post(GuiGraphicsExtractor guiGraphics) {
        public GuiGraphicsExtractor getGuiGraphics() {
            return guiGraphics;
        }
    }
}
