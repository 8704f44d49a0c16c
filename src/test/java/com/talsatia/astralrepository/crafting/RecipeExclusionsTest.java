/*
 * Checks RecipeExclusions.allows, which rejects a recipe id that equals an excluded entry or ends
 * with "/" followed by one; its list form rejects the recipe if any related id is excluded.
 */
package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RecipeExclusionsTest {
    private static final Set<String> EXCLUDED = Set.of("minecraft:cake", "b/c");

    @Test
    void exclusionMatchesExactlyOrAsASlashSuffix() {
        assertFalse(RecipeExclusions.allows("minecraft:cake", EXCLUDED));
        assertFalse(RecipeExclusions.allows("mod:a/b/c", EXCLUDED));
        // "xb/c" is not preceded by a slash, and "cake/slice" only starts with an entry, so
        // neither is excluded.
        assertTrue(RecipeExclusions.allows("mod:a/xb/c", EXCLUDED));
        assertTrue(RecipeExclusions.allows("minecraft:cake/slice", EXCLUDED));
    }

    @Test
    void everyRelatedIdentityMustPass() {
        assertTrue(RecipeExclusions.allows("mod:bread", List.of(), EXCLUDED));
        assertFalse(RecipeExclusions.allows("mod:bread", List.of("mod:flour", "mod:x/b/c"), EXCLUDED));
    }
}
