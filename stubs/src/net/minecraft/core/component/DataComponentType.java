/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

/** A component kind; its values are saved as they are when they are strings, numbers, booleans or tags. */
public record DataComponentType<T>(Identifier id) {
    @Override public String toString() { return id.toString(); }
}
