package com.talsatia.astralrepository.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/** Chooses one stocked resource per grid cell so that the stock covers a number of crafts. */
public final class RecipeTransferPlan {
    private RecipeTransferPlan() {
    }

    /**
     * Each non-empty cell gets one of its candidates (in the order given where it can), so that for
     * every key the cells using it times crafts fit in its stock and crafts fit in one stack of it.
     * Empty cells stay null. Returns null when no such choice exists.
     */
    public static <K> List<K> assign(List<List<K>> cells, Map<K, Long> stock, int crafts, ToIntFunction<K> maxStackSize) {
        if (crafts < 1) return null;
        List<K> plan = new ArrayList<>(Collections.nCopies(cells.size(), null));
        for (int cell = 0; cell < cells.size(); cell++) {
            if (!cells.get(cell).isEmpty() && !place(cell, cells, plan, stock, crafts, maxStackSize, new HashSet<>())) return null;
        }
        return plan;
    }

    /**
     * Gives the cell a key with room left, or takes a full key from a cell that can move to another
     * (an augmenting path, so an early greedy choice never blocks a later cell).
     */
    private static <K> boolean place(int cell, List<List<K>> cells, List<K> plan, Map<K, Long> stock, int crafts,
            ToIntFunction<K> maxStackSize, Set<K> visited) {
        for (K key : cells.get(cell)) {
            if (!visited.add(key) || maxStackSize.applyAsInt(key) < crafts) continue;
            long users = plan.stream().filter(key::equals).count();
            if ((users + 1) * crafts <= stock.getOrDefault(key, 0L)) {
                plan.set(cell, key);
                return true;
            }
            for (int other = 0; other < plan.size(); other++) {
                if (other != cell && key.equals(plan.get(other)) && place(other, cells, plan, stock, crafts, maxStackSize, visited)) {
                    plan.set(cell, key);
                    return true;
                }
            }
        }
        return false;
    }
}
