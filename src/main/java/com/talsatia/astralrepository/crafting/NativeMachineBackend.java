/*
 * Defines what the crafting code needs from each family of native machines: an id, a machine
 * lookup by position, and the recipes the loaded machines can run. Recipe is a validated,
 * immutable description of inputs, guaranteed and possible outputs, and timing. Machine exposes a
 * machine's ports and its readiness and completion checks; Port moves resources in and out with a
 * simulate flag; Supplemental names extra resources to feed through a port. Most Machine and Port
 * behaviour has defaults, so a backend overrides only what differs.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ResourceKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

/** Boundary between the crafting code and a family of native machines and their recipes. */
public interface NativeMachineBackend {
    String id();

    record Recipe(String id, String process, List<CraftRecipe.Ingredient<ResourceKey>> inputs,
            Map<ResourceKey, Long> guaranteed, Map<ResourceKey, Long> possible, int durationTicks,
            int timeoutTicks, Object nativeRecipe, boolean chanceOutput, Set<String> sourceRecipes) {
        public Recipe(String id, String process, List<CraftRecipe.Ingredient<ResourceKey>> inputs,
                Map<ResourceKey, Long> guaranteed, Map<ResourceKey, Long> possible, int durationTicks,
                int timeoutTicks, Object nativeRecipe, boolean chanceOutput) {
            // Without an explicit set, the recipe's own id is its only source recipe. A null id
            // gives an empty set, and the canonical constructor then rejects the recipe.
            this(id, process, inputs, guaranteed, possible, durationTicks, timeoutTicks, nativeRecipe,
                    chanceOutput, id == null ? Set.of() : Set.of(id));
        }

        public Recipe(String id, String process, List<CraftRecipe.Ingredient<ResourceKey>> inputs,
                Map<ResourceKey, Long> guaranteed, Map<ResourceKey, Long> possible, int durationTicks,
                int timeoutTicks, Object nativeRecipe, boolean chanceOutput, Set<String> sourceRecipes) {
            // Collections are copied into unmodifiable ones before validation, so later changes to
            // the caller's collections do not reach the recipe. These copy methods throw on null
            // elements.
            inputs = List.copyOf(inputs);
            guaranteed = Map.copyOf(guaranteed);
            possible = Map.copyOf(possible);
            sourceRecipes = Set.copyOf(sourceRecipes);
            // Requires an id, a process, at least one input and one possible output, and a
            // duration and timeout of at least one tick.
            if (id == null || process == null || inputs.isEmpty() || possible.isEmpty()
                    || durationTicks < 1 || timeoutTicks < 1) {
                throw new IllegalArgumentException("A native recipe needs its real inputs, outputs and timing");
            }
            // The reassigned parameter is not effectively final, so the lambda below reads this
            // copy instead.
            Map<ResourceKey, Long> possibleCopy = possible;
            // Every possible amount must be positive. Each guaranteed amount must be positive and
            // no larger than the possible amount of the same resource. Example: guaranteed {A:2}
            // with possible {A:1} is rejected, and so is a guaranteed resource missing from
            // possible.
            if (possible.values().stream().anyMatch(amount -> amount <= 0)
                    || guaranteed.entrySet().stream().anyMatch(entry -> entry.getValue() <= 0
                    || possibleCopy.getOrDefault(entry.getKey(), 0L) < entry.getValue())) {
                throw new IllegalArgumentException("Invalid native output quantities");
            }
            this.id = id; this.process = process; this.inputs = inputs; this.guaranteed = guaranteed;
            this.possible = possible; this.durationTicks = durationTicks; this.timeoutTicks = timeoutTicks;
            this.nativeRecipe = nativeRecipe; this.chanceOutput = chanceOutput; this.sourceRecipes = sourceRecipes;
        }
    }

    interface Machine {
        Object identity(); Object instance(); boolean valid();
        boolean accepts(Recipe recipe);
        /** Whether the machine can start the recipe with the selected inputs. */
        default boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            return true;
        }
        List<Port> ports(Recipe recipe);
        /** State fingerprint of the machine. */
        default Object catalogState() { return List.of(); }
        /** World positions that belong to this machine. */
        default List<GlobalPos> claimedPositions() { return List.of(); }
        /** Extra inputs the machine needs besides the recipe's own inputs. */
        default List<Supplemental> supplemental(CraftingService.NetworkAccess access, Recipe recipe,
                List<CraftPlan.Selection<ResourceKey>> selected) { return List.of(); }
        default boolean completed(Recipe recipe, int polls) { return false; }
        /** Completion check that also receives the produced resources. */
        default boolean completed(Recipe recipe, int polls, Map<ResourceKey, Long> produced) {
            return completed(recipe, polls);
        }
        default boolean requiresNativeCompletion(Recipe recipe) { return false; }
        /** Whether inputs may remain unused after completion. */
        default boolean allowsUnusedInputs(Recipe recipe) { return false; }
        /** Whether the machine drops its items into the world. */
        default boolean emitsWorldItems() { return false; }
        /** Whether inputs are merged into one stack. */
        default boolean coalesceInputs() { return false; }
        /**
         * Defaults to the recipe's own timeout; a machine may return a different value per recipe.
         */
        default int timeoutTicks(Recipe recipe) { return recipe.timeoutTicks(); }
    }
    interface Port {
        Object identity(); boolean input(); boolean output();
        /** Inputs kept in the port as a baseline. */
        default Map<ResourceKey, Long> retainedInputBaseline() { return Map.of(); }
        default boolean streamingOutput() { return false; }
        default void tickOwned() { }
        Map<ResourceKey, Long> snapshot();
        long insert(ResourceKey resource, long amount, boolean simulate);
        long extract(ResourceKey resource, long amount, boolean simulate);
    }
    record Supplemental(Port port, ResourceKey key, long count) {
        /**
         * A port and a key are required, and the count must be at least 1.
         */
        public Supplemental {
            if (port == null || key == null || count < 1) throw new IllegalArgumentException(
                    "Invalid native supplemental input");
        }
    }
    Machine machine(CraftingService.NetworkAccess access, GlobalPos position);
    default Object identityAt(ServerLevel level, BlockPos position) { return null; }
    /** Recipes which the loaded machines can execute. */
    List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> loadedMachines);

    /** Whether the recipes depend on the requested outputs. */
    default boolean usesRequestedOutputs() { return false; }

    /**
     * By default the requested outputs are ignored, and the call goes to the two-argument form.
     */
    default List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> loadedMachines,
            List<ResourceKey> requestedOutputs) { return recipes(access, loadedMachines); }

    default boolean usesUnlistedStock() { return true; }
}
