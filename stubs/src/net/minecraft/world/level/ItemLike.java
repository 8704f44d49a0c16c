/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level;

/** Something that stands for an item. */
public interface ItemLike {
    net.minecraft.world.item.Item asItem();
}
