/*
 * Finds Create processing machines by reflection and turns their recipes into crafting-network
 * recipes those machines can run. at() classifies the block at a position into a Host of one of
 * five kinds, following belts, presses and basins to the block that acts. Each Host reports which
 * recipes it accepts, when it is ready, which item and fluid ports it exposes and when a cycle is
 * complete. Recipe types a block class can process are found once per class by walking its
 * bytecode (PROVIDERS) and matched against each recipe's type. recipes() builds recipes from
 * native entries and sequenced-assembly steps, adds container cycles when a drain or transport
 * host exists, and replaces the audit list.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.compat.CompatConfig;
import com.talsatia.astralrepository.platform.capabilities.Capabilities;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Native machine backend for Create processing machines, resolved reflectively.
 */
public final class CreateBackend implements NativeMachineBackend {
    /**
     * Create class names are held as strings and resolved at run time through
     * NativeBackendReflection, so no Create type appears in this class's signatures.
     */
    private static final String SMART = "com.simibubi.create.foundation.blockEntity.SmartBlockEntity";
    private static final String PROCESSING = "com.simibubi.create.content.processing.recipe.ProcessingRecipe";
    private static final String BUFFER = "com.simibubi.create.content.processing.recipe.ProcessingInventory";
    private static final String BASIN = "com.simibubi.create.content.processing.basin.BasinBlockEntity";
    private static final String AIR = "com.simibubi.create.content.kinetics.fan.IAirCurrentSource";
    private static final String BELT = "com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour";
    private static final String PRESS = "com.simibubi.create.content.kinetics.press.PressingBehaviour$PressingBehaviourSpecifics";
    /**
     * Selects how a Host finds ports and completion: BASIN works through the basin under an
     * operator, BUFFER through the processor's own inventory, TRANSPORT through items held two
     * blocks below a belt processor or press, DRAIN through a block with an internal tank, and AIR
     * through a fan current.
     */
    private enum Kind { BASIN, BUFFER, TRANSPORT, DRAIN, AIR }
    /**
     * One audit row: the recipe or subject id, the recipe type, a status tag such as
     * "physical-native-host" or "unsupported-contract", and a readable reason.
     */
    public record Classification(String recipe, String type, String status, String reason) {}
    /**
     * Starts empty and is replaced as a whole at the end of each recipes() call, so audit()
     * returns an empty list until recipes() has run once.
     */
    private List<Classification> audit = List.of();
    /**
     * Discovers fill and empty container cycles; recipes() calls it only when at least one drain
     * or transport host is present.
     */
    private final CreateContainerRecipes containers = new CreateContainerRecipes();
    public List<Classification> audit() { return audit; }

    @Override public String id() { return "create"; }
    /**
     * recipes() uses the requested outputs to seed the set of known keys that container-cycle
     * discovery works from.
     */
    @Override public boolean usesRequestedOutputs() { return true; }

    /**
     * Payload stored in each native Recipe: the source entry, whether the held item is kept
     * instead of consumed, the recipe's required heat (null when it has none) and the
     * sequenced-assembly step, which is null for plain entries.
     */
    private record Bound(NativeRecipeSource.Entry entry, boolean keepHeld, Object heat,
        CreateSequencedRecipes.Step step) {}
    /**
     * Pairs a recipe entry with its assembly step; step is null for entries read directly from the
     * recipe source.
     */
    private record Source(NativeRecipeSource.Entry entry, CreateSequencedRecipes.Step step) {}

    /**
     * Machine view over a Create block entity. entity is the block that acts (fan, drain, basin
     * operator, processor, belt processor or press) and contents is the block that holds the
     * items; they are the same object except for BASIN and TRANSPORT hosts.
     */
    private static final class Host implements Machine {
        final ServerLevel level; final BlockEntity entity; final BlockEntity contents; final Kind kind; final Object air;
        /**
         * Assigned by ports() for AIR hosts and read by completed(), so completed() returns false
         * for an AIR host until ports() has been called.
         */
        NativeWorldOutputs.WorldInput worldInput;
        Host(ServerLevel level, BlockEntity entity, BlockEntity contents, Kind kind) {
            this.level = level; this.entity = entity; this.contents = contents; this.kind = kind;
            // The fan current is read once at construction; it stays null for other kinds or when
            // getAirCurrent is missing.
            air = kind == Kind.AIR ? NativeBackendReflection.optional(entity, "getAirCurrent") : null;
        }
        /**
         * Identity is the contents block, so positions that resolve to the same basin or item
         * holder, such as a basin and its operator, yield the same identity.
         */
        @Override public Object identity() { return contents; }
        @Override public Object instance() { return entity; }
        /**
         * Both blocks must still be placed and still be the block entities registered at their
         * positions; a replacement block entity at the same position fails the identity check.
         */
        @Override public boolean valid() { return !entity.isRemoved() && !contents.isRemoved()
            && level.getBlockEntity(entity.getBlockPos()) == entity && level.getBlockEntity(contents.getBlockPos()) == contents; }

        /**
         * For AIR hosts the recipe types come from the processing type of every segment of the
         * current, concatenated in segment order with duplicates kept; other kinds use the types
         * discovered for the acting block's class.
         */
        List<Provider> providers() {
            if (kind == Kind.AIR) {
                List<Provider> result = new ArrayList<>();
                if (air != null) for (Object segment : NativeBackendReflection.list(NativeBackendReflection.field(air,"segments"))) {
                    Object type = NativeBackendReflection.field(segment,"type");
                    if (type != null) result.addAll(PROVIDERS.get(type.getClass()));
                }
                return List.copyOf(result);
            }
            return PROVIDERS.get(entity.getClass());
        }

