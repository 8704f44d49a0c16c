/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** What the GUI draws into for one frame; drawing goes nowhere in the stand-in, which keeps each call. */
public class GuiGraphicsExtractor {
    /** One call: what it drew (a colour, a stack, a text) at x, y. */
    public record Drawn(String call, String what, int x, int y) {}

    private final List<Drawn> drawn = new ArrayList<>();

    public List<Drawn> drawn() { return List.copyOf(drawn); }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add(new Drawn("fill", String.format("#%08X to %d,%d", color, maxX, maxY), minX, minY));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) drawn.add(new Drawn("item", stack.toString(), x, y));
    }

    /** The text (a count) over a stack's corner. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        drawn.add(new Drawn("decorations", stack.getItem() + " " + text, x, y));
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        drawn.add(new Drawn("tooltip", lines.stream().map(Component::getString).collect(Collectors.joining(" / ")), x, y));
    }
}
