package com.talsatia.astralrepository.crafting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A job's own resources and where each amount physically is (a storage it was taken from, or the
 * processor that made it), so shipments leave from there.
 */
final class CraftOrigins<K, P> {
    private final Map<K, Map<P, Long>> held = new LinkedHashMap<>();

    /** The positions holding some of the key, oldest first. */
    Iterable<P> positions(K key) {
        return List.copyOf(held.getOrDefault(key, Map.of()).keySet());
    }

    /**
     * Takes count of the key, oldest positions first, and tells how much came from each. A part
     * no position holds is charged to the fallback.
     */
    Map<P, Long> take(K key, long count, P fallback) {
        Map<P, Long> taken = new LinkedHashMap<>();
        Map<P, Long> at = held.getOrDefault(key, new LinkedHashMap<>());
        for (var entry : List.copyOf(at.entrySet())) {
            if (count == 0) break;
            long part = Math.min(count, entry.getValue());
            taken.merge(entry.getKey(), part, Long::sum);
            count -= part;
            if (part == entry.getValue()) at.remove(entry.getKey()); else at.put(entry.getKey(), entry.getValue() - part);
        }
        if (at.isEmpty()) held.remove(key);
        if (count > 0) taken.merge(fallback, count, Long::sum);
        return taken;
    }

    void add(K key, long amount, P at) {
        if (amount > 0) held.computeIfAbsent(key, ignored -> new LinkedHashMap<>()).merge(at, amount, Long::sum);
    }

    /** How much of the key the job holds. */
    long amount(K key) {
        return held.getOrDefault(key, Map.of()).values().stream().mapToLong(Long::longValue).sum();
    }

    /** Everything held, by key and position; the ledger is then empty. */
    Map<K, Map<P, Long>> drain() {
        Map<K, Map<P, Long>> all = new LinkedHashMap<>(held);
        held.clear();
        return all;
    }
}
