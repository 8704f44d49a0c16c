/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

public interface HolderLookup<T> {
    /** The registries a save or load reads; the stand-in's one provider is RegistryAccess. */
    interface Provider {
    }
}
