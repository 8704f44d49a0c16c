package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Runs a server's crafting jobs, each server tick (the start registers tick): a node starts once
 * the nodes feeding it are done, at a free workstation that supports it (one node per processor),
 * as a delivery of its inputs that then starts the adapter's operation; running nodes are polled.
 * What a node makes goes into storage at once, but for what the nodes not started yet need, which
 * stays the job's, at its processor; once the job ends, all it still holds goes into storage. A
 * node that fails, or that no workstation of the network supports any more, cancels the job, and
 * what it held goes back. When the server stops, each job ends and what it holds goes back too.
 */
public final class CraftScheduler {
    /** One running node, as its adapter started it; the scheduler drives it directly. */
    public interface Operation<K> {
        /**
         * Null while it runs; once done, everything it hands back (products, unused inputs, fuel
         * and remainders); an empty map after it settled. Throws when the node cannot finish.
         */
        Map<K, Long> poll();

        /** Stops it and returns what must be credited back; nothing on a second call or after completion. */
        Map<K, Long> cancel();

        /** What it holds outside the world now, changing nothing. */
        Map<K, Long> recoverable();

        /** Whether it may hand back less output than its recipe says. */
        default boolean mayReturnShortOutput() {
            return false;
        }
    }

    private static final Map<MinecraftServer, CraftScheduler> SCHEDULERS = new WeakHashMap<>();
    private final List<Job> jobs = new ArrayList<>();
    /** The running nodes' claims, by each position they hold. */
    private final Map<GlobalPos, NativeWorldOutputs.Claim> claims = new HashMap<>();

    private CraftScheduler() {
    }

    static synchronized CraftScheduler get(MinecraftServer server) {
        return SCHEDULERS.computeIfAbsent(server, ignored -> new CraftScheduler());
    }

    /** Drives the server's jobs one tick; the start calls it at the end of every server tick. */
    public static void tick(MinecraftServer server) {
        CraftScheduler scheduler;
        synchronized (CraftScheduler.class) {
            scheduler = SCHEDULERS.get(server);
        }
        if (scheduler != null) scheduler.tickJobs();
    }

    /**
     * Ends the server's jobs as it stops (the start registers stop): what each holds, on its books
     * and what its running nodes hold outside the world, goes into its network's storage; what
     * storage cannot take, or all of it where no network remains, is logged with
     * CraftRecoveryData under the job's origin.
     */
    public static void stop(MinecraftServer server) {
        CraftScheduler scheduler;
        synchronized (CraftScheduler.class) {
            scheduler = SCHEDULERS.remove(server);
        }
        if (scheduler == null) return;
        for (Job job : scheduler.jobs) {
            try {
                job.stop(scheduler);
            } catch (RuntimeException failure) {
                CraftingService.LOGGER.warn("Returning the resources of {} as the server stops failed", job.target, failure);
            }
        }
    }

    static synchronized NativeWorldOutputs.Claim claim(MinecraftServer server, GlobalPos pos) {
        CraftScheduler scheduler = SCHEDULERS.get(server);
        return scheduler == null ? null : scheduler.claims.get(pos);
    }

    /** The running nodes' claims by their processor identity, for the identities that are no position. */
    static synchronized Map<Object, NativeWorldOutputs.Claim> machineClaims(MinecraftServer server) {
        CraftScheduler scheduler = SCHEDULERS.get(server);
        Map<Object, NativeWorldOutputs.Claim> claims = new HashMap<>();
        if (scheduler != null) scheduler.jobs.forEach(job -> job.running.values().forEach(run -> {
            if (!(run.identity() instanceof GlobalPos)) claims.put(run.identity(), run.claim());
        }));
        return claims;
    }

    static synchronized boolean anyClaims() {
        return SCHEDULERS.values().stream().anyMatch(scheduler -> !scheduler.claims.isEmpty());
    }

