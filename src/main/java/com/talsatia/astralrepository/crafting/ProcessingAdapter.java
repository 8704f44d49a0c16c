package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;

import java.util.List;
import java.util.Map;

import net.minecraft.core.GlobalPos;

/** Adapter for processing machines that the scheduler drives directly. */
public interface ProcessingAdapter {
    /** Returns the adapter to use for a captured plan; by default the adapter itself. */
    default ProcessingAdapter capturePlan() {
        return this;
    }
    /** The recipes this adapter can process. */
    List<CraftRecipe<ItemKey>> recipes(CraftingService.NetworkAccess access);

    /** Whether the node can be processed at the given position. */
    boolean supports(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ItemKey> node);

    /** Optional hook called with the resources delivered so far; does nothing by default. */
    default void previewDelivery(CraftingService.NetworkAccess access, GlobalPos position,
                                 CraftPlan.Node<ItemKey> node, Map<ItemKey, Long> staged, int duration) {
    }

    /**
     * Starts the node at the position; the scheduler then drives the returned operation.
     */
    CraftScheduler.Operation<ItemKey> start(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ItemKey> node);
}
