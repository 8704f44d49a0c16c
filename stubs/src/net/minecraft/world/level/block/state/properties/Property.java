/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.state.properties;

/** A named property of block states. */
public class Property<T> {
    private final String name;

    public Property(String name) { this.name = name; }

    public String getName() { return name; }

    /** A value's name as states write it: an enum's in lower case, else its text. */
    public String getName(T value) { return value instanceof Enum<?> constant ? constant.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value); }

    /** A property with its value in a state. */
    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
    }

    @Override public String toString() { return name; }
}
