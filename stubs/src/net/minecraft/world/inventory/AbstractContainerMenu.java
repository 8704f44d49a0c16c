/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open menu: numbered slots, the stack on the cursor, and the sending of slot changes to the client. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public abstract boolean stillValid(Player player);

    /** A shift-click on the slot: moves its stack elsewhere; returns what the slot held, or empty when nothing moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * Moves what fits of the stack into the slots from start up to end (from the end back when
     * reversed): first onto stacks of the same item, then into empty slots that take it. The stack
     * keeps what found no room; true when some of it moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        int before = stack.getCount();
        for (boolean empty : new boolean[]{false, true}) {
            for (int i = 0; i < endIndex - startIndex && !stack.isEmpty(); i++) {
                Slot slot = slots.get(reverseDirection ? endIndex - 1 - i : startIndex + i);
                ItemStack item = slot.getItem();
                if (empty != item.isEmpty() || !slot.mayPlace(stack) || !empty && !ItemStack.isSameItemSameComponents(item, stack)) continue;
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - item.getCount());
                if (moved <= 0) continue;
                slot.set(stack.copyWithCount(item.getCount() + moved));
                stack.shrink(moved);
            }
        }
        return stack.getCount() != before;
    }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** The client's side of a slot change the server sent. */
    public void setItem(int slot, ItemStack stack) { slots.get(slot).set(stack); }

    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; }

    /** Sends each slot that changed since the last call, then the cursor if it changed; the game calls this every tick. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (ItemStack.matches(remoteSlots.get(i), stack)) continue;
            remoteSlots.set(i, stack.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, stack.copy());
        }
        if (ItemStack.matches(remoteCarried, carried)) return;
        remoteCarried = carried.copy();
        if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
    }

    /**
     * A click on a slot. A shift-click moves the slot's stack with quickMoveStack, again while the
     * slot then holds the same item (as a crafting result does while the grid still crafts it). A
     * pickup click: an empty cursor takes the slot's stack; a carried stack goes into a slot that
     * takes it (as much as fits, or swapped for another item), or takes the slot's stack of the same
     * item from one that does not, if it fits.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            ItemStack moved;
            do moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && slot.getItem().is(moved.getItem()));
            return;
        }
        ItemStack item = slot.getItem();
        boolean same = ItemStack.isSameItemSameComponents(item, carried);
        if (carried.isEmpty() || !slot.mayPlace(carried)) {
            if (item.isEmpty() || !carried.isEmpty() && (!same || carried.getCount() + item.getCount() > carried.getMaxStackSize())) return;
            ItemStack taken = item.copy();
            slot.set(ItemStack.EMPTY);
            carried = carried.isEmpty() ? taken : carried.copyWithCount(carried.getCount() + taken.getCount());
            slot.onTake(player, taken);
        } else if (item.isEmpty() || same) {
            int moved = Math.min(carried.getCount(), carried.getMaxStackSize() - item.getCount());
            slot.set(carried.copyWithCount(item.getCount() + moved));
            carried = carried.copyWithCount(carried.getCount() - moved);
        } else {
            slot.set(carried);
            carried = item;
        }
    }
}
