/*
 * Adapts Fabric transfer storages and energy storages to the mod's item, fluid and energy handler
 * interfaces. Index-based queries copy the storage's views in iteration order on every call, so
 * slot and tank numbers follow that order. Each mutating call opens its own outer transaction and
 * commits only when not simulating. Long amounts from Fabric are clamped to int through cap.
 */
package com.talsatia.astralrepository.platform.capabilities;

import com.talsatia.astralrepository.platform.energy.IEnergyStorage;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.world.item.ItemStack;

import team.reborn.energy.api.EnergyStorage;

public final class FabricTransfer {
    /**
     * Returns the wrapped storage for any adapter defined here and the argument itself otherwise,
     * so two adapters built over the same storage map to the same object.
     */
    public static Object identity(Object handler) {
        if (handler instanceof ItemHandler item) return item.storage;
        if (handler instanceof FluidHandler fluid) return fluid.storage;
        if (handler instanceof EnergyHandler energy) return energy.storage;
        return handler;
    }

    /**
     * Clamps a long into the range 0 to Integer.MAX_VALUE, e.g. 5,000,000,000 becomes 2147483647
     * and -3 becomes 0.
     */
    public static int cap(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, value));
    }

    /**
     * Copies the storage's views into a new list in iteration order, which gives the positional
     * indexes the handlers use as slots and tanks.
     */
    static <T> List<StorageView<T>> views(Storage<T> storage) {
        ArrayList<StorageView<T>> out = new ArrayList<>();
        storage.forEach(out::add);
        return out;
    }

    public static final class ItemHandler implements IItemHandler {
        private final Storage<ItemVariant> storage;

        public ItemHandler(Storage<ItemVariant> storage) {
            this.storage = storage;
        }

        private List<StorageView<ItemVariant>> views() {
            return FabricTransfer.views(storage);
        }

        @Override
        public int getSlots() {
            // Slotted storages report their own slot count; other storages expose one slot per
            // view plus one extra empty slot past the last view, which insertItem accepts.
            return storage instanceof SlottedStorage<?> slots ? slots.getSlotCount() : views().size() + 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            var views = views();
            // Slots at or past the view count, including the extra insertion slot, read as empty.
            return slot >= views.size() ? ItemStack.EMPTY : views.get(slot).getResource().toStack(cap(views.get(slot).getAmount()));
        }

        @Override
        public int getSlotLimit(int slot) {
            var views = views();
            return slot >= views.size() ? Integer.MAX_VALUE : cap(views.get(slot).getCapacity());
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return storage.supportsInsertion();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty()) return stack;
            if (!(storage instanceof SlottedStorage)) {
                // Non-slotted storages only accept insertion through the first blank
                // or matching view, or through the extra slot past the last view.
                var all = views();
                // Starts at the extra slot; e.g. with views [stone, blank], inserting dirt picks
                // slot 1, and a call for slot 0 returns the stack untouched.
                int insertionSlot = all.size();
                ItemVariant variant = ItemVariant.of(stack);
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).isResourceBlank() || all.get(i).getResource().equals(variant)) {
                        insertionSlot = i;
                        break;
                    }
                }
                if (slot != insertionSlot) return stack;
            }
            // Slotted storages insert into the requested slot only; other storages insert into the
            // whole storage and choose where the items land.
            Storage<ItemVariant> target = storage instanceof SlottedStorage<ItemVariant> slots
                    ? slots.getSlot(slot) : storage;
            try (Transaction tx = Transaction.openOuter()) {
                long inserted = target.insert(ItemVariant.of(stack), stack.getCount(), tx);
                // When simulating, the transaction closes uncommitted and rolls back, so the
                // storage is unchanged while the inserted amount is still reported.
                if (!simulate) tx.commit();
                // Returns the leftover, e.g. 64 offered and 40 inserted yields a stack of 24.
                return stack.copyWithCount(stack.getCount() - cap(inserted));
            }
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            var views = views();
            if (slot >= views.size() || amount <= 0) return ItemStack.EMPTY;
            StorageView<ItemVariant> view = views.get(slot);
            ItemVariant variant = view.getResource();
            // A slot holding nothing has a blank variant, which storages refuse to extract.
            if (variant.isBlank()) return ItemStack.EMPTY;
            try (Transaction tx = Transaction.openOuter()) {
                long extracted = view.extract(variant, amount, tx);
                if (!simulate) tx.commit();
                return variant.toStack(cap(extracted));
            }
        }
    }

    public static final class FluidHandler implements IFluidHandler {
        /**
         * Fabric fluid amounts are in droplets, 81 per millibucket; every int amount this handler
         * takes or returns is in millibuckets.
         */
        private static final long DROPLETS_PER_MB = 81L;

        private final Storage<FluidVariant> storage;

        public FluidHandler(Storage<FluidVariant> storage) {
            this.storage = storage;
        }

        @Override
        public int getTanks() {
            return views(storage).size();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            StorageView<FluidVariant> view = views(storage).get(tank);
            // Integer division rounds down, so 200 droplets reads as 2 millibuckets and the
            // remainder is not shown.
            return new FluidStack(view.getResource(), cap(view.getAmount() / DROPLETS_PER_MB));
        }

        @Override
        public int getTankCapacity(int tank) {
            return cap(views(storage).get(tank).getCapacity() / DROPLETS_PER_MB);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return storage.supportsInsertion();
        }

        /**
         * Shared by fill and drain: returns the whole millibuckets moved, and never moves a
         * partial millibucket when executing.
         */
        private int transfer(FluidStack stack, FluidAction action, boolean insert) {
            if (stack.isEmpty()) return 0;
            long requested = stack.getAmount() * DROPLETS_PER_MB;
            long units;
            try (Transaction tx = Transaction.openOuter()) {
                long accepted = insert ? storage.insert(stack.variant(), requested, tx)
                        : storage.extract(stack.variant(), requested, tx);
                // When the accepted droplets make whole millibuckets the first attempt stands;
                // otherwise the transaction closes uncommitted and rolls back.
                units = accepted / DROPLETS_PER_MB;
                if (accepted % DROPLETS_PER_MB == 0L) {
                    if (action.execute()) tx.commit();
                    return cap(units);
                }
            }
            // A simulation reports the rounded-down amount without retrying, e.g. 10 mB offered
            // (810 droplets) with 500 accepted gives 6.
            if (action.simulate() || units == 0L) return cap(units);
            // Retry with a whole number of millibuckets so no partial millibucket is moved.
            try (Transaction tx = Transaction.openOuter()) {
                long exact = insert ? storage.insert(stack.variant(), units * DROPLETS_PER_MB, tx)
                        : storage.extract(stack.variant(), units * DROPLETS_PER_MB, tx);
                // In that example the retry asks for 486 droplets; it is committed and 6 returned
                // only if exactly 486 are moved, and any other result rolls back and reports 0.
                if (exact != units * DROPLETS_PER_MB) return 0;
                tx.commit();
                return cap(units);
            }
        }

        @Override
        public int fill(FluidStack stack, FluidAction action) {
            return transfer(stack, action, true);
        }

        @Override
        public FluidStack drain(FluidStack stack, FluidAction action) {
            return stack.copyWithAmount(transfer(stack, action, false));
        }

        @Override
        public FluidStack drain(int amount, FluidAction action) {
            for (var view : storage) {
                // Picks the first view holding a fluid with at least one full millibucket and
                // drains that fluid, up to amount millibuckets; if no view qualifies, nothing is
                // drained.
                if (!view.isResourceBlank() && view.getAmount() >= DROPLETS_PER_MB) {
                    return drain(new FluidStack(view.getResource(), amount), action);
                }
            }
            return FluidStack.EMPTY;
        }
    }

    public static final class EnergyHandler implements IEnergyStorage {
        private final EnergyStorage storage;

        public EnergyHandler(EnergyStorage storage) {
            this.storage = storage;
        }

        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            try (Transaction tx = Transaction.openOuter()) {
                // The int amount widens to long for Fabric, and as with items the transaction
                // commits only when not simulating.
                int result = cap(storage.insert(amount, tx));
                if (!simulate) tx.commit();
                return result;
            }
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            try (Transaction tx = Transaction.openOuter()) {
                int result = cap(storage.extract(amount, tx));
                if (!simulate) tx.commit();
                return result;
            }
        }

        @Override
        public int getEnergyStored() {
            return cap(storage.getAmount());
        }

        @Override
        public int getMaxEnergyStored() {
            return cap(storage.getCapacity());
        }

        @Override
        public boolean canReceive() {
            return storage.supportsInsertion();
        }

        @Override
        public boolean canExtract() {
            return storage.supportsExtraction();
        }
    }
}
