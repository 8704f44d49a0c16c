/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** A pattern of width x height cells, row by row; an empty cell holds no ingredient. */
public class ShapedRecipe implements CraftingRecipe {
    private final Identifier id;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStack result;

    public ShapedRecipe(Identifier id, int width, int height, List<Optional<Ingredient>> ingredients, ItemStack result) {
        if (ingredients.size() != width * height) throw new IllegalArgumentException("Pattern is not " + width + "x" + height);
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    @Override public Identifier getId() { return id; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public List<Optional<Ingredient>> getIngredients() { return ingredients; }

    @Override public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients.stream().flatMap(Optional::stream).toList());
    }

    /** The trimmed grid has the pattern's size and each cell fits its ingredient (an empty cell stays empty). */
    @Override public boolean matches(CraftingInput input, net.minecraft.world.level.Level level) {
        if (input.width() != width || input.height() != height) return false;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = ingredients.get(x + y * width);
                ItemStack stack = input.getItem(x, y);
                if (cell.isPresent() ? !cell.get().test(stack) : !stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }
}
