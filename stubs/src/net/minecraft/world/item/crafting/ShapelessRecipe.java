/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Ingredients in any cells. */
public class ShapelessRecipe implements CraftingRecipe {
    private final Identifier id;
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(Identifier id, ItemStack result, List<Ingredient> ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override public Identifier getId() { return id; }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients); }

    /** Each stack in the grid fits a different ingredient, and none is left over. */
    @Override public boolean matches(CraftingInput input, net.minecraft.world.level.Level level) {
        List<ItemStack> stacks = new java.util.ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (!input.getItem(i).isEmpty()) stacks.add(input.getItem(i));
        return stacks.size() == ingredients.size() && fit(stacks, 0, new boolean[ingredients.size()]);
    }

    private boolean fit(List<ItemStack> stacks, int index, boolean[] used) {
        if (index == stacks.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(stacks.get(index))) continue;
            used[i] = true;
            if (fit(stacks, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }
}
