/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

/** A kind of recipe, registered in BuiltInRegistries.RECIPE_TYPE. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<AbstractCookingRecipe> BLASTING = register("blasting");
    RecipeType<AbstractCookingRecipe> SMOKING = register("smoking");
    RecipeType<BrewingRecipe> BREWING = register("brewing");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE,
                net.minecraft.resources.Identifier.withDefaultNamespace(name), new RecipeType<T>() {
                    @Override public String toString() { return name; }
                });
    }
}
