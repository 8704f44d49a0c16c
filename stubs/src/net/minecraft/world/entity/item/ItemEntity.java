/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack lying in the world; the stand-in's entities do not tick, so it neither moves nor despawns. */
public class ItemEntity extends Entity {
    private ItemStack item;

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
}
