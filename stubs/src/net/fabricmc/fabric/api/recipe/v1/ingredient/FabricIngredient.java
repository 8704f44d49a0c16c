/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.recipe.v1.ingredient;

/** What Fabric adds to every ingredient: the custom ingredient behind it, if any. */
public interface FabricIngredient {
    default CustomIngredient getCustomIngredient() { return null; }

    /** Whether matching needs the whole stack, not just its item. */
    default boolean requiresTesting() {
        CustomIngredient custom = getCustomIngredient();
        return custom != null && custom.requiresTesting();
    }
}
