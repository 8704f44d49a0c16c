package com.talsatia.astralrepository.api;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** Item storage adapter. */
public interface StorageProvider {
    /** Diagnostic identifier. */
    String id();

    /** Stable source identity. */
    Object identity();

    /** Current item identities and counts. */
    Map<ItemKey, Long> snapshot();

    /** Optional bounded examination step; empty means the traversal is not finished yet. */
    default Optional<Map<ItemKey, Long>> poll(int workBudget) {
        // The default ignores the budget and finishes in one step by returning the full snapshot.
        return Optional.of(snapshot());
    }

    /** Optional key of a contained stack matching the predicate; null when unsupported. */
    default ItemKey candidate(Predicate<ItemStack> matches) {
        // The default ignores the predicate and never inspects contents.
        return null;
    }

    /** Simulated or real insertion; returns the unaccepted remainder. */
    ItemStack insert(ItemStack stack, boolean simulate);

    /** Simulated or real extraction by identity. */
    ItemStack extract(ItemKey key, int amount, boolean simulate);

    boolean valid();

    long capacity();

    /** Provider-local change token; -1 means unsupported. */
    default long version() { return -1L; }
}
