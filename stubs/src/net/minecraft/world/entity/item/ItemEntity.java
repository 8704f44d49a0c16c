/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A stack lying in the world; it neither moves nor despawns, and merges with item entities of the same item near it. */
public class ItemEntity extends Entity {
    private ItemStack item;
    /** Ticks since it was added. */
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, UUID.randomUUID());
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    /** Whether another item entity may merge into this one (the game asks as item entities tick near each other). */
    public boolean isMergable() { return isAlive() && !item.isEmpty() && item.getCount() < item.getMaxStackSize(); }
    /** Keeps it from despawning; it never despawns here. */
    public void setExtendedLifetime() {}

    /** On its first tick and every 40th after, it merges with the item entities near it. */
    @Override public void tick() {
        if (age++ % 40 == 0 && isMergable()) mergeWithNeighbours();
    }

    /** Takes into its stack what fits of each item entity within half a block that may merge and holds the same item. */
    private void mergeWithNeighbours() {
        Vec3 at = position();
        for (ItemEntity other : ((ServerLevel) level()).getEntitiesOfClass(ItemEntity.class, new AABB(at.x, at.y, at.z, at.x, at.y, at.z).inflate(0.5))) {
            if (other == this || !isMergable() || !other.isMergable() || !ItemStack.isSameItemSameComponents(item, other.item)) continue;
            int moved = Math.min(other.item.getCount(), item.getMaxStackSize() - item.getCount());
            item.grow(moved);
            other.item.shrink(moved);
            if (other.item.isEmpty()) other.discard();
        }
    }
}
