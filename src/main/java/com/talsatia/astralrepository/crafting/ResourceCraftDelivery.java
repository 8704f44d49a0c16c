/*
 * Moves a crafting node's inputs from their origin positions to a processor, tracks their arrival
 * tick by tick, and then hands control to the processor's own operation. The constructor reserves
 * the inputs, works out a travel delay per origin and starts the transfer visuals. Each poll
 * advances a counter, records arrivals, and once the slowest shipment is due, asks the adapter to
 * start the operation; after that every call delegates to it. Cancel puts inputs back wherever
 * they currently sit and acts only once.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.AstralConfig;
import com.talsatia.astralrepository.api.ResourceKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.core.GlobalPos;

/** Waits for input shipments to reach a processor, then starts its operation. */
final class ResourceCraftDelivery implements CraftScheduler.Operation<ResourceKey> {
    private final CraftingService.NetworkAccess access;
    private final ResourceProcessingAdapter adapter;
    private final GlobalPos position;
    private final CraftPlan.Node<ResourceKey> node;
    private final CraftOrigins<ResourceKey, GlobalPos> origins;
    /**
     * Poll compares this against the adapter's current claims plus the processor position, so it
     * must include that position to match.
     */
    private final Set<GlobalPos> claimed;

    /**
     * Due is the counter value at which the shipment counts as arrived; zero means it arrives on
     * the first counted poll.
     */
    private record Shipment(ResourceKey key, long count, GlobalPos from, int due) {
    }

    private final List<Shipment> shipments = new ArrayList<>();
    private final Map<ResourceKey, Long> arrived = new LinkedHashMap<>();
    private CraftScheduler.Operation<ResourceKey> operation;
    private int elapsed;
    private int latest;
    private boolean settled;

    ResourceCraftDelivery(CraftingService.NetworkAccess access, ResourceProcessingAdapter adapter,
            GlobalPos position, CraftPlan.Node<ResourceKey> node, CraftOrigins<ResourceKey, GlobalPos> origins,
            List<GlobalPos> claimed) {
        this.access = access;
        this.adapter = adapter;
        this.position = position;
        this.node = node;
        this.origins = origins;
        this.claimed = Set.copyOf(claimed);

        // Delays are keyed by origin, so shipments from the same origin share one delay; an origin
        // missing from the map gets zero.
        var delays = new HashMap<GlobalPos, Integer>();
        for (var key : node.inputs().keySet()) {
            for (var from : origins.positions(key)) {
                delays.put(from, access.travelTicks(from, position));
            }
        }
        node.inputs().forEach((key, count) -> {
            // Take reserves the requested amount and splits it by origin, producing one shipment
            // per origin.
            for (var entry : origins.take(key, count, access.origin()).entrySet()) {
                int delay = delays.getOrDefault(entry.getKey(), 0);
                shipments.add(new Shipment(key, entry.getValue(), entry.getKey(), delay));
                latest = Math.max(latest, delay);
                try {
                    // The visual always gets at least one tick, even for a zero delay.
                    access.visualResource(entry.getKey(), position, key, entry.getValue(), Math.max(1, delay));
                } catch (RuntimeException ignored) {
                    // The resource has already been reserved; absence of particles must not strand it.
                }
            }
        });
    }

    @Override
    public Map<ResourceKey, Long> poll() {
        if (operation != null) {
            return operation.poll();
        }
        // While the processor's chunk is unloaded, the counter does not advance, so delivery
        // pauses rather than completing.
        var level = access.level().getServer().getLevel(position.dimension());
        if (level == null || !level.hasChunkAt(position.pos())) {
            return null;
        }
        if (!adapter.supports(access, position, node)) {
            throw new IllegalStateException("Workstation removed before ingredients arrived");
        }
        var currentClaims = new HashSet<>(adapter.claimedPositions(access, position, node));
        currentClaims.add(position);
        if (!currentClaims.equals(claimed)) {
            throw new IllegalStateException("Native machine output destinations changed before delivery");
        }

        elapsed++;
        boolean changed = false;
        for (var shipment : shipments) {
            // For integers this means due equals elapsed, so each shipment is merged exactly once;
            // a due of 5 arrives on the fifth counted poll. A due of 0 never matches, since
            // elapsed is already 1.
            if (shipment.due() <= elapsed && shipment.due() > elapsed - 1) {
                arrived.merge(shipment.key(), shipment.count(), Long::sum);
                changed = true;
            }
        }
        // Handles the zero-delay shipments that the check above skips.
        if (elapsed == 1) {
            for (var shipment : shipments) {
                if (shipment.due() == 0) {
                    arrived.merge(shipment.key(), shipment.count(), Long::sum);
                    changed = true;
                }
            }
        }
        if (elapsed < latest) {
            if (changed) {
                // The preview lasts the remaining travel time, for example 6 ticks when latest is
                // 10 and elapsed is 4.
                preview(Math.max(1, latest - elapsed));
            }
            return null;
        }
        // A null result means the processor is not ready yet, so start is retried on every later
        // poll.
        operation = adapter.start(access, position, node);
        if (operation == null) {
            if (changed || elapsed % 20 == 0) {
                // The preview is refreshed every 20 ticks but lasts 25, so it does not lapse
                // between refreshes.
                preview(25);
            }
            return null;
        }
        clearPreview();
        // With instant logistics, the operation's first poll runs in this same tick.
        return AstralConfig.instantAutomaticLogistics.get() ? operation.poll() : null;
    }

    private void preview(int duration) {
        try {
            adapter.previewDelivery(access, position, node, Map.copyOf(arrived), duration);
        } catch (RuntimeException failure) {
            CraftingService.LOGGER.debug("Assembly preview skipped", failure);
        }
    }

    private void clearPreview() {
        try {
            // Nine empty stacks overwrite the staging display.
            access.stagingVisual(position, Collections.nCopies(9, ItemStack.EMPTY), 1);
        } catch (RuntimeException failure) {
            CraftingService.LOGGER.debug("Assembly preview cleanup skipped", failure);
        }
    }

    @Override
    public Map<ResourceKey, Long> cancel() {
        if (settled) {
            return Map.of();
        }
        settled = true;
        clearPreview();
        if (operation != null) {
            var returned = operation.cancel();
            // Once the operation has started, anything it hands back is recorded as sitting at the
            // processor.
            returned.forEach((key, amount) -> origins.add(key, amount, position));
            return returned;
        }
        for (var shipment : shipments) {
            // Shipments already due are at the processor; the rest are still counted at their
            // origin.
            origins.add(shipment.key(), shipment.count(), shipment.due() <= elapsed ? position : shipment.from());
        }
        return node.inputs();
    }

    @Override
    public Map<ResourceKey, Long> recoverable() {
        // Before the operation starts, all of the node's inputs are still recoverable.
        return operation == null ? node.inputs() : operation.recoverable();
    }

    @Override
    public boolean mayReturnShortOutput() {
        return operation != null && operation.mayReturnShortOutput();
    }
}
