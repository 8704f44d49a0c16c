/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.recipes.ingredients;

import java.util.List;

/** What a recipe takes of one input: which resources it accepts and how much of one it needs. */
public interface InputIngredient<T> {
    boolean testType(T type);

    long getNeededAmount(T type);

    /** The resources it accepts, each at the amount needed. */
    List<T> getRepresentations();
}
