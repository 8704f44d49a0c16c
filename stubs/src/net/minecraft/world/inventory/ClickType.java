/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.inventory;

/** What a click on a slot does: a plain pickup, or a shift-click that moves the slot's stack elsewhere. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
