/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A container's slots as a slotted item storage; moves fill or empty the slots in order. */
public final class InventoryStorage implements SlottedStorage<ItemVariant> {
    private final List<Slot> slots = new ArrayList<>();

    /**
     * Every slot is wrapped, whatever the side, unlike Fabric, whose InventoryStorage of a
     * WorldlyContainer shows only the slots that side allows and keeps its place and take rules.
     */
    private InventoryStorage(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) slots.add(new Slot(container, i));
    }

    /** The side is kept for sided containers; a plain container shows every slot on each side. */
    public static InventoryStorage of(Container container, Direction side) { return new InventoryStorage(container); }

    @Override public int getSlotCount() { return slots.size(); }
    @Override public SingleSlotStorage<ItemVariant> getSlot(int slot) { return slots.get(slot); }

    @Override public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        long inserted = 0;
        for (Slot slot : slots) inserted += slot.insert(resource, maxAmount - inserted, transaction);
        return inserted;
    }

    @Override public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        long extracted = 0;
        for (Slot slot : slots) extracted += slot.extract(resource, maxAmount - extracted, transaction);
        return extracted;
    }

    @Override public Iterator<StorageView<ItemVariant>> iterator() { return List.<StorageView<ItemVariant>>copyOf(slots).iterator(); }

    private static final class Slot extends SnapshotParticipant<ItemStack> implements SingleSlotStorage<ItemVariant> {
        private final Container container;
        private final int index;

        Slot(Container container, int index) {
            this.container = container;
            this.index = index;
        }

        private ItemStack stack() { return container.getItem(index); }

        @Override public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            // A blank resource or a negative amount gives 0 here, where Fabric throws
            // IllegalArgumentException; Fabric also refuses an item that the container's
            // canPlaceItem rejects, which this stub does not check.
            if (resource.isBlank() || maxAmount <= 0 || !isResourceBlank() && !getResource().equals(resource)) return 0;
            int limit = Math.min(container.getMaxStackSize(), resource.toStack(1).getMaxStackSize());
            int inserted = (int) Math.min(maxAmount, limit - stack().getCount());
            if (inserted <= 0) return 0;
            updateSnapshots(transaction);
            container.setItem(index, resource.toStack(stack().getCount() + inserted));
            return inserted;
        }

        @Override public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            if (resource.isBlank()) throw new IllegalArgumentException("Resource may not be blank");
            // A negative amount also gives 0 here, where Fabric throws.
            if (isResourceBlank() || maxAmount <= 0 || !getResource().equals(resource)) return 0;
            int extracted = (int) Math.min(maxAmount, stack().getCount());
            updateSnapshots(transaction);
            container.setItem(index, resource.toStack(stack().getCount() - extracted));
            return extracted;
        }

        @Override public boolean isResourceBlank() { return stack().isEmpty(); }
        @Override public ItemVariant getResource() { return ItemVariant.of(stack()); }
        @Override public long getAmount() { return stack().getCount(); }
        @Override public long getCapacity() { return isResourceBlank() ? container.getMaxStackSize() : Math.min(container.getMaxStackSize(), stack().getMaxStackSize()); }

        @Override protected ItemStack createSnapshot() { return stack().copy(); }
        @Override protected void readSnapshot(ItemStack snapshot) { container.setItem(index, snapshot); }
        @Override protected void onFinalCommit() { container.setChanged(); }
    }
}
