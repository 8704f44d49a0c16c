/*
 * Recognises energizing-orb block entities and energizing recipes by class-name prefix or
 * contract, plus a reflective check that the methods it later calls exist, and reaches them only
 * through NativeBackendReflection. recipes turns each matching native recipe into a Recipe whose
 * Binding keeps the native object and its energy, and records a diagnostic line for each success
 * or failure. Before a craft starts, Host checks that the bound energy still matches, that the orb
 * is empty and that each input is selected once. ports then exposes per-slot callbacks that insert
 * exactly one item and extract the result.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Native machine backend for Powah energizing orbs: one-item ingredients are inserted into the orb's slots and the
 * guaranteed result is extracted after processing.
 */
public final class PowahBackend implements NativeMachineBackend {
    /**
     * Pairs the native recipe object with the energy read when the catalog was built; accepts
     * compares that energy against a fresh reading.
     */
    private record Binding(Object recipe, long energy) {
    }

    /**
     * Holds one outcome line per native recipe id from the latest recipes call.
     */
    private final Map<String, String> diagnostics = new LinkedHashMap<>();

    @Override
    public String id() {
        return "powah";
    }

    @Override
    public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        // The machine may sit in a different dimension than the network's level, so the level is
        // found by the position's dimension; if no level is found, at returns null.
        ServerLevel level = access.level().getServer().getLevel(position.dimension());
        Object entity = at(level, position.pos());
        return entity instanceof BlockEntity block ? new Host(level, block) : null;
    }

    @Override
    public Object identityAt(ServerLevel level, BlockPos pos) {
        return at(level, pos);
    }

    private static Object at(ServerLevel level, BlockPos pos) {
        // An unloaded chunk yields null instead of being loaded.
        if (level == null || !level.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        // Accepts a block entity from the Powah package or one implementing the inventory-holder
        // contract, but only if it also exposes every method that Host and the ports call;
        // anything else is treated as no machine.
        return entity != null && (entity.getClass().getName().startsWith("owmii.powah.")
                || NativeBackendReflection.contract(entity, "owmii.powah.lib.block.IInventoryHolder"))
                && NativeBackendReflection.has(entity, "getInventory") && NativeBackendReflection.has(entity, "currRecipe")
                && NativeBackendReflection.has(entity, "getBuffer") && NativeBackendReflection.has(entity, "containRecipe")
                && NativeBackendReflection.has(entity, "fillEnergy", 1L) ? entity : null;
    }

    @Override
    public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> loadedMachines) {
        // Cleared first so the map reflects only this pass.
        diagnostics.clear();
        List<Recipe> out = new ArrayList<>();
        Map<ResourceKey, Long> snapshot = access.resourceSnapshot();
        // One stock view built from the network's current snapshot is shared by every ingredient
        // conversion in this pass.
        NativeBackendReflection.ItemStock stock = NativeBackendReflection.itemStock(snapshot);
        for (NativeRecipeSource.Entry holder : NativeRecipeSource.entries(access.level())) {
            Object nativeRecipe = holder.value();
            // A recipe qualifies by Powah class name or by the energizing contract, and in either
            // case must expose getScaledEnergy.
            if ((!nativeRecipe.getClass().getName().startsWith("owmii.powah.") && !NativeBackendReflection.contract(nativeRecipe, "owmii.powah.block.energizing.EnergizingRecipe"))
                    || !NativeBackendReflection.has(nativeRecipe, "getScaledEnergy")) {
                continue;
            }
            String nativeId = holder.id().toString();
            // Any runtime failure while converting one recipe becomes its diagnostic, and the loop
            // continues with the next recipe.
            try {
                List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
                for (Object source : NativeRecipeSource.ingredients(nativeRecipe)) {
                    if (!(source instanceof Ingredient ingredient)) {
                        throw new IllegalArgumentException("Unsupported native energizing ingredient");
                    }
                    // Each ingredient is requested with a count of one, matching the single items
                    // the slot ports insert.
                    inputs.add(NativeBackendReflection.ingredient(ingredient, 1L, stock));
                }
                // getResultItem is used when present; otherwise the result comes from
                // NativeRecipeSource with the level's registry access.
                ItemStack result = NativeBackendReflection.item(NativeBackendReflection.has(nativeRecipe, "getResultItem") ? NativeBackendReflection.call(nativeRecipe, "getResultItem") : NativeRecipeSource.output(nativeRecipe, access.level().registryAccess()));
                if (result.isEmpty() || inputs.isEmpty()) {
                    throw new IllegalArgumentException("Empty native energizing inputs or result");
                }
                long energy = NativeBackendReflection.number(NativeBackendReflection.call(nativeRecipe, "getScaledEnergy"), 0L);
                if (energy <= 0L) {
                    throw new IllegalArgumentException("Invalid native energizing power requirement");
                }
                // The result stack's count becomes the guaranteed output, and the same map is
                // passed for both output arguments.
                Map<ResourceKey, Long> guaranteed = Map.of(new ItemKey(result), (long) result.getCount());
                out.add(new Recipe("powah/native/" + nativeId, "powah/" + holder.type(), inputs,
                        guaranteed, guaranteed, 1, 72_000, new Binding(nativeRecipe, energy), false));
                diagnostics.put(nativeId, "One native energizing cycle; " + inputs.size() + " distinct one-item ingredients; " + energy + " FE through native energizing rods");
            } catch (RuntimeException reason) {
                // A null message falls back to the exception's class name, so every failed recipe
                // still gets an entry.
                diagnostics.put(nativeId, reason.getMessage() == null ? reason.getClass().getName() : reason.getMessage());
            }
        }
        return List.copyOf(out);
    }

    public Map<String, String> diagnostics() {
        // Returns an immutable copy, so later passes do not change what a caller holds.
        return Map.copyOf(diagnostics);
    }

    private static final class Host implements Machine {
        final ServerLevel level;
        final BlockEntity entity;

        Host(ServerLevel level, BlockEntity entity) {
            this.level = level;
            this.entity = entity;
        }

        @Override
        public Object identity() {
            return entity;
        }
        @Override
        public Object instance() {
            return entity;
        }

        @Override
        public boolean valid() {
            // Fails if the orb was removed, its chunk unloaded, or a different block entity now
            // sits at the position, because at must still return this exact instance.
            return !entity.isRemoved() && level.hasChunkAt(entity.getBlockPos()) && at(level, entity.getBlockPos()) == entity;
        }

        @Override
        public boolean accepts(Recipe recipe) {
            if (!(recipe.nativeRecipe() instanceof Binding binding)) {
                return false;
            }
            // A missing reading defaults to -1, which never equals the bound energy because
            // recipes binds only positive values; a recipe is also rejected when the live energy
            // differs from the catalogued one.
            return NativeBackendReflection.number(NativeBackendReflection.optional(binding.recipe(), "getScaledEnergy"), -1L) == binding.energy();
        }

        @Override
        public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            if (!valid() || !accepts(recipe)) {
                return false;
            }
            // Only start on an orb whose inventory is completely empty.
            Object core = NativeBackendReflection.call(entity, "getInventory");
            int coreSlots = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(core, "getSlots"), 0L));
            // Slot counts outside 1 to 4096 are treated as an unusable inventory and block the
            // start.
            if (coreSlots <= 0 || coreSlots > 4096) {
                return false;
            }
            for (int coreSlot = 0; coreSlot < coreSlots; coreSlot++) {
                if (!NativeBackendReflection.item(NativeBackendReflection.call(core, "getStackInSlot", coreSlot)).isEmpty()) {
                    return false;
                }
            }
            // Each recipe input needs exactly one selection of count one: a recipe with three
            // ingredients needs three selections, each of 1.
            return selected.size() == recipe.inputs().size() && selected.stream().allMatch(selection -> selection.count() == 1L);
        }

        @Override
        public Object catalogState() {
            Object inventory = NativeBackendReflection.call(entity, "getInventory");
            // The slot count is the only state reported, so two readings differ only when the
            // inventory size changes.
            return List.of(NativeBackendReflection.number(NativeBackendReflection.call(inventory, "getSlots"), 0L));
        }

        @Override
        public List<GlobalPos> claimedPositions() {
            return List.of(GlobalPos.of(level.dimension(), entity.getBlockPos()));
        }

        @Override
        public List<Port> ports(Recipe recipe) {
            // An unbound or no longer accepted recipe gets an empty port list, while an invalid
            // inventory size throws.
            if (!(recipe.nativeRecipe() instanceof Binding) || !accepts(recipe)) {
                return List.of();
            }
            Object inventory = NativeBackendReflection.call(entity, "getInventory");
            int slots = Math.toIntExact(NativeBackendReflection.number(NativeBackendReflection.call(inventory, "getSlots"), 0L));
            if (slots <= 0 || slots > 4096) {
                throw new IllegalStateException("Invalid native orb inventory size");
            }
            // Every item alternative of every input serves as a probe; a slot counts as an input
            // if the orb's canInsert accepts any one of them there.
            List<ItemStack> inputProbes = recipe.inputs().stream()
                    .flatMap(ingredient -> ingredient.alternatives().stream()).filter(ItemKey.class::isInstance)
                    .map(ItemKey.class::cast).map(ItemKey::sample).toList();
            // Only the first item among the guaranteed outputs probes extraction; with none, the
            // empty stack is used.
            ItemStack outputProbe = recipe.guaranteed().keySet().stream().filter(ItemKey.class::isInstance)
                    .map(ItemKey.class::cast).map(ItemKey::sample).findFirst().orElse(ItemStack.EMPTY);
            List<Port> out = new ArrayList<>();
            for (int index = 0; index < slots; index++) {
                int slot = index;
                boolean input = inputProbes.stream().anyMatch(probe -> Boolean.TRUE.equals(NativeBackendReflection.call(entity, "canInsert", slot, probe)));
                boolean output = Boolean.TRUE.equals(NativeBackendReflection.call(entity, "canExtract", slot, outputProbe));
                // Ports come back in slot order, and one slot can be both input and output.
                if (input || output) {
                    out.add(slot(entity, inventory, slot, input, output));
                }
            }
            return List.copyOf(out);
        }
    }

    private static Port slot(Object owner, Object inventory, int slot, boolean input, boolean output) {
        return NativeMachinePorts.callbacks(NativeMachinePorts.identity(inventory, slot, "item"), input, output, () -> {
            ItemStack stack = NativeBackendReflection.item(NativeBackendReflection.call(inventory, "getStackInSlot", slot));
            return stack.isEmpty() ? Map.of() : Map.<ResourceKey, Long>of(new ItemKey(stack), (long) stack.getCount());
        }, (key, requested, simulate) -> {
            // Each call moves exactly one item: any other requested amount, a non-item key, a slot
            // not marked input or a refusal from canInsert returns 0.
            if (!(key instanceof ItemKey item) || !input || requested != 1L
                    || !Boolean.TRUE.equals(NativeBackendReflection.call(owner, "canInsert", slot, item.sample()))) {
                return 0L;
            }
            ItemStack snapshot = item.sample().copyWithCount(1);
            ItemStack remainder = NativeBackendReflection.item(NativeBackendReflection.call(
                    inventory, "insertItem", slot, snapshot, simulate));
            // The remainder must be empty or the same single item handed back; anything else means
            // the orb altered the stack and is reported as an error.
            if (!remainder.isEmpty() && (!new ItemKey(remainder).equals(key) || remainder.getCount() != 1)) {
                throw new IllegalStateException("Native orb returned an invalid insertion remainder");
            }
            // Returns 1 when the item went in and 0 when it was handed back.
            return 1 - remainder.getCount();
        }, (key, requested, simulate) -> {
            if (!(key instanceof ItemKey) || requested < 1L) {
                return 0L;
            }
            ItemStack current = NativeBackendReflection.item(NativeBackendReflection.call(inventory, "getStackInSlot", slot));
            if (current.isEmpty() || !new ItemKey(current).equals(key)) return 0L;
            int wanted = (int) Math.min(current.getCount(), requested);
            // Input slots use extractItemFromSlot when the inventory has it for these arguments;
            // output-only slots, and inventories without it, use extractItem.
            String method = input && NativeBackendReflection.has(inventory, "extractItemFromSlot", slot, wanted, simulate)
                    ? "extractItemFromSlot" : "extractItem";
            ItemStack extracted = NativeBackendReflection.item(NativeBackendReflection.call(inventory, method, slot, wanted, simulate));
            // An extracted stack of another item, or of more than wanted, is rejected.
            if (!extracted.isEmpty() && (!new ItemKey(extracted).equals(key) || extracted.getCount() > wanted)) {
                if (simulate) {
                    throw new IllegalStateException("Native orb extraction simulation changed identity");
                }
                // After a real extraction the items are already out of the orb, so the exception
                // carries what was removed for the caller to account for; a simulation removed
                // nothing and throws a plain error.
                throw new NativeMachinePorts.ExtractedResources("Native orb extraction changed identity",
                        Map.of(new ItemKey(extracted), (long) extracted.getCount()));
            }
            // Example: a slot holding 3 of the result with 5 requested asks for 3 and returns the
            // count actually extracted, which may be fewer.
            return extracted.getCount();
        });
    }
}
