package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.platform.capabilities.Capabilities;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Native machine backend for the Immersive Engineering alloy kiln: its alloy recipes (two sized
 * inputs, one output, see MachineRecipeSupport) run on a kiln's own inventory, reached through the
 * block's item handler. The kiln burns its own fuel.
 */
public final class ImmersiveEngineeringBackend implements NativeMachineBackend {
    private static final String ALLOY = "blusunrize.immersiveengineering.api.crafting.AlloyRecipe";

    /**
     * A kiln is an Immersive Engineering block entity whose code uses alloy recipes; computed once
     * per class from its bytecode.
     */
    private static final ClassValue<Boolean> KILNS = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            if (!type.getName().startsWith("blusunrize.immersiveengineering.")) return false;
            return NativeBytecode.hierarchy(type).stream().flatMap(shape -> shape.references().stream())
                    .anyMatch(reference -> reference.owner().equals(ALLOY));
        }
    };

    private record Binding(Object recipe, ItemKey output) {
    }

    /** Reason or summary per native recipe id, rebuilt on every recipes() call. */
    private final Map<String, String> diagnostics = new LinkedHashMap<>();

    @Override public String id() {
        return "immersiveengineering";
    }

    @Override public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        ServerLevel level = access.level().getServer().getLevel(position.dimension());
        BlockEntity kiln = at(level, position.pos());
        return kiln == null ? null : new Host(level, kiln);
    }

    @Override public Object identityAt(ServerLevel level, BlockPos position) {
        return at(level, position);
    }

    private static BlockEntity at(ServerLevel level, BlockPos position) {
        // An unloaded chunk is treated as holding no kiln rather than being read.
        if (level == null || !level.hasChunkAt(position)) return null;
        BlockEntity entity = level.getBlockEntity(position);
        return entity != null && KILNS.get(entity.getClass()) ? entity : null;
    }

    @Override public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> loadedMachines) {
        diagnostics.clear();
        List<Recipe> out = new ArrayList<>();
        NativeBackendReflection.ItemStock stock = NativeBackendReflection.itemStock(access.resourceSnapshot());
        for (NativeRecipeSource.Entry entry : NativeRecipeSource.entries(access.level())) {
            if (!NativeBackendReflection.contract(entry.value(), ALLOY)) continue;
            String nativeId = entry.id().toString();
            try {
                List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
                for (MachineRecipeSupport.Input input : MachineRecipeSupport.inputs(entry.value())) {
                    inputs.add(NativeBackendReflection.ingredient(input.ingredient(), input.count(), stock));
                }
                // The result is the recipe's output field, beside its input0 and input1; else the
                // generic recipe output.
                Object declared = NativeBackendReflection.field(entry.value(), "output");
                ItemStack result = declared != null ? NativeBackendReflection.item(declared)
                        : MachineRecipeSupport.output(entry.value(), access.level().registryAccess());
                if (inputs.size() != 2 || result.isEmpty()) throw new IllegalArgumentException("Native alloy recipe lacks its two inputs or its result");
                int duration = (int) Math.max(1L, NativeBackendReflection.number(NativeBackendReflection.field(entry.value(), "time"), 200L));
                Map<ResourceKey, Long> guaranteed = Map.of(new ItemKey(result), (long) result.getCount());
                out.add(new Recipe("immersiveengineering/native/" + nativeId, "immersiveengineering/" + entry.type(), inputs,
                        guaranteed, guaranteed, duration, Math.max(7200, duration * 32), new Binding(entry.value(), new ItemKey(result)), false));
                diagnostics.put(nativeId, "One native alloy cycle of " + duration + " ticks; fuel is the kiln's own");
            } catch (RuntimeException reason) {
                diagnostics.put(nativeId, reason.getMessage() == null ? reason.getClass().getName() : reason.getMessage());
            }
        }
        return List.copyOf(out);
    }

    public Map<String, String> diagnostics() {
        return Map.copyOf(diagnostics);
    }

    private static final class Host implements Machine {
        final ServerLevel level;
        final BlockEntity kiln;

        Host(ServerLevel level, BlockEntity kiln) {
            this.level = level;
            this.kiln = kiln;
        }

        @Override public Object identity() {
            return kiln;
        }

        @Override public Object instance() {
            return kiln;
        }

        @Override public boolean valid() {
            return !kiln.isRemoved() && at(level, kiln.getBlockPos()) == kiln;
        }

        @Override public boolean accepts(Recipe recipe) {
            return recipe.nativeRecipe() instanceof Binding;
        }

        /**
         * The kiln starts only when no input slot holds an item other than the recipe's result, and
         * each slot holding what it would not take in (an output) holds the result with room for one more.
         */
        @Override public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            IItemHandler handler = handler();
            if (!valid() || !accepts(recipe) || handler == null) return false;
            ItemKey output = ((Binding) recipe.nativeRecipe()).output();
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.isEmpty()) continue;
                if (isInput(handler, slot, recipe) ? !new ItemKey(stack).equals(output) : !handler.isItemValid(slot, stack)
                        && (!output.matches(stack) || stack.getCount() + recipe.guaranteed().get(output) > stack.getMaxStackSize())) return false;
            }
            return true;
        }

        @Override public List<GlobalPos> claimedPositions() {
            return List.of(GlobalPos.of(level.dimension(), kiln.getBlockPos()));
        }

        /**
         * Slots valid for an ingredient are inputs; every other slot is an output of the recipe's
         * result alone, so the result is collected wherever the kiln puts it (only what grows above
         * its baseline is taken), and its fuel never is.
         */
        @Override public List<Port> ports(Recipe recipe) {
            IItemHandler handler = handler();
            if (handler == null || !accepts(recipe)) return List.of();
            ItemKey output = ((Binding) recipe.nativeRecipe()).output();
            List<Port> ports = new ArrayList<>();
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                Port port = NativeMachinePorts.itemSlot(handler, slot, isInput(handler, slot, recipe), false);
                ports.add(port.input() ? port : NativeMachinePorts.callbacks(port.identity(), false, true,
                        () -> port.snapshot().containsKey(output) ? Map.of(output, port.snapshot().get(output)) : Map.of(), port::insert, port::extract));
            }
            return List.copyOf(ports);
        }

        private IItemHandler handler() {
            return Capabilities.find(level, Capabilities.ItemHandler.BLOCK, kiln.getBlockPos(), null);
        }

        private static boolean isInput(IItemHandler handler, int slot, Recipe recipe) {
            return recipe.inputs().stream().flatMap(input -> input.alternatives().stream())
                    .anyMatch(key -> key instanceof ItemKey item && handler.isItemValid(slot, item.sample()));
        }
    }
}