        /**
         * An entry is refused unless some provider's type equals the recipe's type. Basins also
         * apply their static filters, and a recipe with more than one item ingredient on a
         * transport host needs the acting block to have a non-null player field.
         */
        boolean acceptsEntry(NativeRecipeSource.Entry entry) {
            Object value = entry.value();
            if (providers().stream().noneMatch(provider -> provider.type() == NativeRecipeSource.type(value))) return false;
            if (kind == Kind.BASIN && !Boolean.TRUE.equals(NativeBackendReflection.call(entity, "matchStaticFilters", NativeRecipeSource.nativeHolder(entry)))) return false;
            if (kind == Kind.TRANSPORT && NativeRecipeSource.ingredients(value).size() > 1
                && NativeBackendReflection.field(entity, "player") == null) return false;
            return true;
        }

        /**
         * A container cycle is accepted when a provider matches its native type and the host kind
         * fits its direction: emptying runs on drain or buffer hosts, filling on transport or
         * buffer hosts. Native recipes must carry a Bound payload that passes acceptsEntry; any
         * other payload is refused.
         */
        @Override public boolean accepts(Recipe recipe) {
            if (recipe.nativeRecipe() instanceof CreateContainerRecipes.Cycle cycle)
                return providers().stream().anyMatch(provider -> provider.type() == cycle.nativeType())
                    && (cycle.kind() == CreateContainerRecipes.Kind.EMPTY
                    ? kind == Kind.DRAIN || kind == Kind.BUFFER
                    : kind == Kind.TRANSPORT || kind == Kind.BUFFER);
            return recipe.nativeRecipe() instanceof Bound bound && acceptsEntry(bound.entry());
        }
        /**
         * Only basins merge their inputs.
         */
        @Override public boolean coalesceInputs() { return kind == Kind.BASIN; }
        /**
         * Air and drain hosts always emit results into the world; a buffer host does only when its
         * inventory field is a ProcessingInventory. Since && binds tighter than ||, that check
         * applies to the buffer case alone.
         */
        @Override public boolean emitsWorldItems() { return kind == Kind.AIR || kind == Kind.DRAIN || kind == Kind.BUFFER
            && NativeBackendReflection.contract(NativeBackendReflection.field(entity,"inventory"), BUFFER); }

        /**
         * Refuses recipes this host does not accept and machines reporting a speed of exactly
         * zero; a machine without getSpeed, or with a non-numeric speed, stays eligible.
         */
        @Override public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            if (!accepts(recipe)) return false;
            Object speed = NativeBackendReflection.optional(entity, "getSpeed");
            if (speed instanceof Number n && n.doubleValue() == 0D) return false;
            // A basin is busy while its operator is running or while the basin cannot continue
            // processing; a recipe with required heat must also pass testBlazeBurner against the
            // basin's current heat level.
            if (kind == Kind.BASIN && recipe.nativeRecipe() instanceof Bound bound) {
                if (Boolean.TRUE.equals(NativeBackendReflection.optional(entity, "isRunning"))
                    || !Boolean.TRUE.equals(NativeBackendReflection.optional(contents, "canContinueProcessing"))) return false;
                Object heat = bound.heat();
                if (heat != null && !Boolean.TRUE.equals(NativeBackendReflection.optional(heat,
                    "testBlazeBurner", NativeBackendReflection.call(contents, "getHeatLevel")))) return false;
            }
            // Air hosts need a free air block along the current whose segment handles this recipe
            // type.
            if (kind == Kind.AIR && airLocation(((Bound) recipe.nativeRecipe()).entry().value()) == null) return false;
            // Recipes that keep the held item need a living player at the acting block; with two
            // or more ingredients, that player's main-hand item must also match the second one.
            if (recipe.nativeRecipe() instanceof Bound bound && bound.keepHeld()) {
                Object player = NativeBackendReflection.field(entity, "player");
                if (!(player instanceof LivingEntity living)) return false;
                List<net.minecraft.world.item.crafting.Ingredient> ingredients = NativeRecipeSource.ingredients(bound.entry().value());
                if (ingredients.size() > 1 && !ingredients.get(1).test(living.getMainHandItem())) return false;
            }
            return true;
        }

        /**
         * Builds an immutable list of what decides which recipes apply: kind, distinct provider
         * type names, the contents block state, the fan's direction, reach and segment types, and
         * the filter item or "empty".
         */
        @Override public Object catalogState() {
            List<Object> state = new ArrayList<>();
            state.add(kind.name());
            state.add(providers().stream().map(provider -> provider.type().toString()).distinct().toList());
            state.add(contents.getBlockState());
            if (air != null) state.add(List.of(String.valueOf(NativeBackendReflection.field(air,"direction")),
                NativeBackendReflection.number(NativeBackendReflection.field(air,"maxDistance"),0L),
                NativeBackendReflection.list(NativeBackendReflection.field(air,"segments")).stream()
                    .map(value -> String.valueOf(NativeBackendReflection.field(value,"type"))).toList()));
            // The filter is looked up on the contents block first, then in the acting block's
            // filtering field; when no filter stack is found nothing is added and the list is one
            // entry shorter.
            Object filter = NativeBackendReflection.optional(contents, "getFilter");
            if (filter == null) filter = NativeBackendReflection.field(entity, "filtering");
            Object stack = NativeBackendReflection.optional(filter, "getFilter");
            if (stack instanceof ItemStack item) state.add(item.isEmpty() ? "empty" : new ItemKey(item));
            return List.copyOf(state);
        }

