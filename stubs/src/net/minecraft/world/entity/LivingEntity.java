/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private net.minecraft.world.item.ItemStack mainHand = net.minecraft.world.item.ItemStack.EMPTY;

    protected LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return mainHand; }
    public void setMainHandItem(net.minecraft.world.item.ItemStack stack) { mainHand = stack; }
}
