/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

/** A registry that answers unknown ids with its default value. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
