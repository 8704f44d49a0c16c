package com.talsatia.astralrepository.crafting;

import java.util.List;

/**
 * One way to make a resource: the ingredients one run takes and what the run yields. outputCount
 * is the net yield; output that the recipe consumes itself (a seed among its ingredients) comes
 * back on top of it as returnedSeedCount. process names the kind of workstation that runs it.
 */
public record CraftRecipe<K>(String id, K output, long outputCount, String process, List<Ingredient<K>> ingredients,
        int priority, int durationTicks, long returnedSeedCount) {
    /** A recipe that returns no seed. */
    public CraftRecipe(String id, K output, long outputCount, String process, List<Ingredient<K>> ingredients,
            int priority, int durationTicks) {
        this(id, output, outputCount, process, ingredients, priority, durationTicks, 0);
    }

    /** Everything one run hands back of the output: the net yield and the returned seed. */
    public long grossOutputCount() {
        return outputCount + returnedSeedCount;
    }

    /**
     * One ingredient of a run: count of any one of its alternatives, in order of preference. tag
     * names the tag the alternatives came from, or is "" for none.
     */
    public record Ingredient<K>(List<K> alternatives, long count, String tag) {
        public Ingredient(List<K> alternatives, long count) {
            this(alternatives, count, "");
        }

        /** Exactly one of the key. */
        public static <K> Ingredient<K> of(K key) {
            return new Ingredient<>(List.of(key), 1);
        }
    }
}
