/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/** A player's own inventory: the hotbar (slots 0 to 8) and the three rows above it (9 to 35). */
public class Inventory implements Container {
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);

    public Inventory(Player player) { this.player = player; }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack removeItem(int slot, int count) { return ContainerHelper.removeItem(items, slot, count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { items.clear(); }
    @Override public void setChanged() {}

    /** Adds the stack to stacks of the same item, then to empty slots; the stack keeps what found no room. True when all of it went in. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
                ItemStack here = items.get(slot);
                if (pass == 0 ? !ItemStack.isSameItemSameComponents(here, stack) : !here.isEmpty()) continue;
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - here.getCount());
                items.set(slot, stack.copyWithCount(here.getCount() + moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}
