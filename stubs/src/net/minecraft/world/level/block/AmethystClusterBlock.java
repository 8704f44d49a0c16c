/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block;

/** A cluster of the given height, inset from the block's sides; the stand-in keeps no shapes. */
public class AmethystClusterBlock extends AmethystBlock {
    public AmethystClusterBlock(int height, int aabbOffset, Properties properties) { super(properties); }
}
