/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

/**
 * A component kind; write turns a value into what is saved (a string, number, boolean or tag) and
 * read turns that back. By default values are saved as they are.
 */
public record DataComponentType<T>(Identifier id, java.util.function.Function<T, Object> write, java.util.function.Function<Object, T> read) {
    @SuppressWarnings("unchecked")
    public DataComponentType(Identifier id) { this(id, value -> value, value -> (T) value); }

    @Override public String toString() { return id.toString(); }
}
