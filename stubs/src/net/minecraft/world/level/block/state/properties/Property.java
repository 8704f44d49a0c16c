/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.state.properties;

/** A named property of block states. */
public class Property<T> {
    private final String name;

    public Property(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
