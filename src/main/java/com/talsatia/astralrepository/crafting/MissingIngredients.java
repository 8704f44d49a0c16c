package com.talsatia.astralrepository.crafting;

import java.util.List;

/** What a plan could not find in stock or craft: the Nexus shows it, and the job is not started. */
public final class MissingIngredients {
    private MissingIngredients() {
    }

    /** count more of any one of the alternatives (from the tag, when tag is not "") is needed. */
    public record Missing<K>(List<K> alternatives, String tag, long count) {
    }
}
