/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client;

/** The mouse over the GUI: the host moves it, presses its buttons and turns its wheel, which go to the open screen. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double x;
    private double y;
    private boolean shift;

    MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return x; }
    public double ypos() { return y; }

    /** The host moves the pointer to a point of the scaled GUI. */
    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The host presses a button (0 left, 1 right, 2 middle), with shift held or not. */
    public void press(int button, boolean shift) {
        this.shift = shift;
        if (minecraft.screen != null) minecraft.screen.mouseClicked(x, y, button);
        this.shift = false;
    }

    /** The host turns the wheel by notches: up above 0, down below; the open screen scrolls. */
    public void scroll(double notches) {
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(x, y, 0, notches);
    }

    /** Whether shift is held: only during a press the host made with it. */
    public boolean shiftDown() { return shift; }
}
