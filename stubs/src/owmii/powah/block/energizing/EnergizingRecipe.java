/* Stand-in for Powah (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package owmii.powah.block.energizing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** What an energizing orb makes of one item of each ingredient, and the energy it takes. */
public class EnergizingRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<EnergizingRecipe> TYPE = Registry.register(BuiltInRegistries.RECIPE_TYPE,
            Identifier.fromNamespaceAndPath("powah", "energizing"), new RecipeType<>() {
                @Override public String toString() { return "powah:energizing"; }
            });

    private final Identifier id;
    private final List<Ingredient> ingredients;
    private final ItemStack result;
    private final long energy;

    public EnergizingRecipe(Identifier id, List<Ingredient> ingredients, ItemStack result, long energy) {
        this.id = id;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
        this.energy = energy;
    }

    public long getScaledEnergy() { return energy; }

    public ItemStack getResultItem() { return result.copy(); }

    @Override public Identifier getId() { return id; }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.create(ingredients); }
    @Override public RecipeType<EnergizingRecipe> getType() { return TYPE; }

    /** Whether the input's items are one for each ingredient, in any order, and nothing else. */
    @Override public boolean matches(RecipeInput input, Level level) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < input.size(); slot++) if (!input.getItem(slot).isEmpty()) items.add(input.getItem(slot));
        if (items.size() != ingredients.size() || items.stream().anyMatch(stack -> stack.getCount() != 1)) return false;
        for (Ingredient ingredient : ingredients) {
            ItemStack match = items.stream().filter(ingredient::test).findFirst().orElse(null);
            if (match == null) return false;
            items.remove(match);
        }
        return true;
    }

    @Override public ItemStack assemble(RecipeInput input) { return result.copy(); }
}
