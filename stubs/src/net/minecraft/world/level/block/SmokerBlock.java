/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block;

/** The host places none; the mod only tells it apart from a furnace. */
public class SmokerBlock extends Block {
    public SmokerBlock(Properties properties) { super(properties); }
}
