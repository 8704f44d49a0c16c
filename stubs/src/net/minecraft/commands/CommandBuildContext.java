/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries commands are built against. */
public interface CommandBuildContext extends HolderLookup.Provider {
}