    /** The targets of the jobs made at any of the given origins. */
    public static List<ItemStack> targets(MinecraftServer server, Set<GlobalPos> origins) {
        return get(server).jobs.stream().filter(job -> origins.contains(job.access.origin())).map(job -> job.target.sample()).toList();
    }

    void submit(Job job) {
        jobs.add(job);
    }

    private void tickJobs() {
        for (Job job : List.copyOf(jobs)) {
            try {
                job.step(this);
            } catch (RuntimeException failure) {
                CraftingService.LOGGER.warn("Crafting {} failed; its resources go back to storage", job.target, failure);
                job.cancel(this);
            }
            if (job.ended()) jobs.remove(job);
        }
    }

    /**
     * A running node: its operation, its claim (a request of its own, and the processor it runs
     * at), the processor identity and the positions it claims.
     */
    private record Running(Operation<ResourceKey> operation, NativeWorldOutputs.Claim claim, Object identity, List<GlobalPos> claimed) {
    }

    /** One request: the plan's nodes, their adapters by recipe id, and the resources the job holds. */
    static final class Job {
        final ItemKey target;
        final CraftingService.NetworkAccess access;
        final CraftOrigins<ResourceKey, GlobalPos> origins = new CraftOrigins<>();
        private final List<CraftPlan.Node<ResourceKey>> nodes;
        private final Map<String, ResourceProcessingAdapter> adapters;
        private final Map<Integer, Running> running = new LinkedHashMap<>();
        private final Set<Integer> done = new HashSet<>();
        private boolean cancelled;
        private boolean deposited;

        Job(ItemKey target, CraftingService.NetworkAccess access, List<CraftPlan.Node<ResourceKey>> nodes,
                Map<String, ResourceProcessingAdapter> adapters) {
            this.target = target;
            this.access = access;
            this.nodes = nodes;
            this.adapters = adapters;
        }

        boolean ended() {
            return deposited;
        }

        private void step(CraftScheduler scheduler) {
            for (Map.Entry<Integer, Running> entry : List.copyOf(running.entrySet())) {
                Running run = entry.getValue();
                Map<ResourceKey, Long> result = run.operation().poll();
                if (result == null) continue;
                release(scheduler, entry.getKey());
                done.add(entry.getKey());
                result.forEach((key, amount) -> {
                    origins.add(key, amount, run.claim().processor());
                    store(key, origins.amount(key) - needed(key), run.claim().processor());
                });
            }
            if (!cancelled) {
                for (CraftPlan.Node<ResourceKey> node : nodes) {
                    if (!running.containsKey(node.id()) && !done.contains(node.id()) && done.containsAll(node.dependencies())) start(scheduler, node);
                }
            }
            if (running.isEmpty() && (cancelled || done.size() == nodes.size())) deposit();
        }

        /**
         * Starts the node at the first free workstation its adapter supports it at, if any; throws
         * when no workstation of the network supports it.
         */
        private void start(CraftScheduler scheduler, CraftPlan.Node<ResourceKey> node) {
            ResourceProcessingAdapter adapter = adapters.get(node.recipe().id());
            Set<Object> busy = new HashSet<>();
            scheduler.jobs.forEach(job -> job.running.values().forEach(run -> busy.add(run.identity())));
            boolean supported = false;
            for (GlobalPos position : access.workstations()) {
                if (!adapter.supports(access, position, node)) continue;
                supported = true;
                Object identity = adapter.processorIdentity(access, position);
                if (busy.contains(identity)) continue;
                Set<GlobalPos> claimed = new LinkedHashSet<>(adapter.claimedPositions(access, position, node));
                claimed.add(position);
                if (claimed.stream().anyMatch(scheduler.claims::containsKey)) continue;
                topUp(node);
                List<GlobalPos> positions = List.copyOf(claimed);
                Operation<ResourceKey> delivery = new ResourceCraftDelivery(access, adapter, position, node, origins, positions);
                NativeWorldOutputs.Claim claim = new NativeWorldOutputs.Claim(UUID.randomUUID(), position);
                positions.forEach(pos -> scheduler.claims.put(pos, claim));
                running.put(node.id(), new Running(delivery, claim, identity, positions));
                CraftingService.LOGGER.debug("Crafting {}: {} started at {}", target, node.recipe().id(), position);
                return;
            }
            if (!supported) throw new IllegalStateException("No workstation of the network supports " + node.recipe().id());
        }

