package com.talsatia.astralrepository.crafting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * How to craft an amount of a resource from a stock: the runs of recipes, each a node that needs
 * the nodes feeding it done first, in an order where those come earlier; what the runs take from
 * the stock; and, when the stock falls short, what is missing (then nothing may be taken).
 */
public record CraftPlan<K>(List<Node<K>> nodes, Map<K, Long> stock, List<MissingIngredients.Missing<K>> missing) {
    /**
     * One run of a recipe: one selection per ingredient, in ingredient order; dependencies are the
     * ids of the nodes whose output it takes.
     */
    public record Node<K>(int id, CraftRecipe<K> recipe, List<Selection<K>> selected, List<Integer> dependencies) {
        /** The selections summed by key. */
        public Map<K, Long> inputs() {
            Map<K, Long> inputs = new LinkedHashMap<>();
            for (Selection<K> selection : selected) inputs.merge(selection.key(), selection.count(), Math::addExact);
            return inputs;
        }
    }

    /** The alternative chosen for an ingredient, and how much of it. */
    public record Selection<K>(K key, long count) {
    }

    /**
     * Plans amount of the target, always by crafting it. Each ingredient takes the first of its
     * alternatives that can be had: from the stock first, then from what earlier runs of the plan
     * made beyond their use, then by crafting it with the first recipe for it that works. A recipe
     * is never used twice on one branch, and recipes RecipeExclusions refuses for the excluded
     * set (with their source recipes) are skipped. Whatever cannot be had is listed as missing.
     */
    public static <K> CraftPlan<K> plan(List<CraftRecipe<K>> catalog, Map<K, Long> stock, K target, long amount,
            Set<String> excluded, Function<String, ? extends Iterable<String>> sourceRecipes) {
        List<CraftRecipe<K>> usable = catalog.stream().filter(recipe -> recipe.outputCount() > 0 && RecipeExclusions.allows(
                recipe.id(), toList(sourceRecipes.apply(recipe.id())), excluded)).toList();
        Planner<K> planner = new Planner<>(usable, new State<>(stock));
        if (!planner.craft(target, amount, new TreeSet<>(), Set.of()) && planner.state.missing.isEmpty()) {
            planner.state.missing.add(new MissingIngredients.Missing<>(List.of(target), "", amount));
        }
        State<K> result = planner.state;
        return new CraftPlan<>(List.copyOf(result.nodes), Map.copyOf(result.taken), List.copyOf(result.missing));
    }

    private static List<String> toList(Iterable<String> values) {
        List<String> list = new ArrayList<>();
        values.forEach(list::add);
        return list;
    }

    /** What the planning has reached; copied before a try and put back when the try fails. */
    private static final class State<K> {
        final Map<K, Long> stock;
        final Map<K, Long> taken = new LinkedHashMap<>();
        /** What nodes made and nothing took yet: per key, the node ids and amounts. */
        final Map<K, Map<Integer, Long>> made = new LinkedHashMap<>();
        final List<Node<K>> nodes = new ArrayList<>();
        final List<MissingIngredients.Missing<K>> missing = new ArrayList<>();
        /** How much all the missing entries add up to. */
        long lacking;

        State(Map<K, Long> stock) {
            this.stock = new LinkedHashMap<>(stock);
        }

        State<K> copy() {
            State<K> copy = new State<>(stock);
            copy.taken.putAll(taken);
            made.forEach((key, lots) -> copy.made.put(key, new LinkedHashMap<>(lots)));
            copy.nodes.addAll(nodes);
            copy.missing.addAll(missing);
            copy.lacking = lacking;
            return copy;
        }
    }

    private static final class Planner<K> {
        private final List<CraftRecipe<K>> catalog;
        private State<K> state;

        Planner(List<CraftRecipe<K>> catalog, State<K> state) {
            this.catalog = catalog;
            this.state = state;
        }

        /**
         * Chooses the ingredient's alternative, adding the nodes it takes from to dependencies.
         * When none can be had, the first is chosen and what it lacks is listed.
         */
        Selection<K> ingredient(CraftRecipe.Ingredient<K> ingredient, Set<Integer> dependencies, Set<String> branch) {
            for (K alternative : ingredient.alternatives()) {
                State<K> before = state.copy();
                Set<Integer> used = new TreeSet<>();
                if (supply(alternative, ingredient.count(), used, branch, ingredient)) {
                    dependencies.addAll(used);
                    return new Selection<>(alternative, ingredient.count());
                }
                state = before;
            }
            // None can be had: the first alternative is planned as far as it goes, listing what it lacks.
            K first = ingredient.alternatives().getFirst();
            supply(first, ingredient.count(), dependencies, branch, ingredient);
            return new Selection<>(first, ingredient.count());
        }

