/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen that shows a menu. */
public interface MenuAccess<T extends AbstractContainerMenu> {
}
