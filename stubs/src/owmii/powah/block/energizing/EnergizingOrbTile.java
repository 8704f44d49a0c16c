/* Stand-in for Powah (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package owmii.powah.block.energizing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An energizing orb: slot 0 takes the result out, slots 1 to 6 one item each. The rods around it
 * fill its buffer while its items make an energizing recipe; once the buffer holds the recipe's
 * energy, the items become the result.
 */
public class EnergizingOrbTile extends BlockEntity {
    private final Inventory inventory = new Inventory(7);
    private final Buffer buffer = new Buffer();
    private EnergizingRecipe recipe;

    public EnergizingOrbTile(BlockPos pos, BlockState state) { super(null, pos, state); }

    public Inventory getInventory() { return inventory; }

    public Buffer getBuffer() { return buffer; }

    /** The recipe its items make now, or null. */
    public EnergizingRecipe currRecipe() { return recipe; }

    public boolean containRecipe() { return recipe != null; }

    public boolean canInsert(int slot, ItemStack stack) { return slot > 0 && !stack.isEmpty(); }

    public boolean canExtract(int slot, ItemStack stack) { return slot == 0; }

    /** Takes energy from a rod, up to what the current recipe still needs; returns what it took. */
    public long fillEnergy(long amount) {
        if (recipe == null) return 0;
        long taken = Math.max(0, Math.min(amount, recipe.getScaledEnergy() - buffer.energy));
        buffer.energy += taken;
        return taken;
    }

    /** One server tick: finds the recipe its items make, and makes it once the energy is in. */
    public void tick() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 1; slot < inventory.getSlots(); slot++) items.add(inventory.getStackInSlot(slot));
        RecipeInput input = new RecipeInput() {
            @Override public ItemStack getItem(int index) { return items.get(index); }
            @Override public int size() { return items.size(); }
        };
        EnergizingRecipe found = level.getServer().getRecipeManager().getRecipes().stream().map(holder -> holder.value())
                .filter(value -> value instanceof EnergizingRecipe candidate && candidate.matches(input, level))
                .map(EnergizingRecipe.class::cast).findFirst().orElse(null);
        if (found != recipe) buffer.energy = 0;
        recipe = found;
        if (recipe == null || buffer.energy < recipe.getScaledEnergy()) return;
        ItemStack result = recipe.assemble(input);
        if (inventory.insertItem(0, result, true).getCount() > 0) return;
        inventory.insertItem(0, result, false);
        for (int slot = 1; slot < inventory.getSlots(); slot++) inventory.stacks.set(slot, ItemStack.EMPTY);
        buffer.energy = 0;
        recipe = null;
        setChanged();
    }

    /** The energy it holds for the current recipe. */
    public static final class Buffer {
        private long energy;

        public long getEnergyStored() { return energy; }
    }

    /** Its item slots; each takes up to a stack. */
    public static final class Inventory {
        private final List<ItemStack> stacks = new ArrayList<>();

        Inventory(int slots) { for (int slot = 0; slot < slots; slot++) stacks.add(ItemStack.EMPTY); }

        public int getSlots() { return stacks.size(); }

        public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

        /** Returns what did not fit. */
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack held = stacks.get(slot);
            if (stack.isEmpty() || !held.isEmpty() && !ItemStack.isSameItemSameComponents(held, stack)) return stack;
            int accepted = Math.min(stack.getCount(), stack.getMaxStackSize() - held.getCount());
            if (!simulate && accepted > 0) stacks.set(slot, stack.copyWithCount(held.getCount() + accepted));
            return stack.copyWithCount(stack.getCount() - accepted);
        }

        /** Returns what was taken out. */
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack held = stacks.get(slot);
            int taken = Math.min(amount, held.getCount());
            if (taken <= 0) return ItemStack.EMPTY;
            if (!simulate) stacks.set(slot, held.copyWithCount(held.getCount() - taken));
            return held.copyWithCount(taken);
        }
    }
}