        /** Takes count of the key from the stock, then from what nodes made, then crafts the rest. */
        boolean supply(K key, long count, Set<Integer> dependencies, Set<String> branch, CraftRecipe.Ingredient<K> wanted) {
            long fromStock = Math.min(count, state.stock.getOrDefault(key, 0L));
            if (fromStock > 0) {
                state.stock.merge(key, -fromStock, Long::sum);
                state.taken.merge(key, fromStock, Long::sum);
            }
            long rest = takeMade(key, count - fromStock, dependencies);
            if (rest == 0) return true;
            Set<Integer> used = new TreeSet<>();
            if (craft(key, rest, used, branch)) {
                dependencies.addAll(used);
                return true;
            }
            dependencies.addAll(used);
            if (used.isEmpty()) lack(wanted, rest);
            return false;
        }

        /**
         * Crafts count of the key with the first recipe for it that works; when none does, the first
         * is planned with what it lacks listed (and dependencies gets its nodes). False then, and
         * also when no recipe makes the key (dependencies stays empty).
         */
        boolean craft(K key, long count, Set<Integer> dependencies, Set<String> branch) {
            List<CraftRecipe<K>> recipes = catalog.stream()
                    .filter(recipe -> recipe.output().equals(key) && !branch.contains(recipe.id())).toList();
            for (CraftRecipe<K> recipe : recipes) {
                State<K> before = state.copy();
                Set<Integer> used = new TreeSet<>();
                if (runs(recipe, count, used, branch)) {
                    dependencies.addAll(used);
                    return true;
                }
                state = before;
            }
            if (!recipes.isEmpty()) runs(recipes.getFirst(), count, dependencies, branch);
            return false;
        }

        /** Adds runs of the recipe until what they made covers count, then takes count of it. */
        private boolean runs(CraftRecipe<K> recipe, long count, Set<Integer> dependencies, Set<String> branch) {
            Set<String> inner = new HashSet<>(branch);
            inner.add(recipe.id());
            boolean clean = true;
            while (made(recipe.output()) < count) {
                Set<Integer> needs = new TreeSet<>();
                List<Selection<K>> selected = new ArrayList<>();
                for (CraftRecipe.Ingredient<K> ingredient : recipe.ingredients()) {
                    long lackingBefore = state.lacking;
                    selected.add(ingredient(ingredient, needs, inner));
                    clean &= state.lacking == lackingBefore;
                }
                int id = state.nodes.size();
                state.nodes.add(new Node<>(id, recipe, List.copyOf(selected), List.copyOf(needs)));
                state.made.computeIfAbsent(recipe.output(), ignored -> new LinkedHashMap<>()).put(id, recipe.grossOutputCount());
            }
            takeMade(recipe.output(), count, dependencies);
            return clean;
        }

        /** Lists rest more of the ingredient as missing, adding to an entry of the same alternatives and tag. */
        private void lack(CraftRecipe.Ingredient<K> ingredient, long rest) {
            List<MissingIngredients.Missing<K>> missing = state.missing;
            state.lacking += rest;
            for (int i = 0; i < missing.size(); i++) {
                MissingIngredients.Missing<K> entry = missing.get(i);
                if (entry.alternatives().equals(ingredient.alternatives()) && entry.tag().equals(ingredient.tag())) {
                    missing.set(i, new MissingIngredients.Missing<>(entry.alternatives(), entry.tag(), entry.count() + rest));
                    return;
                }
            }
            missing.add(new MissingIngredients.Missing<>(ingredient.alternatives(), ingredient.tag(), rest));
        }

        private long made(K key) {
            return state.made.getOrDefault(key, Map.of()).values().stream().mapToLong(Long::longValue).sum();
        }

        /** Takes up to count of what nodes made, oldest first; returns what is still wanted. */
        private long takeMade(K key, long count, Set<Integer> dependencies) {
            Map<Integer, Long> lots = state.made.getOrDefault(key, Map.of());
            for (var lot : List.copyOf(lots.entrySet())) {
                if (count == 0) break;
                long take = Math.min(count, lot.getValue());
                count -= take;
                dependencies.add(lot.getKey());
                if (take == lot.getValue()) lots.remove(lot.getKey()); else lots.put(lot.getKey(), lot.getValue() - take);
            }
            return count;
        }
    }
}
