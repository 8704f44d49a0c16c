/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    /** Whether a furnace burns. */
    public static final Property<Boolean> LIT = new Property<>("lit");

    private BlockStateProperties() {}
}
