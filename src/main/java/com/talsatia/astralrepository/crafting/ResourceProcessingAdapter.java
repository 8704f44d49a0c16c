package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ResourceKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.GlobalPos;

/**
 * Only recipes, supports and start must be implemented. Every other method has a default.
 */
public interface ResourceProcessingAdapter {
    /** Adapter to use for a plan; by default this adapter itself. */
    default ResourceProcessingAdapter capturePlan() {
        return this;
    }

    default String workstationLabel(CraftingService.NetworkAccess access, String recipeId) {
        return "";
    }

    /**
     * By default a recipe counts only as its own source.
     */
    default Set<String> sourceRecipes(String recipeId) {
        return Set.of(recipeId);
    }

    default void requestOutput(ResourceKey output) {}

    /**
     * Forwards to the one-argument overload, so an implementation may override either one.
     */
    default void requestOutput(CraftingService.NetworkAccess access, ResourceKey output) {
        requestOutput(output);
    }

    /** Recipe definitions available through the given network access. */
    List<CraftRecipe<ResourceKey>> recipes(CraftingService.NetworkAccess access);

    /** Whether this adapter can process the node at the given position. */
    boolean supports(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ResourceKey> node);

    CraftScheduler.Operation<ResourceKey> start(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ResourceKey> node);

    /** Hook for previewing a pending delivery; does nothing by default. */
    default void previewDelivery(
            CraftingService.NetworkAccess access,
            GlobalPos position,
            CraftPlan.Node<ResourceKey> node,
            Map<ResourceKey, Long> arrived,
            int duration
    ) {}

    /** True for positions this adapter uses for processing; none by default. */
    default boolean isProcessingPosition(CraftingService.NetworkAccess access, GlobalPos position) {
        return false;
    }

    /** Identity of the processor at a position; the position itself by default. */
    default Object processorIdentity(CraftingService.NetworkAccess access, GlobalPos position) {
        // The default identity is the position, so each position counts as a separate processor.
        return position;
    }

    /** Value describing the adapter's current catalog; empty by default. */
    default Object catalogState(CraftingService.NetworkAccess access) {
        // The default returns an equal empty list on every call.
        return List.of();
    }

    /** Positions claimed while the node is processed; by default only the given position. */
    default List<GlobalPos> claimedPositions(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ResourceKey> node) {
        // The returned list is immutable and holds only the given position.
        return List.of(position);
    }
}
