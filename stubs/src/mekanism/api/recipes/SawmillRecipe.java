/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * A sawmill's recipe: items made from an item, with a by-product that comes out at the given chance
 * (none when the chance is 0).
 */
public class SawmillRecipe implements Recipe<SingleRecipeInput> {
    private final Identifier id;
    private final MekanismRecipeType<?> type;
    private final ItemStackIngredient input;
    private final ItemStack output;
    private final ItemStack secondary;
    private final double secondaryChance;

    public SawmillRecipe(Identifier id, MekanismRecipeType<?> type, ItemStackIngredient input, ItemStack output, ItemStack secondary, double secondaryChance) {
        this.id = id;
        this.type = type;
        this.input = input;
        this.output = output;
        this.secondary = secondary;
        this.secondaryChance = secondaryChance;
    }

    public ItemStackIngredient getInput() { return input; }

    /** The outputs it may make; one here. */
    public List<ItemStack> getOutputDefinition() { return List.of(output.copy()); }

    public List<ItemStack> getSecondaryOutputDefinition() { return secondary.isEmpty() ? List.of() : List.of(secondary.copy()); }

    public double getSecondaryChance() { return secondaryChance; }

    @Override public Identifier getId() { return id; }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.create(List.of(input.ingredient())); }
    @Override public RecipeType<? extends Recipe<SingleRecipeInput>> getType() { return cast(type); }
    @Override public boolean matches(SingleRecipeInput in, Level level) { return input.test(in.item()); }
    @Override public ItemStack assemble(SingleRecipeInput in) { return output.copy(); }

    @SuppressWarnings("unchecked")
    private static RecipeType<? extends Recipe<SingleRecipeInput>> cast(MekanismRecipeType<?> type) { return (RecipeType<? extends Recipe<SingleRecipeInput>>) (RecipeType<?>) type; }
}
