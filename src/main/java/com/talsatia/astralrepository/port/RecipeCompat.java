package com.talsatia.astralrepository.port;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;

/** Recipe members whose shape differs between game versions. */
public final class RecipeCompat {
    private RecipeCompat() {
    }

    /**
     * The ingredients the recipe book places: a shaped recipe's cells row by row with its empty
     * cells, any other recipe's ingredients in order. A special recipe places none.
     */
    public static List<Optional<Ingredient>> ingredients(Recipe<?> recipe) {
        if (recipe instanceof ShapedRecipe shaped) return shaped.getIngredients();
        return recipe.placementInfo().ingredients().stream().map(Optional::of).toList();
    }

    /**
     * The recipe's result: what it assembles from the first item each ingredient accepts. EMPTY for
     * a special recipe, and for a recipe that is neither a crafting nor a cooking recipe.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack output(Recipe<?> recipe, RegistryAccess registries) {
        if (recipe.isSpecial()) return ItemStack.EMPTY;
        List<ItemStack> cells = ingredients(recipe).stream()
                .map(cell -> cell.flatMap(ingredient -> ingredient.items().findFirst()).map(ItemStack::new).orElse(ItemStack.EMPTY))
                .toList();
        RecipeInput input = null;
        if (recipe instanceof ShapedRecipe shaped) input = CraftingInput.of(shaped.getWidth(), shaped.getHeight(), cells);
        else if (recipe instanceof CraftingRecipe) input = CraftingInput.of(cells.size(), 1, cells);
        else if (recipe instanceof AbstractCookingRecipe && cells.size() == 1) input = new SingleRecipeInput(cells.get(0));
        return input == null ? ItemStack.EMPTY : ((Recipe) recipe).assemble(input);
    }

    /** What stays in each of the input's slots once the recipe has taken its items. */
    public static <I extends RecipeInput> List<ItemStack> remainders(Recipe<I> recipe, I input) {
        List<ItemStack> remainders = new ArrayList<>();
        for (int slot = 0; slot < input.size(); slot++) remainders.add(remainder(input.getItem(slot)));
        return remainders;
    }

    /** What the stack leaves behind when it is used up in a craft, or EMPTY. */
    public static ItemStack remainder(ItemStack stack) {
        ItemStackTemplate template = stack.getCraftingRemainder();
        return template == null ? ItemStack.EMPTY : template.create();
    }
}
