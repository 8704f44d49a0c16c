/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity whose container keeps its stacks in a list: a chest, a furnace, a brewing stand. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract NonNullList<ItemStack> getItems();

    @Override public int getContainerSize() { return getItems().size(); }
    @Override public ItemStack getItem(int slot) { return getItems().get(slot); }
    @Override public void setItem(int slot, ItemStack stack) { getItems().set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack); }
    @Override public boolean isEmpty() { return getItems().stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack removeItem(int slot, int count) { return ContainerHelper.removeItem(getItems(), slot, count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(getItems(), slot); }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { getItems().clear(); }
}