        /**
         * Air hosts finish when their world input reports processed. A host with a
         * ProcessingInventory finishes once age is positive and remainingTime reaches zero; a
         * missing remainingTime counts as 1 and never finishes. Other buffer hosts use a numeric
         * timer field, and every remaining case returns false.
         */
        @Override public boolean completed(Recipe recipe, int age) {
            if (kind == Kind.AIR) return worldInput != null && worldInput.processed();
            Object inventory = NativeBackendReflection.field(entity, "inventory");
            if (NativeBackendReflection.contract(inventory, BUFFER)) return age > 0
                && NativeBackendReflection.number(NativeBackendReflection.field(inventory, "remainingTime"), 1L) <= 0L;
            Object timer = NativeBackendReflection.field(entity, "timer");
            return kind == Kind.BUFFER && age > 0 && timer instanceof Number number
                && number.intValue() <= 0;
        }

        // First free air position along the fan current whose segment type processes the recipe.
        private Vec3 airLocation(Object recipe) {
            // Without a direction there is no location; maxDistance defaults to 0, which makes the
            // loop below run no times.
            if (air == null || !(NativeBackendReflection.field(air,"direction") instanceof Direction direction)) return null;
            double max = NativeBackendReflection.number(NativeBackendReflection.field(air,"maxDistance"),0L);
            // Probing starts 1.25 blocks from the block centre and steps by 0.5 while below
            // maxDistance; with maxDistance 4 it tries 1.25, 1.75, 2.25, 2.75, 3.25 and 3.75.
            for (float distance = 1.25F; distance < max; distance += 0.5F) {
                Object type = NativeBackendReflection.optional(air,"getTypeAt",distance);
                // The negated noneMatch means some provider for the segment type at this distance
                // handles the recipe's type.
                if (type != null && !PROVIDERS.get(type.getClass()).stream()
                    .noneMatch(provider -> provider.type() == NativeRecipeSource.type(recipe))) {
                    Vec3 position = Vec3.atCenterOf(entity.getBlockPos()).add(new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ()).scale(distance));
                    // The first probe point that lies in a loaded chunk and sits in an air block
                    // is returned.
                    if (level.hasChunkAt(BlockPos.containing(position)) && level.getBlockState(BlockPos.containing(position)).isAir())
                        return position;
                }
            }
            return null;
        }

        /**
         * Claims the acting and contents blocks, each block inside the fan's bounds and the output
         * block when it holds a block entity; the set drops the duplicate when acting and contents
         * are the same block.
         */
        @Override public List<GlobalPos> claimedPositions() {
            Set<GlobalPos> result = new LinkedHashSet<>();
            result.add(GlobalPos.of(level.dimension(), entity.getBlockPos()));
            result.add(GlobalPos.of(level.dimension(), contents.getBlockPos()));
            if (kind == Kind.AIR && NativeBackendReflection.field(air,"bounds") instanceof AABB bounds) {
                // Bounds with a volume above 4096 are not enumerated and the output block is
                // skipped too; a 16 by 16 by 16 box is exactly 4096 and is still expanded.
                if (bounds.getXsize() * bounds.getYsize() * bounds.getZsize() > 4096.0) return List.copyOf(result);
                for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                    BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) result.add(GlobalPos.of(level.dimension(), pos.immutable()));
            }
            // Added only when the output chunk is loaded and a block entity stands there.
            BlockPos output = outputPosition();
            if (output != null && level.hasChunkAt(output) && level.getBlockEntity(output) != null)
                result.add(GlobalPos.of(level.dimension(), output));
            return List.copyOf(result);
        }

        /**
         * A drain outputs to the neighbour opposite its first item side. Basins and
         * ProcessingInventory buffers output one block down and one step along their horizontal
         * facing, read from the basin for BASIN and from the acting block otherwise; a basin at
         * (0,64,0) facing north gives (0,63,-1).
         */
        private BlockPos outputPosition() {
            if (kind == Kind.DRAIN) { Direction side = drainSide(); return side == null ? null : entity.getBlockPos().relative(side.getOpposite()); }
            if (kind == Kind.BASIN || kind == Kind.BUFFER && NativeBackendReflection.contract(NativeBackendReflection.field(entity,"inventory"), BUFFER))
                for (Property<?> property : (kind == Kind.BASIN ? contents : entity).getBlockState().getProperties())
                    if (property.getName().equals("facing") && (kind == Kind.BASIN ? contents : entity).getBlockState().getValue(property) instanceof Direction direction
                        && direction.getAxis().isHorizontal()) return (kind == Kind.BASIN ? contents : entity).getBlockPos().below().relative(direction);
            return null;
        }

        /**
         * Scans sides in Direction.values() order and returns the first that exposes an item
         * handler, or null when none does.
         */
        private Direction drainSide() {
            for (Direction direction : Direction.values())
                if (Capabilities.find(level, Capabilities.ItemHandler.BLOCK, entity.getBlockPos(), direction) != null) return direction;
            return null;
        }

        /**
         * Tank capacities used to size container cycles, only for transport and buffer hosts with
         * a tank field. Each tank from getTanks is read through getTank or its tank field; if that
         * yields no positive capacity, the primary handler is asked index by index. Zero or
         * missing capacities are dropped.
         */
        private List<Long> containerInputCapacities() {
            if (kind != Kind.TRANSPORT && kind != Kind.BUFFER) return List.of();
            Object behaviour = NativeBackendReflection.field(entity, "tank");
            if (behaviour == null) return List.of();
            List<Long> capacities = new ArrayList<>();
            for (Object tank : NativeBackendReflection.list(NativeBackendReflection
                    .optional(behaviour, "getTanks"))) {
                Object handler = NativeBackendReflection.optional(tank, "getTank");
                if (handler == null) handler = NativeBackendReflection.field(tank, "tank");
                long capacity = NativeBackendReflection.number(
                    NativeBackendReflection.optional(handler, "getCapacity"), 0L);
                if (capacity > 0L) capacities.add(capacity);
            }
            if (capacities.isEmpty()) {
                Object handler = NativeBackendReflection.optional(behaviour, "getPrimaryHandler");
                int tanks = (int) NativeBackendReflection.number(
                    NativeBackendReflection.optional(handler, "getTanks"), 0L);
                for (int index = 0; index < tanks; index++) {
                    long capacity = NativeBackendReflection.number(
                        NativeBackendReflection.optional(handler, "getTankCapacity", index), 0L);
                    if (capacity > 0L) capacities.add(capacity);
                }
            }
            return List.copyOf(capacities);
        }

        /**
         * Port layout depends on kind: an air host gets a single world input, basins expose their
         * input and output inventories and tanks separately, and the other kinds use the contents
         * block's item capability plus kind-specific tanks. Any host with an output position also
         * gets that block's handlers as outputs.
         */
        @Override public List<Port> ports(Recipe recipe) {
            // bound is null for container cycles.
            Bound bound = recipe.nativeRecipe() instanceof Bound value ? value : null;
            List<Port> result = new ArrayList<>();
            if (kind == Kind.AIR) {
                // For a recipe this host has accepted, bound is non-null here, since accepts()
                // refuses container cycles on air hosts.
                Vec3 location = airLocation(bound.entry().value());
                if (location == null) return List.of();
                // Replaces any earlier world input; it accepts only stacks matching the recipe's
                // first ingredient and is kept for completed() to poll.
                worldInput = NativeWorldOutputs.input(level, GlobalPos.of(level.dimension(), entity.getBlockPos()),
                    location, stack -> !NativeRecipeSource.ingredients(bound.entry().value()).isEmpty()
                    && NativeRecipeSource.ingredients(bound.entry().value()).getFirst().test(stack));
                result.add(worldInput);
                return List.copyOf(result);
            }
            if (kind == Kind.BASIN) {
                // Basin input inventory and tank are input-only and the output inventory and tank
                // are output-only.
                addItems(result, NativeBackendReflection.field(contents, "inputInventory"), recipe, true, false);
                addItems(result, NativeBackendReflection.field(contents, "outputInventory"), recipe, false, true);
                addFluids(result, NativeBackendReflection.field(contents, "inputTank"), true, false);
                addFluids(result, NativeBackendReflection.field(contents, "outputTank"), false, true);
            } else {
                // A null side asks for the unsided capability; drains use the side chosen by
                // drainSide() instead.
                IItemHandler handler = Capabilities.find(level, Capabilities.ItemHandler.BLOCK,
                    contents.getBlockPos(), kind == Kind.DRAIN ? drainSide() : null);
                if (handler != null) addItems(result, handler, recipe, true, true);
                // The drain's internal tank is exposed as output-only.
                if (kind == Kind.DRAIN) addFluids(result, NativeBackendReflection.field(entity,"internalTank"), false, true);
                if (kind == Kind.TRANSPORT) {
                    // When a transport recipe has several ingredients and consumes the held item,
                    // the acting block's own item handler is also exposed for input and output so
                    // the extra ingredients can be put there.
                    if (bound != null && !bound.keepHeld()
                        && NativeRecipeSource.ingredients(bound.entry().value()).size() > 1) {
                        IItemHandler held = Capabilities.find(level, Capabilities.ItemHandler.BLOCK,
                            entity.getBlockPos(), null);
                        if (held != null) addItems(result, held, recipe, true, true);
                    }
                    // The acting block's tank on a transport host is input-only.
                    addFluids(result, NativeBackendReflection.field(entity,"tank"), true, false);
                }
            }
            // The neighbouring output block takes item results through its item handler, and fluid
            // results only through a fluid handler reporting exactly one tank.
            BlockPos sink = outputPosition();
            if (sink != null && level.hasChunkAt(sink)) {
                IItemHandler destination = Capabilities.find(level, Capabilities.ItemHandler.BLOCK, sink, null);
                if (destination != null) addItems(result, destination, recipe, false, true);
                Object tank = Capabilities.find(level, Capabilities.FluidHandler.BLOCK, sink, null);
                // Only single-tank destinations receive fluid outputs.
                if (tank != null && NativeBackendReflection.number(
                    NativeBackendReflection.optional(tank, "getTanks"), 0L) == 1L)
                    addSingleFluid(result, tank, false, true);
            }
            return List.copyOf(result);
        }
    }

    /**
     * Wraps each slot of an item handler as a Port. A slot counts as an input only when input is
     * set and isItemValid accepts some item alternative of the recipe's inputs. Real inserts go
     * through the raw slot port once the checks pass; simulated inserts are computed here from the
     * slot's stack and limit.
     */
    private static void addItems(List<Port> result, Object handler, Recipe recipe, boolean input, boolean output) {
        // Handlers without getSlots add no ports.
        if (handler == null || !NativeBackendReflection.has(handler, "getSlots")) return;
        int slots = (int) NativeBackendReflection.number(NativeBackendReflection.call(handler, "getSlots"), 0L);
        for (int i = 0; i < slots; i++) {
            final int slot = i;
            boolean accepts = input && recipe.inputs().stream().flatMap(value -> value.alternatives().stream())
                .anyMatch(key -> key instanceof ItemKey item && Boolean.TRUE.equals(NativeBackendReflection
                    .optional(handler, "isItemValid", slot, item.sample())));
            Port raw = NativeMachinePorts.itemSlot(handler, slot, accepts, output);
            result.add(NativeMachinePorts.callbacks(raw.identity(), accepts, output, raw::snapshot, (key, amount, simulate) -> {
                if (!(key instanceof ItemKey item)) return 0L;
                // Insertion is refused when insertionAllowed is false or the slot rejects the
                // item; a missing insertionAllowed field does not block it.
                if (Boolean.FALSE.equals(NativeBackendReflection.field(handler, "insertionAllowed"))
                    || !Boolean.TRUE.equals(NativeBackendReflection.optional(handler, "isItemValid", slot, item.sample())))
                    return 0L;
                if (!simulate) return raw.insert(key, amount, false);
                ItemStack existing = (ItemStack) NativeBackendReflection.call(handler, "getStackInSlot", slot);
                // A slot holding a different item accepts nothing.
                if (!existing.isEmpty() && !new ItemKey(existing).equals(key)) return 0L;
                // The limit is getSlotLimit, capped at the item's max stack size unless
                // stackNonStackables is true. With limit 64, max stack 16, 10 already in the slot
                // and 20 requested, the limit becomes 16 and the result is min(20, 6) = 6.
                long limit = NativeBackendReflection.number(
                    NativeBackendReflection.call(handler, "getSlotLimit", slot), item.sample().getMaxStackSize());
                if (!Boolean.TRUE.equals(NativeBackendReflection.field(handler, "stackNonStackables")))
                    limit = Math.min(limit, item.sample().getMaxStackSize());
                return Math.max(0L, Math.min(amount, limit - existing.getCount()));
            }, raw::extract));
        }
    }

    /**
     * Uses the behaviour's getTanks list, one port per tank taken from getTank or its tank field,
     * and falls back to the primary handler only when getTanks is missing; an empty tank list adds
     * nothing.
     */
    private static void addFluids(List<Port> result, Object behaviour, boolean input, boolean output) {
        if (behaviour == null) return;
        Object tanks = NativeBackendReflection.optional(behaviour, "getTanks");
        if (tanks != null) {
            for (Object tank : NativeBackendReflection.list(tanks)) {
                Object value = NativeBackendReflection.optional(tank, "getTank");
                if (value == null) value = NativeBackendReflection.field(tank, "tank");
                if (value != null) addSingleFluid(result, value, input, output);
            }
            return;
        }
        Object primary = NativeBackendReflection.optional(behaviour, "getPrimaryHandler");
        if (primary != null) addSingleFluid(result, primary, input, output);
    }

    /**
     * Tanks exposing getFluid get the standard fluid tank port. Otherwise only handlers with
     * exactly one tank are wrapped, snapshotting tank 0 and using fill and drain for insert and
     * extract; keys that are not fluids move nothing.
     */
    private static void addSingleFluid(List<Port> result, Object tank, boolean input, boolean output) {
        if (NativeBackendReflection.has(tank, "getFluid")) { result.add(NativeMachinePorts.fluidTank(tank, input, output)); return; }
        if (NativeBackendReflection.number(NativeBackendReflection.optional(tank, "getTanks"), 0L) != 1L) return;
        Class<?> actions = NativeBackendReflection.optionalClass("com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler$FluidAction");
        result.add(NativeMachinePorts.callbacks(tank, input, output, () -> {
            Object fluid = NativeBackendReflection.call(tank, "getFluidInTank", 0);
            long amount = MekanismResourceSupport.amount(fluid);
            return amount <= 0L ? Map.of() : Map.of(MekanismResourceSupport.key(fluid), amount);
        }, (key, amount, simulate) -> key instanceof FluidKey ? NativeBackendReflection.number(NativeBackendReflection.call(tank, "fill",
            MekanismResourceSupport.sample(key, Math.min(amount, Integer.MAX_VALUE)), action(actions, simulate)), 0L) : 0L,
            (key, amount, simulate) -> key instanceof FluidKey ? MekanismResourceSupport.amount(NativeBackendReflection.call(tank, "drain",
            MekanismResourceSupport.sample(key, Math.min(amount, Integer.MAX_VALUE)), action(actions, simulate))) : 0L));
    }

    /**
     * Looks up the SIMULATE or EXECUTE constant by name in the fluid action enum loaded in
     * addSingleFluid.
     */
    @SuppressWarnings({"unchecked","rawtypes"}) private static Object action(Class<?> type, boolean simulate) {
        return Enum.valueOf((Class<? extends Enum>) type, simulate ? "SIMULATE" : "EXECUTE");
    }

    /**
     * True when the referenced field's class loads and declares a field of that name whose generic
     * signature mentions RecipeType, which catches fields whose descriptor does not name it.
     */
    private static boolean recipeField(NativeBytecode.Reference reference) {
        Class<?> owner = NativeBackendReflection.optionalClass(reference.owner());
        return owner != null && NativeBytecode.inspect(owner).fields().stream()
            .anyMatch(value -> value.name().equals(reference.name()) && value.signature() != null
                && value.signature().contains("RecipeType"));
    }

    // Recipe types a block entity class reads, found by walking its bytecode from known processing entry points.
    private static final ClassValue<List<Provider>> PROVIDERS = new ClassValue<>() {
        // Breadth-first walk starting from each method with one of the listed entry names in the
        // class and its supertypes. Static reads whose descriptor or field signature mentions
        // RecipeType are evaluated, unwrapping IRecipeTypeInfo through getType and Supplier
        // through get; each distinct RecipeType is kept with the raw value it came from, and the
        // first occurrence wins.
        @Override protected List<Provider> computeValue(Class<?> type) {
            Map<Object, Provider> result = new LinkedHashMap<>();
            Deque<Work> work = new ArrayDeque<>(); Set<String> seen = new HashSet<>();
            for (NativeBytecode.Shape shape : NativeBytecode.hierarchy(type))
                for (NativeBytecode.Method value : shape.methods()) if (Set.of("tick","serverTick","getRecipe",
                    "findRecipe","getMatchingRecipes","matchStaticFilters","addBehaviours","whenItemHeld",
                    "tryProcessOnBelt","tryProcessInWorld","process","applyRecipe","applyBasinRecipe",
                    "canProcess").contains(value.name()))
                    work.add(new Work(NativeBackendReflection.optionalClass(shape.name()), value.name(), value.descriptor(), 0));
            // At most 2048 work items are dequeued and items more than 8 hops from an entry point
            // are skipped, so very large call graphs stop early with the types found so far.
            int budget = 2048;
            while (!work.isEmpty() && budget-- > 0) {
                Work next = work.removeFirst();
                // seen is keyed by owner, method name and descriptor, so each method is scanned
                // once; items whose owner class could not be loaded are dropped.
                if (next.owner() == null || next.depth() > 8 || !seen.add(next.owner().getName() + next.method() + next.descriptor())) continue;
                for (NativeBytecode.Method value : NativeBytecode.inspect(next.owner()).methods())
                    if (value.name().equals(next.method()) && value.descriptor().equals(next.descriptor()))
                        for (NativeBytecode.Reference reference : value.references()) {
                            // Failures while reading a static value are swallowed so one bad
                            // reference does not end discovery.
                            if (reference.staticRead() && (reference.descriptor().contains("RecipeType") || recipeField(reference))) try {
                                Object raw = reference.readStatic(type.getClassLoader());
                                Object recipeType = raw;
                                if (NativeBackendReflection.contract(raw, "com.simibubi.create.foundation.recipe.IRecipeTypeInfo"))
                                    recipeType = NativeBackendReflection.call(raw, "getType");
                                else if (raw instanceof Supplier<?> supplier) recipeType = supplier.get();
                                if (recipeType instanceof RecipeType) result.putIfAbsent(recipeType, new Provider(recipeType, raw));
                            } catch (RuntimeException | LinkageError ignored) { }
                            // Only non-static references whose opcode is not 180 and whose owner
                            // lies outside java., net.minecraft. and net.neoforged. are followed,
                            // one hop deeper each time.
                            if (!reference.staticRead() && reference.opcode() != 180 && !reference.owner().startsWith("java.")
                                && !reference.owner().startsWith("net.minecraft.") && !reference.owner().startsWith("net.neoforged."))
                                work.addLast(new Work(NativeBackendReflection.optionalClass(reference.owner()), reference.name(), reference.descriptor(), next.depth() + 1));
                        }
            }
            // ClassValue caches the result per class, so the walk runs once for each block entity
            // class.
            return List.copyOf(result.values());
        }
    };

    private record Work(Class<?> owner, String method, String descriptor, int depth) {}
    /**
     * type is the RecipeType; info is the static value read, which may be the type itself, a
     * type-info object or a supplier.
     */
    private record Provider(Object type, Object info) {}
    /**
     * Distinct recipe types discovered for the given class.
     */
    static List<Object> nativeRecipeTypes(Class<?> owner) { return PROVIDERS.get(owner).stream().map(Provider::type).distinct().toList(); }

    /**
     * Reads the static TYPE field of the named behaviour class and asks the owner for that
     * behaviour via getBehaviour; it returns null when the class, the field or the behaviour is
     * missing.
     */
    private static Object behaviour(Object owner, String contract) {
        Class<?> type = NativeBackendReflection.optionalClass(contract);
        if (type == null) return null;
        Object key = NativeBackendReflection.field(type, "TYPE");
        return key == null ? null : NativeBackendReflection.optional(owner, "getBehaviour", key);
    }

    @Override
    public Object identityAt(ServerLevel level, BlockPos position) {
        Host host = at(level, position);
        return host == null ? null : host.identity();
    }

    @Override
    public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        // The dimension's level is fetched through the server; a missing level makes at() return
        // null.
        return at(access.level().getServer().getLevel(position.dimension()), position.pos());
    }

    private static Host at(ServerLevel level, BlockPos position) {
        // Returns null when Create compatibility is disabled, the level is missing, the chunk is
        // unloaded or the block is not a SmartBlockEntity.
        if (!CompatConfig.create.get() || level == null || !level.hasChunkAt(position)) return null;
        BlockEntity entity = level.getBlockEntity(position);
        if (!NativeBackendReflection.contract(entity, SMART)) return null;
        // A block holding transported items is redirected to the block two above, which must
        // process belt items or be a press; without one it is not a machine.
        if (behaviour(entity, "com.simibubi.create.content.kinetics.belt.behaviour.TransportedItemStackHandlerBehaviour") != null) {
            BlockPos actorPos = entity.getBlockPos().above(2);
            if (!level.hasChunkAt(actorPos)) return null;
            BlockEntity actor = level.getBlockEntity(actorPos);
            if (behaviour(actor, BELT) == null && !NativeBackendReflection.contract(actor, PRESS)) return null;
            entity = actor;
        }
        // A basin is redirected to its operator; a basin without an operator block entity is not a
        // machine.
        if (NativeBackendReflection.contract(entity, BASIN)) {
            Object operator = NativeBackendReflection.optional(entity, "getOperator");
            if (!(operator instanceof Optional<?> container) || !(container.orElse(null) instanceof BlockEntity found)) return null;
            entity = found;
        }
        // Classification follows this order and the first match wins: fan, drain, basin operator,
        // processing buffer, then belt processor or press.
        if (NativeBackendReflection.contract(entity, AIR))
            return new Host(level, entity, entity, Kind.AIR);
        // Drains need a held stack, direct belt input, an internal tank and at least one
        // discovered recipe type.
        if (NativeBackendReflection.has(entity, "getHeldItemStack") && behaviour(entity, "com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour") != null
            && NativeBackendReflection.field(entity, "internalTank") != null && !PROVIDERS.get(entity.getClass()).isEmpty())
            return new Host(level, entity, entity, Kind.DRAIN);
        // A block that reports a basin becomes a BASIN host whose contents is that basin.
        Object basin = NativeBackendReflection.optional(entity, "getBasin");
        if (basin instanceof Optional<?> optional && optional.orElse(null) instanceof BlockEntity basinEntity)
            return new Host(level, entity, basinEntity, Kind.BASIN);
        Object inventory = NativeBackendReflection.field(entity, "inventory");
        // Buffers are recognised by a ProcessingInventory, or by an inputInv field on a class with
        // discovered recipe types.
        if (NativeBackendReflection.contract(inventory, BUFFER)
            || !PROVIDERS.get(entity.getClass()).isEmpty() && NativeBackendReflection.field(entity, "inputInv") != null)
            return new Host(level, entity, entity, Kind.BUFFER);
        // A belt processor or press reached directly looks two blocks down for the block holding
        // transported items.
        if (behaviour(entity, BELT) != null || NativeBackendReflection.contract(entity, PRESS)) {
            BlockPos below = entity.getBlockPos().below(2);
            if (!level.hasChunkAt(below)) return null;
            BlockEntity contents = level.getBlockEntity(below);
            if (contents != null && behaviour(contents, "com.simibubi.create.content.kinetics.belt.behaviour.TransportedItemStackHandlerBehaviour") != null)
                return new Host(level, entity, contents, Kind.TRANSPORT);
        }
        return null;
    }

    /**
     * Without requested outputs, container discovery starts from recipe keys and exposed products
     * alone.
     */
    @Override public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> machines) { return recipes(access, machines, List.of()); }
    /**
     * Each source becomes one Recipe or one unsupported-contract row; entries that are neither
     * ProcessingRecipes nor accepted by any host are skipped with no row.
     */
    @Override public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> machines,
            List<ResourceKey> requestedOutputs) {
        List<Recipe> result = new ArrayList<>();
        List<Classification> diagnostics = new ArrayList<>();
        List<Host> hosts = machines.stream().filter(Host.class::isInstance).map(Host.class::cast).toList();
        Map<ResourceKey, Long> snapshot = access.resourceSnapshot();
        // Built once from the snapshot to resolve item ingredients into stocked keys.
        NativeBackendReflection.ItemStock indexedItems = NativeBackendReflection.itemStock(snapshot);
        List<Source> sources = new ArrayList<>();
        for (NativeRecipeSource.Entry entry : NativeRecipeSource.entries(access.level())) sources.add(new Source(entry, null));
        CreateSequencedRecipes.Expansion assembly = CreateSequencedRecipes.discover(access);
        // Assembly steps are appended after plain entries and keep their step, so their first
        // input and outputs come from the step.
        assembly.steps().forEach(step -> sources.add(new Source(step.entry(), step)));
        assembly.diagnostics().forEach((id, reason) -> diagnostics.add(new Classification(id, "create:sequenced_assembly", "unsupported-contract", reason)));
        for (Source sourceEntry : sources) {
            NativeRecipeSource.Entry entry = sourceEntry.entry();
            CreateSequencedRecipes.Step step = sourceEntry.step();
            Object recipe = entry.value();
            boolean processing = NativeBackendReflection.contract(recipe, PROCESSING);
            List<Host> matchingHosts = hosts.stream().filter(host -> host.acceptsEntry(entry)).toList();
            if (!processing && matchingHosts.isEmpty()) continue;
            try {
                boolean keepHeld = Boolean.TRUE.equals(NativeBackendReflection.optional(recipe, "shouldKeepHeldItem"));
                List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
                // With a step, the first item ingredient is replaced by the step's primary input;
                // the others become 1-count ingredients resolved against indexed stock.
                List<net.minecraft.world.item.crafting.Ingredient> items = NativeRecipeSource.ingredients(recipe);
                // A kept held item is not consumed, so only the primary ingredient is an input then.
                for (int i = 0; i < items.size(); i++)
                    if (!keepHeld || i <= 0) inputs.add(i == 0 && step != null ? step.primary()
                        : NativeBackendReflection.ingredient(items.get(i), 1L, indexedItems));
                // Each fluid ingredient becomes one input whose alternatives are its listed fluids
                // with positive amounts plus every stocked fluid its test accepts. The amount is
                // the declared one or, when that is zero or missing, the first listed fluid's
                // amount.
                for (Object ingredient : NativeBackendReflection.list(NativeBackendReflection.optional(recipe, "getFluidIngredients"))) {
                    Set<ResourceKey> keys = new LinkedHashSet<>(); long amount = NativeBackendReflection.number(
                        NativeBackendReflection.optional(ingredient, "amount"), 0L);
                    for (Object sample : NativeBackendReflection.list(NativeBackendReflection.optional(ingredient, "getFluids"))) {
                        if (MekanismResourceSupport.amount(sample) > 0L) { keys.add(MekanismResourceSupport.key(sample)); if (amount <= 0L) amount = MekanismResourceSupport.amount(sample); }
                    }
                    // Stocked fluids are tested with a sample of at least 1 unit, so a zero amount
                    // still probes.
                    for (ResourceKey key : snapshot.keySet()) if (key instanceof FluidKey && Boolean.TRUE.equals(NativeBackendReflection.optional(ingredient, "test",
                        MekanismResourceSupport.sample(key, Math.max(1L, amount))))) keys.add(key);
                    // The exception is caught below and recorded as an unsupported-contract row
                    // instead of a recipe.
                    if (keys.isEmpty() || amount <= 0L) throw new IllegalArgumentException("Native fluid ingredient has no finite registered alternatives");
                    inputs.add(new CraftRecipe.Ingredient<>(List.copyOf(keys), amount));
                }
                // outputs holds guaranteed results; possible also includes results that appear
                // only by chance.
                Map<ResourceKey, Long> outputs = new LinkedHashMap<>(), possible = new LinkedHashMap<>();
                if (processing) {
                    if (step != null) {
                        outputs.putAll(step.guaranteed());
                        possible.putAll(step.possible());
                    } else {
                        // Rollable results with chance 1 or more are guaranteed, those with a
                        // chance above 0 and below 1 only possible. One item at chance 1 plus the
                        // same item at chance 0.25 give outputs {item: 1} and possible {item: 2};
                        // a count overflow from addExact ends up as a diagnostic.
                        for (Object rollable : NativeBackendReflection.list(NativeBackendReflection.call(recipe, "getRollableResults"))) {
                            ItemStack stack = NativeBackendReflection.item(NativeBackendReflection.call(rollable, "getStack"));
                            double chance = ((Number) NativeBackendReflection.call(rollable, "getChance")).doubleValue();
                            if (!stack.isEmpty() && !(chance <= 0D)) {
                                possible.merge(new ItemKey(stack), (long) stack.getCount(), Math::addExact);
                                if (chance >= 1D) outputs.merge(new ItemKey(stack), (long) stack.getCount(), Math::addExact);
                            }
                        }
                    }
                    // Fluid results are always counted as guaranteed.
                    for (Object fluid : NativeBackendReflection.list(NativeBackendReflection.call(recipe, "getFluidResults"))) {
                        if (MekanismResourceSupport.amount(fluid) <= 0L) continue;
                        ResourceKey key = MekanismResourceSupport.key(fluid);
                        long amount = MekanismResourceSupport.amount(fluid);
                        possible.merge(key, amount, Math::addExact); outputs.merge(key, amount, Math::addExact);
                    }
                } else {
                    // Other recipes contribute their single result item as both guaranteed and
                    // possible.
                    ItemStack output = NativeRecipeSource.output(recipe, access.level().registryAccess());
                    if (!output.isEmpty()) { outputs.put(new ItemKey(output), (long) output.getCount()); possible.putAll(outputs); }
                }
                if (inputs.isEmpty() || possible.isEmpty()) throw new IllegalArgumentException("Native manual/world recipe exposes no consumed inventory cycle");
                // Duration comes from getProcessingDuration, falling back to the cooking time, and
                // is at least 1.
                int duration = (int) Math.max(1L, NativeBackendReflection.number(NativeBackendReflection.optional(recipe, "getProcessingDuration"), NativeRecipeSource.cookingTime(recipe)));
                Object heat = NativeBackendReflection.optional(recipe, "getRequiredHeat");
                String type = entry.type().toString();
                // Plain entries get create/native/ ids, while steps get create/assembly/ ids built
                // from the step index and assembly id, so each step of one assembly stays
                // distinct.
                String id = step == null ? "create/native/" + entry.id() : "create/assembly/" + step.index() + "/" + step.assemblyId();
                // The second time value is max(7200, duration × 32): duration 100 gives 7200 and
                // duration 300 gives 9600. The final flag is true when some possible output is not
                // guaranteed.
                result.add(new Recipe(id, type, inputs, outputs, possible, duration,
                    Math.max(7200, duration * 32), new Bound(entry, keepHeld, heat, step), !outputs.equals(possible)));
                // Status separates assembly steps, recipes with a matching host, and recipes that
                // no current host accepts.
                diagnostics.add(new Classification(entry.id().toString(), type, step != null ? "native-sequenced-step" : matchingHosts.isEmpty() ? "declared-native-recipe" : "physical-native-host",
                    matchingHosts.isEmpty() ? "Requires the matching configured native processor/transport/world context" : "Shared native recipe and physical port contracts"));
            } catch (RuntimeException | LinkageError error) {
                // Reflection or linkage failures for one entry are recorded with their message and
                // do not stop the other entries.
                diagnostics.add(new Classification(entry.id().toString(), entry.type().toString(), "unsupported-contract", String.valueOf(error.getMessage())));
            }
        }
        // Container cycles are looked for only when a drain or transport host is present; buffer
        // hosts alone do not trigger discovery.
        if (hosts.stream().anyMatch(host -> host.kind == Kind.DRAIN || host.kind == Kind.TRANSPORT)) {
            // Known keys gather the requested outputs, every possible output and input alternative
            // of the recipes built above, and each non-empty exposed product.
            Set<ResourceKey> known = new LinkedHashSet<>(requestedOutputs);
            for (Recipe value : result) {
                known.addAll(value.possible().keySet());
                value.inputs().forEach(input -> known.addAll(input.alternatives()));
            }
            for (ItemStack value : access.exposedProducts()) if (!value.isEmpty()) known.add(new ItemKey(value));
            // Capacities are merged across hosts with duplicates removed.
            List<Long> capacities = hosts.stream().flatMap(host -> host.containerInputCapacities().stream())
                .distinct().toList();
            CreateContainerRecipes.Catalog containerCatalog = containers.discover(access.level(), snapshot,
                known, capacities);
            for (CreateContainerRecipes.Cycle cycle : containerCatalog.cycles()) result.add(cycle.recipe());
            containerCatalog.diagnostics().forEach(value -> diagnostics.add(new Classification(value.subject(),
                "create:container", value.status(), value.reason())));
        }
        // The audit covers this call's native, assembly and container rows.
        audit = List.copyOf(diagnostics);
        return List.copyOf(result);
    }
}
