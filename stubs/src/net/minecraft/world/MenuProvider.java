/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** A menu a player can open, with the title its screen shows. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
