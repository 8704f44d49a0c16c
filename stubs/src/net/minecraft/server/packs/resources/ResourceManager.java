/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;

import net.minecraft.resources.Identifier;

/** The files of the enabled resource packs, by location. */
public interface ResourceManager {
    Resource getResourceOrThrow(Identifier location) throws FileNotFoundException;
}