        /**
         * Takes from storage what the job holds too little of for the node, when a node before it
         * handed back short output; throws when storage cannot make up for it.
         */
        private void topUp(CraftPlan.Node<ResourceKey> node) {
            node.inputs().forEach((key, count) -> {
                long lacking = count - origins.amount(key);
                if (lacking > 0 && access.reserveResource(key, lacking, (from, part) -> origins.add(key, part, from)) < lacking) {
                    throw new IllegalStateException("Short output left too little " + key + " for " + node.recipe().id());
                }
            });
        }

        private void release(CraftScheduler scheduler, int node) {
            Running run = running.remove(node);
            run.claimed().forEach(pos -> scheduler.claims.remove(pos, run.claim()));
        }

        /** Cancels every running node (each credits what it held back to the job) and ends the job. */
        void cancel(CraftScheduler scheduler) {
            cancelled = true;
            for (Integer node : List.copyOf(running.keySet())) {
                try {
                    running.get(node).operation().cancel();
                } catch (RuntimeException failure) {
                    CraftingService.LOGGER.warn("Cancelling a crafting step of {} failed", target, failure);
                }
                release(scheduler, node);
            }
            try {
                deposit();
            } catch (RuntimeException failure) {
                CraftingService.LOGGER.warn("Returning the resources of {} failed; trying again next tick", target, failure);
            }
        }

        /** Ends the job as the server stops (see CraftScheduler.stop). */
        void stop(CraftScheduler scheduler) {
            for (Integer node : List.copyOf(running.keySet())) {
                Running run = running.get(node);
                run.operation().recoverable().forEach((key, amount) -> origins.add(key, amount, run.claim().processor()));
                release(scheduler, node);
            }
            MinecraftServer server = access.level().getServer();
            if (NetworkManager.get(server).networkAt(access.origin()) != null) deposit();
            Map<ResourceKey, Long> rest = new LinkedHashMap<>();
            origins.drain().forEach((key, at) -> at.values().forEach(amount -> rest.merge(key, amount, Long::sum)));
            if (!rest.isEmpty()) CraftRecoveryData.get(server).uncertain(access.origin(), rest);
        }

        /** How much of the key the nodes not started yet take. */
        private long needed(ResourceKey key) {
            return nodes.stream().filter(node -> !running.containsKey(node.id()) && !done.contains(node.id()))
                    .mapToLong(node -> node.inputs().getOrDefault(key, 0L)).sum();
        }

        /** Puts amount of what the job holds of the key into storage, each part from where it is; what finds no room stays the job's. */
        private void store(ResourceKey key, long amount, GlobalPos fallback) {
            if (amount <= 0) return;
            for (Map.Entry<GlobalPos, Long> part : origins.take(key, amount, fallback).entrySet()) {
                origins.add(key, part.getValue() - access.insertResourceFrom(key, part.getValue(), part.getKey()), part.getKey());
            }
        }

        /** Puts everything the job holds into storage; the job has ended once all of it found room. */
        void deposit() {
            boolean kept = false;
            for (Map.Entry<ResourceKey, Map<GlobalPos, Long>> held : origins.drain().entrySet()) {
                for (Map.Entry<GlobalPos, Long> at : held.getValue().entrySet()) {
                    long rest = at.getValue() - access.insertResourceFrom(held.getKey(), at.getValue(), at.getKey());
                    origins.add(held.getKey(), rest, at.getKey());
                    kept |= rest > 0;
                }
            }
            deposited = !kept;
        }
    }
}
