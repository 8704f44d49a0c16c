/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The items that fit one part of some recipe. */
public final class RecipePropertySet {
    /** Bottles a brewing recipe takes. */
    public static final ResourceKey<RecipePropertySet> BREWING_INPUTS = key("brewing_inputs");
    /** Reagents a brewing recipe takes. */
    public static final ResourceKey<RecipePropertySet> BREWING_REAGENTS = key("brewing_reagents");

    private final Set<Item> items;

    private RecipePropertySet(Set<Item> items) { this.items = Set.copyOf(items); }

    static RecipePropertySet of(ResourceKey<RecipePropertySet> key, List<Recipe<?>> recipes) {
        Set<Item> items = new HashSet<>();
        for (Recipe<?> recipe : recipes) {
            if (recipe instanceof BrewingRecipe brewing) {
                (key == BREWING_INPUTS ? brewing.container() : brewing.reagent()).items().forEach(holder -> items.add(holder.value()));
            }
        }
        return new RecipePropertySet(items);
    }

    public boolean test(ItemStack stack) { return !stack.isEmpty() && items.contains(stack.getItem()); }

    private static ResourceKey<RecipePropertySet> key(String path) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("recipe_property_set"), Identifier.withDefaultNamespace(path));
    }
}
