/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.inventory.slot;

import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import net.minecraft.world.item.ItemStack;

/** One item slot of a machine, taking the items its predicate allows. */
public class BasicInventorySlot {
    private final Predicate<ItemStack> canInsert;
    private ItemStack stack = ItemStack.EMPTY;

    public BasicInventorySlot(Predicate<ItemStack> canInsert) { this.canInsert = canInsert; }

    public ItemStack getStack() { return stack; }

    public void setStack(ItemStack stack) { this.stack = stack.isEmpty() ? ItemStack.EMPTY : stack; }

    /** Returns the part of the stack that did not fit. */
    public ItemStack insertItem(ItemStack offered, Action action, AutomationType automationType) {
        if (offered.isEmpty() || !canInsert.test(offered) || !stack.isEmpty() && !ItemStack.isSameItemSameComponents(stack, offered)) return offered;
        int accepted = Math.min(offered.getCount(), offered.getMaxStackSize() - stack.getCount());
        if (accepted <= 0) return offered;
        if (action.execute()) setStack(offered.copyWithCount(stack.getCount() + accepted));
        return offered.copyWithCount(offered.getCount() - accepted);
    }

    /** Returns what was taken out. */
    public ItemStack extractItem(int amount, Action action, AutomationType automationType) {
        int taken = Math.min(amount, stack.getCount());
        if (taken <= 0) return ItemStack.EMPTY;
        ItemStack out = stack.copyWithCount(taken);
        if (action.execute()) setStack(stack.copyWithCount(stack.getCount() - taken));
        return out;
    }

    /** Adds a made stack, as the machine itself does, whatever the predicate; false when it does not fit. */
    public boolean grow(ItemStack made) {
        if (made.isEmpty()) return true;
        if (!stack.isEmpty() && (!ItemStack.isSameItemSameComponents(stack, made) || stack.getCount() + made.getCount() > stack.getMaxStackSize())) return false;
        setStack(made.copyWithCount(stack.getCount() + made.getCount()));
        return true;
    }
}
