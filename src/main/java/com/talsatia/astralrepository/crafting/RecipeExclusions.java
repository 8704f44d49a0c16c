package com.talsatia.astralrepository.crafting;

import java.util.Collection;
import java.util.Set;

/**
 * An exclusion matches a recipe identity exactly or as its trailing slash-separated suffix.
 */
public final class RecipeExclusions {
    public static boolean allows(String recipe, Set<String> excluded) {
        if (excluded.contains(recipe)) return false;
        // A suffix must follow a slash: "b/c" excludes "a/b/c" but not "a/xb/c".
        return excluded.stream().noneMatch(suffix -> recipe.endsWith("/" + suffix));
    }

    public static boolean allows(String recipe, Collection<String> identities, Set<String> excluded) {
        // The recipe and every related identity must pass; with no identities only the recipe is
        // checked.
        return allows(recipe, excluded) && identities.stream().allMatch(identity -> allows(identity, excluded));
    }

    private RecipeExclusions() {
    }
}
