/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.RecipePropertySet;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A brewing stand's slots: 0 to 2 the bottles, 3 the reagent, 4 the fuel. A fuel item gives it
 * charges (its BREWING_FUEL value); each brew takes one charge and BREW_TIME ticks, then turns every
 * bottle the brewing recipes mix with the reagent into their result and uses up one reagent.
 */
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private static final int BREW_TIME = 400;
    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int brewTime;
    private int fuel;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BREWING_STAND, pos, state); }

    @Override protected NonNullList<ItemStack> getItems() { return items; }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == 4) return stack.has(DataComponents.BREWING_FUEL);
        return level instanceof ServerLevel server && server.recipeAccess()
                .propertySet(slot == 3 ? RecipePropertySet.BREWING_REAGENTS : RecipePropertySet.BREWING_INPUTS).test(stack);
    }

    /** The brew in progress and the charges left. */
    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("BrewTime", brewTime);
        tag.putInt("Fuel", fuel);
        tag.putInt("total_brew_time", BREW_TIME);
        return tag;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        ItemStack fuelItem = stand.items.get(4);
        if (stand.fuel <= 0 && fuelItem.has(DataComponents.BREWING_FUEL)) {
            stand.fuel = fuelItem.get(DataComponents.BREWING_FUEL);
            fuelItem.shrink(1);
            if (fuelItem.isEmpty()) stand.setItem(4, ItemStack.EMPTY);
        }
        boolean brewable = false;
        for (int slot = 0; slot < 3; slot++) brewable |= stand.mix(level, slot) != null;
        if (stand.brewTime > 0) {
            if (!brewable) stand.brewTime = 0;
            else if (--stand.brewTime == 0) stand.brew(level);
        } else if (brewable && stand.fuel > 0) {
            stand.fuel--;
            stand.brewTime = BREW_TIME;
        }
    }

    /** What the bottle in the slot becomes with the reagent, or null. */
    private ItemStack mix(Level level, int slot) {
        BrewingInput input = new BrewingInput(items.get(slot), items.get(3));
        if (input.input().isEmpty() || input.reagent().isEmpty()) return null;
        return ((ServerLevel) level).recipeAccess().getRecipeFor(RecipeType.BREWING, input, level)
                .map(holder -> holder.value().assemble(input)).orElse(null);
    }

    private void brew(Level level) {
        for (int slot = 0; slot < 3; slot++) {
            ItemStack result = mix(level, slot);
            if (result != null) setItem(slot, result);
        }
        ItemStack reagent = items.get(3);
        ItemStackTemplate remainder = reagent.getCraftingRemainder();
        reagent.shrink(1);
        if (reagent.isEmpty()) setItem(3, remainder == null ? ItemStack.EMPTY : remainder.create());
        setChanged();
    }
}
