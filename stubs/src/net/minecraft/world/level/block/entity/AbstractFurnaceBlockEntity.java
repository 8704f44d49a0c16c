/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * A furnace's slots: 0 the input, 1 the fuel, 2 the result. While its input has a recipe of the
 * furnace's type whose result fits, it burns fuel (one item at a time, for the item's burn
 * duration) and cooks one input item into the result per the recipe's cooking time.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    private int litTime;
    private int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    @Override protected NonNullList<ItemStack> getItems() { return items; }

    /** Nothing goes into the result slot, and only fuel into the fuel slot. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 || slot == 1 && level != null && level.fuelValues().burnDuration(stack) > 0;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.litTime > 0;
        if (wasLit) furnace.litTime--;
        ItemStack input = furnace.items.get(0);
        Optional<AbstractCookingRecipe> recipe = input.isEmpty() ? Optional.empty() : find(furnace.recipeType, level, input);
        ItemStack result = recipe.map(found -> found.assemble(new SingleRecipeInput(input))).orElse(ItemStack.EMPTY);
        ItemStack out = furnace.items.get(2);
        boolean fits = !result.isEmpty() && (out.isEmpty()
                || ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize());
        ItemStack fuel = furnace.items.get(1);
        if (furnace.litTime <= 0 && fits && level.fuelValues().burnDuration(fuel) > 0) {
            furnace.litTime = level.fuelValues().burnDuration(fuel);
            ItemStackTemplate remainder = fuel.getCraftingRemainder();
            fuel.shrink(1);
            if (fuel.isEmpty()) furnace.setItem(1, remainder == null ? ItemStack.EMPTY : remainder.create());
        }
        if (furnace.litTime > 0 && fits) {
            if (++furnace.cookingProgress >= recipe.get().cookingTime()) {
                furnace.cookingProgress = 0;
                if (out.isEmpty()) furnace.setItem(2, result); else out.grow(result.getCount());
                input.shrink(1);
                if (input.isEmpty()) furnace.setItem(0, ItemStack.EMPTY);
            }
        } else {
            furnace.cookingProgress = 0;
        }
        if (wasLit != furnace.litTime > 0) level.setBlock(pos, state.setValue(BlockStateProperties.LIT, furnace.litTime > 0), 3);
    }

    private static <T extends AbstractCookingRecipe> Optional<AbstractCookingRecipe> find(RecipeType<T> type, Level level, ItemStack input) {
        return ((ServerLevel) level).recipeAccess().getRecipeFor(type, new SingleRecipeInput(input), level).map(RecipeHolder::value);
    }
}
