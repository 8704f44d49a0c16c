/*
 * Lets an item-only `ProcessingAdapter` act as a `ResourceProcessingAdapter`. Recipes coming out
 * of the delegate are widened so their ingredients hold `ResourceKey` alternatives. Plan nodes and
 * delivery maps going in are narrowed to `ItemKey`, and any non-item key throws
 * `IllegalArgumentException`. Started operations are wrapped so their result maps come back keyed
 * by `ResourceKey`. `capturePlan` wraps the delegate's captured adapter in a new bridge.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.GlobalPos;

final class ItemProcessingBridge implements ResourceProcessingAdapter {
    private final ProcessingAdapter delegate;

    ItemProcessingBridge(ProcessingAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public ResourceProcessingAdapter capturePlan() {
        // The captured delegate gets a fresh bridge, so the captured plan keeps this same
        // narrowing and widening.
        return new ItemProcessingBridge(delegate.capturePlan());
    }

    @Override
    public List<CraftRecipe<ResourceKey>> recipes(CraftingService.NetworkAccess access) {
        return delegate.recipes(access).stream().map(ItemProcessingBridge::resourceRecipe).toList();
    }

    @Override
    public boolean supports(
            CraftingService.NetworkAccess access,
            GlobalPos at,
            CraftPlan.Node<ResourceKey> node
    ) {
        // The node is narrowed first, so a node with a non-item key throws instead of being
        // checked.
        return delegate.supports(access, at, itemNode(node));
    }

    @Override
    public void previewDelivery(
            CraftingService.NetworkAccess access,
            GlobalPos at,
            CraftPlan.Node<ResourceKey> node,
            Map<ResourceKey, Long> arrived,
            int duration
    ) {
        // Both the node and the arrived amounts are narrowed before the delegate sees them; the
        // duration is passed through unchanged.
        delegate.previewDelivery(access, at, itemNode(node), items(arrived), duration);
    }

    @Override
    public CraftScheduler.Operation<ResourceKey> start(
            CraftingService.NetworkAccess access,
            GlobalPos at,
            CraftPlan.Node<ResourceKey> node
    ) {
        CraftScheduler.Operation<ItemKey> operation = delegate.start(access, at, itemNode(node));
        // A null from the delegate is passed on as null rather than wrapped.
        if (operation == null) {
            return null;
        }
        return new CraftScheduler.Operation<>() {
            @Override
            public Map<ResourceKey, Long> poll() {
                // A null poll result stays null instead of becoming an empty map.
                Map<ItemKey, Long> result = operation.poll();
                return result == null ? null : resources(result);
            }

            @Override
            public Map<ResourceKey, Long> cancel() {
                return resources(operation.cancel());
            }

            @Override
            public Map<ResourceKey, Long> recoverable() {
                return resources(operation.recoverable());
            }

            @Override
            public boolean mayReturnShortOutput() {
                return operation.mayReturnShortOutput();
            }
        };
    }

    /**
     * The output, count, process, priority, duration and seed count are copied unchanged. Only the
     * ingredient lists are rebuilt, so that they hold `ResourceKey`.
     */
    static CraftRecipe<ResourceKey> resourceRecipe(CraftRecipe<ItemKey> recipe) {
        return new CraftRecipe<>(
                recipe.id(),
                recipe.output(),
                recipe.outputCount(),
                recipe.process(),
                recipe.ingredients().stream()
                        .map(input -> new CraftRecipe.Ingredient<ResourceKey>(
                                new ArrayList<>(input.alternatives()),
                                input.count(),
                                input.tag()))
                        .toList(),
                recipe.priority(),
                recipe.durationTicks(),
                recipe.returnedSeedCount());
    }

    static CraftPlan.Node<ItemKey> itemNode(CraftPlan.Node<ResourceKey> node) {
        CraftRecipe<ResourceKey> recipe = node.recipe();
        // Every key in the recipe is narrowed: the output and every ingredient alternative. One
        // non-item key makes the whole conversion throw.
        CraftRecipe<ItemKey> itemRecipe = new CraftRecipe<>(
                recipe.id(),
                item(recipe.output()),
                recipe.outputCount(),
                recipe.process(),
                recipe.ingredients().stream()
                        .map(input -> new CraftRecipe.Ingredient<ItemKey>(
                                input.alternatives().stream().map(ItemProcessingBridge::item).toList(),
                                input.count(),
                                input.tag()))
                        .toList(),
                recipe.priority(),
                recipe.durationTicks(),
                recipe.returnedSeedCount());
        // The node id and dependencies are kept, so the narrowed node still fits into the same
        // plan graph.
        return new CraftPlan.Node<>(node.id(), itemRecipe,
                node.selected().stream()
                        .map(input -> new CraftPlan.Selection<ItemKey>(item(input.key()), input.count()))
                        .toList(),
                node.dependencies());
    }

    private static ItemKey item(ResourceKey key) {
        if (key instanceof ItemKey item) {
            return item;
        }
        // The message names the rejected key's type, for example a fluid key sent to an item
        // processor.
        throw new IllegalArgumentException("Item processor received " + key.type());
    }

    private static Map<ItemKey, Long> items(Map<ResourceKey, Long> resources) {
        // Entries are narrowed one by one into a new map, and an unmodifiable copy is returned.
        Map<ItemKey, Long> result = new LinkedHashMap<>();
        resources.forEach((key, count) -> result.put(item(key), count));
        return Map.copyOf(result);
    }

    private static Map<ResourceKey, Long> resources(Map<ItemKey, Long> items) {
        // `Map.copyOf` widens the key type by inference and returns an unmodifiable map.
        return Map.copyOf(items);
    }
}
