/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.entity;

/** One entry of a level's block-entity ticking. */
public interface TickingBlockEntity {
    void tick();

    boolean isRemoved();
}
