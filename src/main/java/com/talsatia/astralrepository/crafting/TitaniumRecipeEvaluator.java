/*
 * Runs a small interpreter over a Titanium machine tile's compiled guard, tick and completion
 * methods, using private copies of the tile's item slots and fluid tanks, so that one recipe cycle
 * can be measured without changing live game state. The constructor mirrors each inventory and
 * tank as empty copies and fills them from the requested starting quantities. The entry points
 * evaluate, evaluateBatch, stored and fuel then call execute, which steps through instructions and
 * passes every method call to invoke. invoke either emulates the call on the copies, forwards a
 * known read-only library call, interprets another Industrial method body, or throws
 * UnsupportedOperationException. Results pair before and after snapshots of the copies with the
 * random tag choices met and the recipe objects consulted, and one instruction budget bounds each
 * evaluator instance.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.items.IItemHandler;
import com.talsatia.astralrepository.port.FuelCompat;
import com.talsatia.astralrepository.port.RecipeCompat;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

/** Interprets Titanium tile bytecode against shadow item and fluid buffers. */
final class TitaniumRecipeEvaluator {
    /**
     * Titanium class names passed as the declaring owner when members of the tile and its tanks
     * are read reflectively through call.
     */
    private static final String ACTIVE = "com.hrznstudio.titanium.block.tile.ActiveTile";
    private static final String TANK = "com.hrznstudio.titanium.component.fluid.FluidTankComponent";
    private static final String INVENTORY = "com.hrznstudio.titanium.component.inventory.InventoryComponent";

    /**
     * owner is the live inventory or tank component, compared through the record's equality and
     * used to find the matching copy; slot indexes item slots, and every fluid address built here
     * uses slot 0.
     */
    record Address(Object owner, int slot, boolean fluid) { }
    /**
     * A resource identity plus an amount; item counts and fluid amounts are both carried as long
     * but turned back into int with Math.toIntExact wherever they are applied to a stack.
     */
    record Quantity(ResourceKey key, long count) { }
    /**
     * ticks and powerPerTick come from the key and value of the pair that the native fuel method
     * returns; resources holds the buffer change that the fuel consumption caused.
     */
    record Fuel(Result resources, int ticks, int powerPerTick) { }
    /** Aggregate operation over one processor bound to one current owned input set. */
    record Batch(Result resources, int cycles, List<Object> pooledAfter) { }
    /**
     * before and after are full snapshots of the non-empty copied buffers, choices maps each
     * random choice id to its alternatives, and nativeSources lists the recipe objects whose
     * result or consume methods were called.
     */
    record Result(
            Map<Address, Quantity> before,
            Map<Address, Quantity> after,
            Map<String, List<Object>> choices,
            List<Object> nativeSources) {
        /**
         * Copying makes the record immutable, so later changes to the evaluator's maps cannot leak
         * into an earlier Result; Map.copyOf and List.copyOf reject null keys, values and
         * elements, and the copied maps have no defined iteration order.
         */
        Result {
            before = Map.copyOf(before);
            after = Map.copyOf(after);
            choices = Map.copyOf(choices);
            nativeSources = List.copyOf(nativeSources);
        }

        /**
         * Amounts present before and reduced or gone after; a slot whose item changed counts its
         * whole earlier amount as consumed.
         */
        Map<Address, Quantity> consumed() { return difference(before, after); }

        /**
         * The mirror of consumed: amounts that appeared or grew in a buffer.
         */
        Map<Address, Quantity> produced() { return difference(after, before); }

        /**
         * Only positive deltas are kept. Example: before slot A holds 5 iron and after it holds 2
         * iron, so consumed gives A → 3 iron and produced gives nothing; if after holds 3 gold
         * instead, consumed gives A → 5 iron and produced gives A → 3 gold.
         */
        private static Map<Address, Quantity> difference(Map<Address, Quantity> first, Map<Address, Quantity> second) {
            Map<Address, Quantity> result = new LinkedHashMap<>();
            first.forEach((address, quantity) -> {
                Quantity other = second.get(address);
                // The earlier amount is subtracted only when the same key is still at that
                // address; otherwise the other side counts as 0, so a change of item at one
                // address reads as full removal plus full addition.
                long delta = quantity.count() - (other != null && other.key().equals(quantity.key()) ? other.count() : 0);
                if (delta > 0) result.put(address, new Quantity(quantity.key(), delta));
            });
            return Map.copyOf(result);
        }
    }

    /**
     * Placeholder that execute pushes for a new-object instruction; invoke fills value when it
     * handles the matching <init> call, and unwrap then swaps the placeholder for that value
     * wherever it is used.
     */
    private static final class Allocation {
        final String type;
        /**
         * Stays null until a supported constructor runs; unsupported types throw before anything
         * is assigned.
         */
        Object value;
        Allocation(String type) { this.type = type; }
    }

    /** Fixed-length evaluator-owned array; it is never resolved as live Minecraft state. */
    private static final class ShadowArray {
        /**
         * The only arrays the interpreted code may write elements into; writes into real arrays
         * are refused in execute.
         */
        final Object[] values;
        ShadowArray(int length) {
            // Caps each interpreted array at 1024 elements; a negative length is refused here,
            // before Java's own array allocation would throw.
            if (length < 0 || length > 1024) throw unsupported("shadow array capacity exceeds1024");
            values = new Object[length];
        }
    }

    /**
     * Result of an invokedynamic instruction: implementation is the lambda body and captured holds
     * the values popped off the operand stack, in declaration order; closure() places them ahead
     * of the call's own arguments.
     */
    private record Closure(NativeBytecode.Reference implementation, List<Object> captured) { }

    /** Detached stream container; source collections are copied and cannot alias live state. */
    private record ShadowStream(List<Object> values) { }
    /**
     * A null key marks a Collectors.toList collector; otherwise key and value are the two mapper
     * lambdas of Collectors.toMap, run for each element of a ShadowStream.
     */
    private record ShadowCollector(Closure key, Closure value) { }
    /**
     * Pushed when bytecode reads a Level-typed field of the tile; invoke treats it as the world
     * receiver for recipe, registry and enchanting calls, and the only field it lets bytecode read
     * from it is the world random.
     */
    private enum WorldToken { INSTANCE }
    /**
     * Returned for getRecipeManager on the world marker, so getAllRecipesFor can be answered from
     * NativeRecipeSource for the attached level.
     */
    private enum RecipeManagerToken { INSTANCE }
    /**
     * Value of the world random field; random element calls on registries, holder sets and tags
     * are emulated only when this marker is passed as the random source.
     */
    private enum RandomToken { INSTANCE }
    /**
     * Key for a field write made by the interpreted code: the receiver object, plus the declaring
     * class and field name as they appear in the bytecode.
     */
    private record FieldKey(Object instance, String owner, String name) { }

    private final Object tile;
    private final Class<?> entryType;
    private final ClassLoader loader;
    /**
     * Identity map from each live inventory component to its copied slots; every entry holds one
     * non-null stack per slot, starting as an owned empty stack.
     */
    private final Map<Object, ItemStack[]> items = new IdentityHashMap<>();
    /**
     * One copied FluidStack per live tank, replaced rather than resized when a fill runs.
     */
    private final Map<Object, FluidStack> fluids = new IdentityHashMap<>();
    /** Shadow values assigned to evaluator-owned fields; Industrial fields are never mutated. */
    private final Map<FieldKey, Object> shadowFields = new HashMap<>();
    /**
     * Identity set of every stack, map, counter and copy the evaluator has created; own() allows
     * mutation only of members, and anything returned from live state stays outside it.
     */
    private final Set<Object> owned = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Components that received insertItem, a non-empty setStackInSlot, a fill or a helper insert
     * during interpretation; outputComponents returns this set.
     */
    private final Set<Object> outputComponents = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Native result suppliers observed during this proof. */
    private final Set<Object> nativeSources = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Choice id, formed as domain#occurrence, mapped to the alternative index to take; ids that
     * are missing here take index 0.
     */
    private final Map<String, Integer> forcedChoices;
    /**
     * Every choice point met, in the order it was met, with all of its alternatives, so a caller
     * can replay the run with other indices through forcedChoices.
     */
    private final Map<String, List<Object>> choices = new LinkedHashMap<>();
    /**
     * Counts how often each domain has been sampled, so two samples of the same tag in one run get
     * distinct ids.
     */
    private final Map<String, Integer> choiceOccurrences = new HashMap<>();
    /** Tag names of resolved tag contents, used to key their random choices. */
    private final Map<Object, String> tagDomains = new IdentityHashMap<>();
    /** Shadowed progress components referenced by the ordinary compiled tick path. */
    private final Map<Object, Integer> pooledProgress = new IdentityHashMap<>();
    /**
     * Maps a functional-interface object read from a field to the lambda body that creates it in a
     * static initializer, so later apply, test, get or accept calls on it are interpreted instead
     * of run live.
     */
    private final Map<Object, NativeBytecode.Reference> nativeFunctions = new IdentityHashMap<>();
    /** Instruction slices that temporarily replace whole method bodies during guard derivation. */
    private final Map<String, List<NativeBytecode.Instruction>> slicedBodies = new HashMap<>();
    /** Eligible pool inputs discovered before any unsupported subprocess branch returns. */
    private final Set<Object> subprocessInputs = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set only by subprocessInputs; makes invoke intercept the tile's four-argument self-calls
     * described there instead of running them.
     */
    private boolean subprocessProbe;
    /**
     * Needed for recipe lookups; null when the tile has no server level and inLevel was not
     * called, in which case those lookups throw.
     */
    private ServerLevel level;
    private net.minecraft.core.RegistryAccess registries;
    private NativeEnchantmentPreview enchanting;
    /**
     * Set only by outputComponents, where every buffer starts empty; getOutputDust then answers
     * empty for a zero-amount input instead of resolving a tag.
     */
    private boolean roleProbe;
    /**
     * Decremented once per interpreted instruction across every nested execute call and every tick
     * of this evaluator, so all entry points on one instance share the 20,000-step limit.
     */
    private int budget = 20_000;

    /**
     * Same as the three-argument form with no forced choices, so every random choice takes its
     * first alternative.
     */
    TitaniumRecipeEvaluator(Object tile, Map<Address, Quantity> initial) {
        this(tile, initial, Map.of());
    }

    /**
     * The tile's class loader resolves every class named in bytecode, and its class is the entry
     * type that method() may always search.
     */
    TitaniumRecipeEvaluator(Object tile, Map<Address, Quantity> initial, Map<String, Integer> forcedChoices) {
        this.tile = tile;
        this.entryType = tile.getClass();
        this.loader = tile.getClass().getClassLoader();
        this.forcedChoices = Map.copyOf(forcedChoices);
        // A block entity already placed on a server level attaches that level, which recipe
        // lookups and burn times need.
        if (tile instanceof net.minecraft.world.level.block.entity.BlockEntity block
                && block.getLevel() instanceof ServerLevel serverLevel) {
            inLevel(serverLevel);
        }
        // The augment inventory is looked up only when MachineTile appears in the tile's class
        // chain, since the reflective call is made with that class as owner.
        boolean augmented = false;
        for (Class<?> type = tile.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("com.hrznstudio.titanium.block.tile.MachineTile")) augmented = true;
        }
        Object augment = augmented ? call(tile, "com.hrznstudio.titanium.block.tile.MachineTile", "getAugmentInventory") : null;
        Object inventories = call(tile, ACTIVE, "getMultiInventoryComponent");
        for (Object inventory : inventories == null ? List.<Object>of()
                : (Collection<?>) call(inventories, "com.hrznstudio.titanium.component.inventory.MultiInventoryComponent", "getInventoryHandlers")) {
            // The augment inventory and any component that is not an IItemHandler are left
            // unmirrored, so calls reaching them fall outside the inventory emulation.
            if (inventory == augment || !(inventory instanceof IItemHandler handler)) continue;
            ItemStack[] stacks = new ItemStack[handler.getSlots()];
            // Slots start as owned empty stacks rather than null, so shadow reads and isEmpty
            // checks never see null.
            for (int index = 0; index < stacks.length; index++) stacks[index] = emptyItem();
            items.put(inventory, stacks);
        }
        Object tanks = call(tile, ACTIVE, "getMultiTankComponent");
        for (Object tank : tanks == null ? List.<Object>of()
                : (Collection<?>) call(tanks, "com.hrznstudio.titanium.component.fluid.MultiTankComponent", "getTanks")) {
            // Tanks start empty regardless of their live contents; only the initial map supplies
            // fluid.
            fluids.put(tank, FluidStack.EMPTY);
        }
        // Each starting quantity must target a buffer found above and have a key of matching kind;
        // item slots must lie within the inventory's slot count, and counts above the int range
        // make Math.toIntExact throw ArithmeticException.
        initial.forEach((address, quantity) -> {
            if (address.fluid()) {
                if (!fluids.containsKey(address.owner()) || !(quantity.key() instanceof FluidKey key))
                    throw unsupported("foreign fluid buffer");
                // The seeded fluid is a fresh sized copy of the key's sample and is registered as
                // owned, so interpreted drains may shrink it.
                FluidStack stack = key.sample().copyWithAmount(Math.toIntExact(quantity.count()));
                owned.add(stack); fluids.put(address.owner(), stack);
            } else {
                if (!items.containsKey(address.owner()) || !(quantity.key() instanceof ItemKey key))
                    throw unsupported("foreign item buffer");
                ItemStack stack = key.sample().copyWithCount(Math.toIntExact(quantity.count()));
                // Registering the copy as owned lets interpreted code shrink or grow this stack
                // while it reads as input.
                owned.add(stack); items.get(address.owner())[address.slot()] = stack;
            }
        });
    }

    /** Attach generated-world context to the same shadow transaction; live worlds remain opaque. */
    TitaniumRecipeEvaluator inLevel(ServerLevel level) {
        // registryAccess is taken from the level here, so result-item previews work without a
        // separate registries argument; returns this for chaining.
        this.level = level;
        this.registries = level.registryAccess();
        return this;
    }

    /** Permit one exact generated enchanting side effect; live/random ordinary use has no context. */
    TitaniumRecipeEvaluator enchanting(NativeEnchantmentPreview context) {
        // With a context set, every remaining world call and each enchantItem call goes to it;
        // without one, enchantItem throws.
        this.enchanting = context;
        return this;
    }

    /** Starts every progress bar component of the tile at zero shadow progress. */
    TitaniumRecipeEvaluator fullyFundedPools() {
        // Walks from the tile class up to IndustrialProcessingTile, stopping before that class, or
        // to the top of the chain when it is absent. Each non-static ProgressBarComponent field
        // found on the tile gets shadow progress 0; because invoke's getProgress seeds from live
        // progress only for components missing here, pre-seeding hides any live progress.
        for (Class<?> type = tile.getClass(); type != null
                && !type.getName().equals("com.buuz135.industrial.block.tile.IndustrialProcessingTile");
                type = type.getSuperclass()) {
            NativeBytecode.Shape shape = NativeBytecode.inspect(type);
            for (NativeBytecode.Field field : shape.fields()) {
                if ((field.access() & Modifier.STATIC) != 0
                        || !field.descriptor().endsWith("/ProgressBarComponent;")) {
                    continue;
                }
                // A reference built with opcode 180, which execute handles as an instance field
                // read, reads the component straight from the live tile.
                Object component = new NativeBytecode.Reference(
                        180, shape.name(), field.name(), field.descriptor()).readInstance(tile);
                // A null field adds nothing, so that component's progress is read from live state
                // the first time getProgress is called on it.
                if (component != null) pooledProgress.put(component, 0);
            }
        }
        return this;
    }

    /**
     * Builds an evaluator with no buffers, level, registries or forced choices; target may be any
     * receiver, and entryType alone decides which class the method lookup may always search.
     */
    private TitaniumRecipeEvaluator(Class<?> entryType, Object target) {
        tile = target;
        this.entryType = entryType;
        loader = entryType.getClassLoader();
        forcedChoices = Map.of();
    }

    /** Run stateless helpers where invocation cannot orient allocations back to a tile. */
    static Object evaluatePure(Class<?> entryType, String name, String descriptor, Object target, List<Object> arguments) {
        // A fresh instance has a full instruction budget; because items and fluids stay empty, no
        // inventory or tank emulation applies, and such calls reach later branches of invoke.
        return new TitaniumRecipeEvaluator(entryType, target).execute(
                entryType.getName(), name, descriptor, target, arguments, 0);
    }

    /** Fill only the finite fields that the accepted completion can receive output into. */
    static Set<Object> outputComponents(Object tile, ServerLevel level) {
        // Without an enchanting context, a completion that calls enchantItem throws instead of
        // reporting components.
        return outputComponents(tile, level, null);
    }

    static Set<Object> outputComponents(
            Object tile, ServerLevel level, NativeEnchantmentPreview context) {
        // Starting from empty buffers, the completion body runs once, and any insert or fill it
        // attempts marks that component as an output.
        TitaniumRecipeEvaluator evaluator = new TitaniumRecipeEvaluator(tile, Map.of()).inLevel(level)
                .enchanting(context);
        // Must be set before complete runs, since getOutputDust checks it on its first call.
        evaluator.roleProbe = true;
        evaluator.complete();
        return Collections.unmodifiableSet(evaluator.outputComponents);
    }

    /** Live Titanium components whose recipe, validation, or derivation can affect the probe. */
    static Set<Object> referencedComponents(Object tile) {
        // Collects the live inventories and tanks that the guard and completion methods, or any
        // Industrial method they call, read from tile fields; the evaluator is built only so its
        // items and fluids maps identify which field values count as components.
        TitaniumRecipeEvaluator evaluator = new TitaniumRecipeEvaluator(tile, Map.of());
        Set<Object> result = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<String> owners = new HashSet<>();
        // Only fields declared somewhere in the tile's own class chain are followed or read.
        for (Class<?> type = tile.getClass(); type != null; type = type.getSuperclass()) owners.add(type.getName());
        ArrayDeque<NativeBytecode.Method> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        // The search starts at the tick guard and the completion factory; a tile without either
        // body throws here.
        pending.add(evaluator.method(tile.getClass(), "canIncrease", "()Z"));
        pending.add(evaluator.method(tile.getClass(), "onFinish", "()Ljava/lang/Runnable;"));
        while (!pending.isEmpty()) {
            NativeBytecode.Method method = pending.removeFirst();
            // Visits are keyed by name plus descriptor and not by class, so same-signature methods
            // in different classes are expanded only once.
            if (!visited.add(method.name() + method.descriptor())) continue;
            // Stops the walk once more than 128 distinct signatures have been visited.
            if (visited.size() > 128) throw unsupported("native component-reference graph exceeds128 methods");
            for (NativeBytecode.Reference reference : method.references()) {
                if (!owners.contains(reference.owner())) continue;
                // Opcode 180 is the instance field read; the value comes from the live tile, not
                // from any copy.
                if (reference.opcode() == 180) {
                    Object value = reference.readInstance(tile);
                    if (value != null && value.getClass().getName()
                            .equals("com.hrznstudio.titanium.component.bundle.LockableInventoryBundle")) {
                        // A lockable bundle is replaced by its inner inventory, since only that
                        // inventory appears in the items map.
                        value = call(value, value.getClass().getName(), "getInventory");
                    }
                    if (evaluator.items.containsKey(value) || evaluator.fluids.containsKey(value)) result.add(value);
                } else if (reference.opcode() >= 182 && !reference.name().equals("<init>")) {
                    try {
                        pending.add(evaluator.method(
                                Class.forName(reference.owner(), false, evaluator.loader),
                                reference.name(), reference.descriptor()));
                    } catch (ClassNotFoundException | UnsupportedOperationException ignored) {
                        // Callees without a resolvable body are skipped.
                    }
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /** Inspect before any residual processor unsupported branch terminates feasibility proof. */
    static Set<Object> subprocessInputs(Object tile, ServerLevel level) {
        // With the probe flag on, invoke records the first argument of each matching four-argument
        // tile call and returns false instead of running it.
        TitaniumRecipeEvaluator evaluator = new TitaniumRecipeEvaluator(tile, Map.of()).inLevel(level);
        evaluator.subprocessProbe = true;
        try {
            evaluator.complete();
        } catch (UnsupportedOperationException unsupported) {
            // A thrown refusal with nothing recorded gives an empty set; a refusal after recording
            // still returns what was found before it, and a run that finishes normally returns
            // whatever was recorded, possibly nothing.
            if (evaluator.subprocessInputs.isEmpty()) return Set.of();
        }
        return Collections.unmodifiableSet(evaluator.subprocessInputs);
    }

    /** Enumerate the feeder-capable buffers and tank endpoints of the real tile. */
    static List<Address> inputs(Object tile) {
        // Lists every item slot of each mirrored inventory, then each tank whose tank action
        // reports canFill, each as slot 0 of a fluid address.
        TitaniumRecipeEvaluator evaluator = new TitaniumRecipeEvaluator(tile, Map.of());
        List<Address> result = new ArrayList<>();
        for (Map.Entry<Object, ItemStack[]> entry : evaluator.items.entrySet()) {
            for (int slot = 0; slot < entry.getValue().length; slot++) result.add(new Address(entry.getKey(), slot, false));
        }
        for (Object tank : evaluator.fluids.keySet()) {
            // The fill permission is read from the tank's live action object, not from the copy.
            Object action = call(tank, TANK, "getTankAction");
            if (Boolean.TRUE.equals(call(action, TANK + "$Action", "canFill"))) {
                result.add(new Address(tank, 0, true));
            }
        }
        return List.copyOf(result);
    }

    static boolean accepts(Address address, ResourceKey key) {
        // Validity is asked of the live component; an item key at a fluid address, or the reverse,
        // gives false.
        if (!address.fluid() && key instanceof ItemKey itemKey) {
            return ((IItemHandler) address.owner()).isItemValid(address.slot(), itemKey.sample());
        }
        if (address.fluid() && key instanceof FluidKey fluidKey) {
            return Boolean.TRUE.equals(IndustrialForegoingBackend.call(address.owner(), TANK, "isFluidValid",
                    new Class<?>[]{FluidStack.class}, fluidKey.sample()));
        }
        return false;
    }

    static int capacity(Address address) {
        // Tanks report one capacity for slot 0; item addresses give the handler's per-slot limit.
        return address.fluid() ? ((Number) call(address.owner(), TANK, "getCapacity")).intValue()
                : ((IItemHandler) address.owner()).getSlotLimit(address.slot());
    }

    /** Runs the native active path; returns null when a tick changes no state without becoming ready. */
    Result evaluate() {
        // before is taken before any guard derivation or tick runs, so the result covers
        // everything that follows.
        Map<Address, Quantity> before = snapshot();
        // Recomputes cached boolean guards into shadow fields first, so canIncrease reads values
        // derived from the seeded inputs instead of stale live flags.
        deriveCachedGuards();
        boolean ready = false;
        // Each pass runs the guard once and may update progress or shadow fields. Example: the
        // guard is false on two passes that each raise progress, then true on the third, so the
        // loop breaks and the completion runs.
        for (int tick = 0; tick < 128; tick++) {
            Map<Address, Quantity> resources = snapshot();
            // Copies of progress and shadow fields are taken before the guard runs, so the check
            // below can tell whether that pass changed anything.
            IdentityHashMap<Object, Integer> progress = new IdentityHashMap<>(pooledProgress);
            HashMap<FieldKey, Object> fields = new HashMap<>(shadowFields);
            Object condition = execute(
                    tile.getClass().getName(), "canIncrease", "()Z", tile, List.of(), 0);
            if (truth(condition)) {
                ready = true;
                break;
            }
            // A false guard that changed no buffer, progress value or shadow field will repeat the
            // same way on every pass, so evaluate returns null instead of spending the rest of its
            // passes.
            if (resources.equals(snapshot()) && progress.equals(pooledProgress)
                    && fields.equals(shadowFields)) {
                return null;
            }
        }
        // Reaching here means all 128 passes made a change without the guard becoming true.
        if (!ready) throw unsupported("native pooled input preparation exceeds128 ticks");
        // The completion lambda produces and consumes resources; its effect is in the second
        // snapshot.
        complete();
        return new Result(before, snapshot(), choices, List.copyOf(nativeSources));
    }

    /** Native loop for bind-and-hold pooled machines; outputs are transient and recipe-defined. */
    Batch evaluateBatch() {
        // before is the owned input set the batch must exhaust; any address in it must never
        // receive output during the batch.
        Map<Address, Quantity> before = snapshot();
        Map<Address, Quantity> harvested = new LinkedHashMap<>();
        List<Object> initialPools = pooledSnapshot();
        int cycles = 0;
        for (int attempt = 0; attempt < 128; attempt++) {
            Result next = evaluate();
            // A stall on the first cycle gives null; after at least one cycle it closes the batch
            // with everything harvested so far.
            if (next == null) return cycles == 0 ? null
                    : new Batch(aggregate(before, harvested), cycles, pooledSnapshot());
            cycles++;
            // Each produced amount is removed from the copies after recording, so the next cycle
            // sees room in the output buffers, and totals are summed per address.
            for (Map.Entry<Address, Quantity> entry : next.produced().entrySet()) {
                Address address = entry.getKey();
                Quantity quantity = entry.getValue();
                // A buffer that held input at the start must not gain output, or the harvesting
                // below would remove input.
                if (before.containsKey(address)) {
                    throw unsupported("pooled batch changes a consumed/setup buffer into output");
                }
                Quantity previous = harvested.get(address);
                if (previous != null && !previous.key().equals(quantity.key())) {
                    throw unsupported("pooled batch changes output identity within one buffer");
                }
                harvested.put(address, new Quantity(
                        quantity.key(), Math.addExact(previous == null ? 0 : previous.count(), quantity.count())));
                // Shrinks the copied stack directly by the produced amount, leaving only what was
                // there before this cycle's output.
                if (address.fluid()) fluids.get(address.owner()).shrink(Math.toIntExact(quantity.count()));
                else items.get(address.owner())[address.slot()].shrink(Math.toIntExact(quantity.count()));
            }
            Map<Address, Quantity> current = snapshot();
            // Every starting address must now be empty or hold a different key. Example: before is
            // in → 4 ore; after cycle 1 in holds 2 ore, so the batch continues; after cycle 2 in
            // is empty, so the inputs count as gone.
            boolean ownedInputsGone = before.entrySet().stream().allMatch(entry -> {
                Quantity actual = current.get(entry.getKey());
                return actual == null || !actual.key().equals(entry.getValue().key());
            });
            // The batch ends only once the inputs are gone and every progress bar is back to its
            // starting state, so no partly processed input is left.
            if (ownedInputsGone && pooledSnapshot().equals(initialPools)) {
                return new Batch(aggregate(before, harvested), cycles, pooledSnapshot());
            }
        }
        // 128 cycles ran without the inputs running out and the progress bars returning to their
        // start.
        throw unsupported("native owned pooled batch exceeds128 cycles");
    }

    /**
     * Adds the harvested totals back onto the current snapshot so Result.produced reports the
     * whole batch. Example: harvested out → 4 dust and the current snapshot is empty at out, so
     * after holds out → 4 dust and produced gives out → 4 dust.
     */
    private Result aggregate(Map<Address, Quantity> before, Map<Address, Quantity> harvested) {
        // The current snapshot holds whatever each cycle left behind, including retained
        // non-output data.
        Map<Address, Quantity> after = new LinkedHashMap<>(snapshot());
        for (Map.Entry<Address, Quantity> entry : harvested.entrySet()) {
            Quantity previous = after.get(entry.getKey());
            Quantity quantity = entry.getValue();
            if (previous != null && !previous.key().equals(quantity.key())) {
                throw unsupported("native pooled output identity conflicts with retained data");
            }
            after.put(entry.getKey(), new Quantity(
                    quantity.key(), Math.addExact(previous == null ? 0 : previous.count(), quantity.count())));
        }
        return new Result(before, after, choices, List.copyOf(nativeSources));
    }

    /**
     * Progress read from the shadow values where present, so it differs from pooledState(tile)
     * after interpreted progress writes.
     */
    List<Object> pooledSnapshot() {
        return pooledState(tile, pooledProgress);
    }

    private void deriveCachedGuards() {
        // The boolean fields read by canIncrease are the guards whose cached values need
        // recomputing.
        NativeBytecode.Method guard = method(tile.getClass(), "canIncrease", "()Z");
        Set<String> booleans = new HashSet<>();
        for (NativeBytecode.Reference reference : guard.references()) {
            // Opcode 180 with descriptor Z is an instance read of a boolean field; the owner/name
            // string is the key shared with the write check below.
            if (reference.opcode() == 180 && reference.descriptor().equals("Z")) {
                booleans.add(reference.owner() + "/" + reference.name());
            }
        }
        // A guard reading no boolean field needs no derivation, so the buffers are untouched.
        if (booleans.isEmpty()) return;
        // Only Industrial classes in the tile's chain are searched for serverTick overrides that
        // write a guard field.
        for (Class<?> current = tile.getClass(); current != null
                && current.getName().startsWith("com.buuz135.industrial."); current = current.getSuperclass()) {
            NativeBytecode.Shape shape = NativeBytecode.inspect(current);
            for (NativeBytecode.Method candidate : shape.methods()) {
                // Bridge methods (0x40) are skipped.
                if (!candidate.name().equals("serverTick") || (candidate.access() & 0x40) != 0) {
                    continue;
                }
                // Opcode 181 is an instance field write; overrides that never write a guard are
                // skipped.
                boolean writes = candidate.references().stream().anyMatch(reference ->
                        reference.opcode() == 181
                                && booleans.contains(reference.owner() + "/" + reference.name()));
                if (!writes) continue;
                // start is the index just after the override's super call to
                // IndustrialProcessingTile.serverTick, so only the post-processing part of the
                // tick is interpreted.
                int start = -1;
                for (int index = 0; index < candidate.instructions().size(); index++) {
                    NativeBytecode.Instruction instruction = candidate.instructions().get(index);
                    NativeBytecode.Reference reference = instruction.reference();
                    if (instruction.opcode() == 183 && reference != null
                            && reference.owner().equals(
                                    "com.buuz135.industrial.block.tile.IndustrialProcessingTile")
                            && reference.name().equals("serverTick")) {
                        start = index + 1;
                        break;
                    }
                }
                if (start < 0) {
                    throw unsupported("cached native guard has no isolated post-processing derivation");
                }
                // Everything before the super call must be a no-op or a load (opcodes 0 and 21 to
                // 45), so dropping that prefix skips no work.
                for (int index = 0; index < start - 1; index++) {
                    int opcode = candidate.instructions().get(index).opcode();
                    if (opcode != 0
                            && (opcode < 21 || opcode > 45)) {
                        throw unsupported("native cached guard tick has work before its processing boundary");
                    }
                }
                // The key uses the same owner, name and descriptor concatenation that execute
                // looks up, so the slice replaces the whole method body for this call only.
                String key = shape.name() + candidate.name() + candidate.descriptor();
                slicedBodies.put(key, candidate.instructions().subList(
                        start, candidate.instructions().size()));
                Map<Address, Quantity> resources = snapshot();
                Map<FieldKey, Object> fields = new HashMap<>(shadowFields);
                net.minecraft.world.level.block.entity.BlockEntity entity =
                        (net.minecraft.world.level.block.entity.BlockEntity) tile;
                // The finally block removes the slice even when interpretation throws, so later
                // calls to serverTick run the full body.
                try {
                    execute(shape.name(), candidate.name(), candidate.descriptor(), tile,
                            List.of(WorldToken.INSTANCE, entity.getBlockPos(), entity.getBlockState(), tile), 0);
                } finally {
                    slicedBodies.remove(key);
                }
                // Deriving guards must not move resources; the buffers are compared before and
                // after the slice.
                if (!resources.equals(snapshot())) {
                    throw unsupported("native cached guard derivation mutates resource buffers");
                }
                // Any shadow field that changed must be one of the guard fields found above.
                for (Map.Entry<FieldKey, Object> field : shadowFields.entrySet()) {
                    if (!Objects.equals(fields.get(field.getKey()), field.getValue())
                            && !booleans.contains(field.getKey().owner() + "/" + field.getKey().name())) {
                        throw unsupported("native cached guard derivation writes unrelated state");
                    }
                }
            }
        }
    }

    /**
     * Live progress of every progress bar, with no shadow values applied.
     */
    static List<Object> pooledState(Object tile) {
        return pooledState(tile, Map.of());
    }

    /**
     * Each entry lists declaring class, field name, progress and max progress. shadow overrides
     * the live progress for components it contains, so two snapshots compare equal only when
     * progress and max match bar by bar.
     */
    private static List<Object> pooledState(Object tile, Map<Object, Integer> shadow) {
        List<Object> result = new ArrayList<>();
        for (Class<?> type = tile.getClass(); type != null
                && !type.getName().equals("com.buuz135.industrial.block.tile.IndustrialProcessingTile");
                type = type.getSuperclass()) {
            NativeBytecode.Shape shape = NativeBytecode.inspect(type);
            for (NativeBytecode.Field field : shape.fields()) {
                if ((field.access() & Modifier.STATIC) != 0
                        || !field.descriptor().endsWith("/ProgressBarComponent;")) {
                    continue;
                }
                Object component = new NativeBytecode.Reference(
                        180, shape.name(), field.name(), field.descriptor()).readInstance(tile);
                if (component != null) {
                    result.add(List.of(shape.name(), field.name(),
                            shadow.containsKey(component)
                                    ? shadow.get(component)
                                    : call(component, "com.hrznstudio.titanium.component.progress.ProgressBarComponent", "getProgress"),
                            call(component, "com.hrznstudio.titanium.component.progress.ProgressBarComponent", "getMaxProgress")));
                }
            }
        }
        return List.copyOf(result);
    }

    /** Evaluate a Titanium tick from an inherited compiled recipe/input cache. */
    Result stored(Object recipe, net.minecraft.core.RegistryAccess registries, int selectedSlot) {
        // Stores a given recipe into every typed recipe cache field of the tile's Industrial
        // classes as shadow fields, then runs the completion body. Live fields are never written;
        // the interpreter reads the shadow value first.
        this.registries = registries;
        int injected = 0;
        for (Class<?> type = tile.getClass(); type != null
                && type.getName().startsWith("com.buuz135.industrial."); type = type.getSuperclass()) {
            NativeBytecode.Shape shape = NativeBytecode.inspect(type);
            for (NativeBytecode.Field field : shape.fields()) {
                if ((field.access() & Modifier.STATIC) != 0) continue;
                String descriptor = field.descriptor();
                // Only single-dimension arrays are recognised; the element descriptor is what gets
                // matched.
                boolean array = descriptor.startsWith("[");
                String component = array ? descriptor.substring(1) : descriptor;
                // Primitive fields and primitive arrays are skipped.
                if (!component.startsWith("L") || !component.endsWith(";")) continue;
                try {
                    Class<?> contract = Class.forName(
                            component.substring(1, component.length() - 1).replace('/', '.'), false, loader);
                    // The field's declared type must be a Recipe subtype that the given recipe is
                    // an instance of, so caches of unrelated recipe types stay as they are.
                    if (!net.minecraft.world.item.crafting.Recipe.class.isAssignableFrom(contract)
                            || !contract.isInstance(recipe)) continue;
                    NativeBytecode.Reference ref = new NativeBytecode.Reference(
                            180, shape.name(), field.name(), descriptor);
                    Object value = recipe;
                    if (array) {
                        Object nativeArray = ref.readInstance(tile);
                        // A null live array is sized to reach the selected index. Example:
                        // selectedSlot 2 with a live array of length 4 gives a ShadowArray of 4
                        // with the recipe at index 2 and null elsewhere; with a null live array
                        // its length is 3.
                        int length = nativeArray == null ? selectedSlot + 1 : Array.getLength(nativeArray);
                        if (selectedSlot >= length) {
                            throw unsupported("native recipe cache has no selected input index");
                        }
                        ShadowArray replacement = new ShadowArray(length);
                        replacement.values[selectedSlot] = recipe;
                        value = replacement;
                    }
                    // The shadow field is keyed by the tile, declaring class and field name,
                    // matching how execute keys its field reads.
                    shadowFields.put(new FieldKey(tile, shape.name(), field.name()), value);
                    injected++;
                } catch (ClassNotFoundException unavailable) {
                    throw unsupported("native recipe cache contract unavailable: " + component);
                }
            }
        }
        // Without at least one cache field, the completion would have no recipe to read.
        if (injected == 0) throw unsupported("native completion has no typed stored-recipe cache");
        Map<Address, Quantity> before = snapshot();
        complete();
        return new Result(before, snapshot(), choices, List.copyOf(nativeSources));
    }

    /** Consume generator fuel through Industrial's native precondition and side effect. */
    Fuel fuel(Object nativeType, Object nativeInputs) {
        // The fuel object's own class supplies both method bodies, matched by name and an
        // array-typed first parameter.
        Map<Address, Quantity> before = snapshot();
        List<NativeBytecode.Method> methods = NativeBytecode.inspect(nativeType.getClass()).methods();
        NativeBytecode.Method ready = methods.stream().filter(method ->
                method.name().equals("canStart") && method.descriptor().startsWith("([")).findFirst()
                .orElseThrow(() -> unsupported("native generator readiness contract unavailable"));
        // A false readiness result gives null and leaves the copies as they were.
        if (!truth(execute(nativeType.getClass().getName(), ready.name(), ready.descriptor(),
                nativeType, List.of(nativeInputs), 0))) return null;
        NativeBytecode.Method consume = methods.stream().filter(method ->
                method.name().equals("getTimeAndPowerGeneration") && method.descriptor().startsWith("([")).findFirst()
                .orElseThrow(() -> unsupported("native generator fuel contract unavailable"));
        Object result = execute(nativeType.getClass().getName(), consume.name(), consume.descriptor(),
                nativeType, List.of(nativeInputs), 0);
        // The interpreted code's Pair.of calls yield an immutable map entry, so an entry here
        // means the method returned its time and power pair.
        if (result instanceof Map.Entry<?, ?> values) {
            return new Fuel(new Result(before, snapshot(), choices, List.copyOf(nativeSources)),
                    integer(values.getKey()), integer(values.getValue()));
        }
        throw unsupported("native generator time/power tuple unavailable");
    }

    private void complete() {
        // The completion factory must create exactly one lambda with invokedynamic (opcode 186);
        // that lambda body is run directly instead of building and running the Runnable.
        NativeBytecode.Method finish = method(tile.getClass(), "onFinish", "()Ljava/lang/Runnable;");
        List<NativeBytecode.Reference> bodies = finish.references().stream()
                .filter(reference -> reference.opcode() == 186).toList();
        if (bodies.size() != 1) {
            throw unsupported("onFinish requires one native LambdaMetafactory implementation, found " + bodies.size());
        }
        NativeBytecode.Reference body = bodies.getFirst();
        // A lambda that captures values, including the tile itself, cannot be run here, because no
        // captured values are supplied.
        if (!arguments(body.descriptor()).isEmpty()) {
            throw unsupported("completion lambda has opaque captured arguments: " + body.owner() + "." + body.name());
        }
        execute(body.owner(), body.name(), body.descriptor(), tile, List.of(), 0);
    }

    /**
     * Lists only non-empty copies, so an emptied slot disappears from the map instead of showing
     * zero. Keys are built fresh from the copied stacks, and order follows the identity maps'
     * iteration.
     */
    private Map<Address, Quantity> snapshot() {
        Map<Address, Quantity> result = new LinkedHashMap<>();
        items.forEach((inventory, stacks) -> {
            for (int slot = 0; slot < stacks.length; slot++) {
                if (!stacks[slot].isEmpty()) {
                    result.put(new Address(inventory, slot, false), new Quantity(new ItemKey(stacks[slot]), stacks[slot].getCount()));
                }
            }
        });
        fluids.forEach((tank, stack) -> {
            if (!stack.isEmpty()) result.put(new Address(tank, 0, true), new Quantity(new FluidKey(stack), stack.getAmount()));
        });
        return result;
    }

    /**
     * Searches the given class and its superclasses while each is the entry type or in an
     * Industrial package, stopping at the first other class. Example: a method declared only in a
     * Titanium base class is not found and the call throws.
     */
    private NativeBytecode.Method method(Class<?> type, String name, String descriptor) {
        for (Class<?> current = type; current != null && (current == entryType
                || current.getName().startsWith("com.buuz135.industrial.")); current = current.getSuperclass()) {
            for (NativeBytecode.Method method : NativeBytecode.inspect(current).methods()) {
                if (method.name().equals(name) && method.descriptor().equals(descriptor)) return method;
            }
        }
        throw unsupported("method body unavailable: " + type.getName() + "." + name + descriptor);
    }

    /**
     * Finds the lambda body of an enum constant's functional field. In the enum's static
     * initializer, lambdas matching the functional type are collected until a static write (opcode
     * 179) of the enum's own type; if that static now holds this constant, the single collected
     * lambda is its body.
     */
    private NativeBytecode.Reference enumFunction(Enum<?> constant, String functionalDescriptor) {
        Class<?> type = constant.getDeclaringClass();
        NativeBytecode.Shape shape = NativeBytecode.inspect(type);
        NativeBytecode.Method initializer = shape.methods().stream()
                .filter(method -> method.name().equals("<clinit>")).findFirst()
                .orElseThrow(() -> unsupported("native enum initializer unavailable"));
        List<NativeBytecode.Reference> candidates = new ArrayList<>();
        for (NativeBytecode.Instruction instruction : initializer.instructions()) {
            // Only invokedynamic instructions (opcode 186) that produce the wanted functional type
            // are collected.
            if (instruction.opcode() == 186
                    && instruction.constant() instanceof NativeBytecode.Dynamic dynamic
                    && instruction.reference() != null
                    && dynamic.descriptor().endsWith(")" + functionalDescriptor)) {
                // A lambda that captures constructor state cannot be replayed with only the call's
                // arguments.
                if (!arguments(dynamic.descriptor()).isEmpty()) {
                    throw unsupported("native enum function has captured constructor state");
                }
                candidates.add(instruction.reference());
            }
            NativeBytecode.Reference reference = instruction.reference();
            if (instruction.opcode() == 179 && reference != null
                    && reference.owner().equals(type.getName())
                    && reference.descriptor().equals("L" + type.getName().replace('.', '/') + ";")) {
                // Reading the static that was just written (opcode 178) shows which constant this
                // stretch of the initializer built.
                Object value = new NativeBytecode.Reference(
                        178, reference.owner(), reference.name(), reference.descriptor()).readStatic(loader);
                if (value == constant) {
                    if (candidates.size() != 1) {
                        throw unsupported("native enum functional role is ambiguous: "
                                + type.getName() + "/" + constant.name());
                    }
                    return candidates.getFirst();
                }
                // The stretch belonged to another constant, so its lambdas are dropped before the
                // next one begins.
                candidates.clear();
            }
        }
        throw unsupported("native enum function was not associated with its actual constant");
    }

    /**
     * Finds the lambda behind a functional field of an Industrial data object stored in a static
     * array. Candidate owners are the entry type, the object's class and its enclosing class; the
     * array holding this object fixes the wanted index, and that array's static initializer is
     * scanned for the element stored at that index.
     */
    private NativeBytecode.Reference tableFunction(Object value, String functionalDescriptor) {
        String dataType = value.getClass().getName();
        String arrayDescriptor = "[L" + dataType.replace('.', '/') + ";";
        Set<Class<?>> owners = new LinkedHashSet<>();
        owners.add(entryType);
        owners.add(value.getClass());
        if (value.getClass().getEnclosingClass() != null) owners.add(value.getClass().getEnclosingClass());
        for (Class<?> owner : owners) {
            NativeBytecode.Shape shape = NativeBytecode.inspect(owner);
            for (NativeBytecode.Field field : shape.fields()) {
                // Only static fields whose type is an array of exactly the object's class are
                // searched.
                if ((field.access() & Modifier.STATIC) == 0
                        || !field.descriptor().equals(arrayDescriptor)) continue;
                Object table = new NativeBytecode.Reference(
                        178, shape.name(), field.name(), field.descriptor()).readStatic(loader);
                if (table == null) continue;
                int wanted = -1;
                for (int index = 0; index < Array.getLength(table); index++) {
                    // The index is found by identity, so an equal but distinct object does not
                    // match.
                    if (Array.get(table, index) == value) {
                        wanted = index;
                        break;
                    }
                }
                if (wanted < 0) continue;
                NativeBytecode.Method initializer = shape.methods().stream()
                        .filter(method -> method.name().equals("<clinit>")).findFirst()
                        .orElseThrow(() -> unsupported(
                                "native static process table initializer unavailable"));
                int constructed = -1;
                boolean finished = false;
                List<NativeBytecode.Reference> candidates = new ArrayList<>();
                List<NativeBytecode.Instruction> code = initializer.instructions();
                for (int index = 0; index < code.size(); index++) {
                    NativeBytecode.Instruction instruction = code.get(index);
                    NativeBytecode.Reference reference = instruction.reference();
                    // A new-object instruction (opcode 187) of the data type starts an element;
                    // the two preceding instructions must be a dup (opcode 89) and a literal
                    // index. Example: table[3] = new Process(..., lambda) gives constructed 3.
                    if (instruction.opcode() == 187
                            && dataType.equals(instruction.constant())) {
                        if (index < 2 || code.get(index - 2).opcode() != 89
                                || !(code.get(index - 1).constant() instanceof Integer literal)) {
                            throw unsupported("native process table has a dynamic construction index");
                        }
                        constructed = literal;
                        candidates.clear();
                        finished = false;
                    }
                    if (constructed >= 0 && instruction.opcode() == 186
                            && instruction.constant() instanceof NativeBytecode.Dynamic dynamic
                            && reference != null
                            && dynamic.descriptor().endsWith(")" + functionalDescriptor)) {
                        if (!arguments(dynamic.descriptor()).isEmpty()) {
                            throw unsupported("native process table callback captures constructor state");
                        }
                        candidates.add(reference);
                    }
                    // The constructor call (opcode 183 on the data type's <init>) closes the
                    // candidate list for this element.
                    if (constructed >= 0 && instruction.opcode() == 183
                            && reference != null && reference.owner().equals(dataType)
                            && reference.name().equals("<init>")) {
                        finished = true;
                    }
                    // The array store (opcode 83) after the constructor commits the element; on a
                    // match exactly one lambda must have been collected, otherwise the state is
                    // reset for the next element.
                    if (finished && instruction.opcode() == 83) {
                        if (constructed == wanted) {
                            if (candidates.size() != 1) {
                                throw unsupported("native process table callback role is ambiguous");
                            }
                            return candidates.getFirst();
                        }
                        constructed = -1;
                        finished = false;
                        candidates.clear();
                    }
                }
            }
        }
        throw unsupported("native callback is not associated with an immutable static process table");
    }

    /**
     * Interprets one method body with its own locals array and operand stack. Arguments arrive
     * through parameters, and values of long or double type take two local slots as the JVM lays
     * them out. Nested calls go through invoke with depth raised by one, and calls nested more
     * than 12 deep throw.
     */
    private Object execute(
            String owner, String name, String descriptor, Object target,
            List<Object> parameters, int depth) {
        if (depth > 12) throw unsupported("native call depth exceeded at " + owner + "." + name);
        try {
            NativeBytecode.Method method = method(Class.forName(owner, false, loader), name, descriptor);
            // 256 locals are allocated whatever the method declares, so a method using more slots
            // fails with an array bounds error.
            Object[] locals = new Object[256];
            int local = 0;
            // Instance methods receive the receiver in slot 0. Static methods start their
            // parameters at slot 0.
            if ((method.access() & Modifier.STATIC) == 0) locals[local++] = target;
            List<String> types = arguments(descriptor);
            for (int index = 0; index < parameters.size(); index++) {
                locals[local] = parameters.get(index);
                // Example: for descriptor (JI)V on an instance method the receiver is in slot 0,
                // the long in slot 1 and the int in slot 3.
                local += types.get(index).equals("J") || types.get(index).equals("D") ? 2 : 1;
            }
            List<Object> stack = new ArrayList<>();
            // A sliced body, keyed by owner, name and descriptor, is used in place of the full
            // method when one is registered.
            List<NativeBytecode.Instruction> code = slicedBodies.getOrDefault(
                    owner + name + descriptor, method.instructions());
            Map<Integer, Integer> offsets = new HashMap<>();
            // Branch operands are byte offsets; this map turns them into list indices for jump.
            for (int index = 0; index < code.size(); index++) offsets.put(code.get(index).offset(), index);
            for (int pc = 0; pc < code.size(); pc++) {
                // Every instruction, including no-ops, uses up the shared budget.
                if (--budget < 0) throw unsupported("native instruction budget exceeded at " + owner + "." + name);
                NativeBytecode.Instruction instruction = code.get(pc);
                int opcode = instruction.opcode();
                if (opcode == 0) continue;
                if (opcode == 1) {
                    stack.add(null);
                } else if (opcode >= 2 && opcode <= 20) {
                    stack.add(instruction.constant());
                } else if (opcode >= 21 && opcode <= 25) {
                    stack.add(locals[instruction.operand()]);
                } else if (opcode >= 26 && opcode <= 45) {
                    stack.add(locals[(opcode - 26) % 4]);
                } else if (opcode >= 46 && opcode <= 53) {
                    int index = integer(pop(stack));
                    Object array = unwrap(pop(stack));
                    stack.add(array instanceof ShadowArray shadow
                            ? shadow.values[index] : Array.get(array, index));
                } else if (opcode >= 54 && opcode <= 58) {
                    locals[instruction.operand()] = pop(stack);
                } else if (opcode >= 59 && opcode <= 78) {
                    // Short-form stores use the same encoding. Example: 75 gives (75 - 59) % 4 =
                    // 0, slot 0.
                    locals[(opcode - 59) % 4] = pop(stack);
                } else if (opcode == 83) {
                    Object value = pop(stack);
                    int index = integer(pop(stack));
                    Object array = pop(stack);
                    if (!(array instanceof ShadowArray shadow)) {
                        throw unsupported("write to a non-shadow array");
                    }
                    shadow.values[index] = value;
                } else if (opcode == 87) {
                    pop(stack);
                } else if (opcode == 89) {
                    // Duplicates the top value; it is not copied, so both stack entries refer to
                    // one object.
                    stack.add(stack.getLast());
                } else if (opcode >= 96 && opcode <= 115) {
                    Number right = (Number) pop(stack), left = (Number) pop(stack);
                    int operation = (opcode - 96) / 4;
                    int kind = (opcode - 96) % 4;
                    if (kind >= 2) {
                        double leftValue = left.doubleValue(), rightValue = right.doubleValue();
                        double value = switch (operation) {
                            case 0 -> leftValue + rightValue;
                            case 1 -> leftValue - rightValue;
                            case 2 -> leftValue * rightValue;
                            case 3 -> leftValue / rightValue;
                            default -> leftValue % rightValue;
                        };
                        // Float results are narrowed back to float after being computed in double.
                        stack.add(kind == 2 ? (Number) (float) value : value);
                    } else {
                        long leftValue = left.longValue(), rightValue = right.longValue();
                        long value = switch (operation) {
                            case 0 -> leftValue + rightValue;
                            case 1 -> leftValue - rightValue;
                            case 2 -> leftValue * rightValue;
                            case 3 -> leftValue / rightValue;
                            default -> leftValue % rightValue;
                        };
                        // Int results are computed in long and narrowed, which wraps as the JVM
                        // does. Example: 2147483647 + 1 becomes -2147483648.
                        stack.add(kind == 0 ? (Number) (int) value : value);
                    }
                } else if (opcode >= 116 && opcode <= 119) {
                    Number value = (Number) pop(stack);
                    // Negation keeps the operand's width: int, long, float or double by opcode.
                    stack.add(opcode == 116 ? (Number) (-value.intValue())
                            : opcode == 117 ? (Number) (-value.longValue())
                            : opcode == 118 ? (Number) (-value.floatValue()) : -value.doubleValue());
                } else if (opcode >= 120 && opcode <= 131) {
                    // Booleans and numbers are both read as long here, so flags combine like the
                    // JVM's 0 and 1.
                    long right = number(pop(stack)), left = number(pop(stack));
                    // Int shifts use the low five bits of the distance, and an int's unsigned
                    // shift sees only its 32 bits.
                    long shift = opcode % 2 == 0 ? right & 31 : right;
                    long value = switch (opcode) {
                        case 96, 97 -> left + right;
                        case 100, 101 -> left - right;
                        case 104, 105 -> left * right;
                        case 108, 109 -> left / right;
                        case 112, 113 -> left % right;
                        case 120, 121 -> left << shift;
                        case 122, 123 -> left >> shift;
                        case 124, 125 -> (opcode == 124 ? left & 0xFFFFFFFFL : left) >>> shift;
                        case 126, 127 -> left & right;
                        case 128, 129 -> left | right;
                        case 130, 131 -> left ^ right;
                        default -> throw unsupported("numeric opcode " + opcode);
                    };
                    // Even opcodes are the int forms and are narrowed. Example: an int shift left
                    // by 33 uses a distance of 33 & 31 = 1, so 1 becomes 2.
                    stack.add(opcode % 2 == 0 ? (Number) (int) value : value);
                } else if (opcode == 132) {
                    // Increments a local by the instruction's constant; the local must hold a
                    // number or boolean.
                    locals[instruction.operand()] = integer(locals[instruction.operand()]) + integer(instruction.constant());
                } else if (opcode == 133) {
                    // Widening int to long is done through number.
                    stack.add(number(pop(stack)));
                } else if (opcode >= 134 && opcode <= 144) {
                    Number value = (Number) pop(stack);
                    stack.add(switch (opcode) {
                        case 140, 143 -> value.longValue();
                        case 134, 137, 144 -> value.floatValue();
                        case 135, 138, 141 -> value.doubleValue();
                        default -> value.intValue();
                    });
                } else if (opcode >= 148 && opcode <= 152) {
                    Number right = (Number) pop(stack), left = (Number) pop(stack);
                    if (opcode == 148) {
                        stack.add(Long.compare(left.longValue(), right.longValue()));
                    } else {
                        double leftValue = left.doubleValue(), rightValue = right.doubleValue();
                        stack.add(Double.isNaN(leftValue) || Double.isNaN(rightValue)
                                ? ((opcode == 150 || opcode == 152) ? 1 : -1)
                                : leftValue > rightValue ? 1 : leftValue == rightValue ? 0 : -1);
                    }
                } else if ((opcode >= 153 && opcode <= 166)
                        || opcode == 198 || opcode == 199) {
                    Object right = pop(stack);
                    Object left = opcode >= 159 && opcode <= 166 ? pop(stack) : null;
                    boolean branch = switch (opcode) {
                        case 153 -> number(right) == 0;
                        case 154 -> number(right) != 0;
                        case 155 -> number(right) < 0;
                        case 156 -> number(right) >= 0;
                        case 157 -> number(right) > 0;
                        case 158 -> number(right) <= 0;
                        case 159 -> number(left) == number(right);
                        case 160 -> number(left) != number(right);
                        case 161 -> number(left) < number(right);
                        case 162 -> number(left) >= number(right);
                        case 163 -> number(left) > number(right);
                        case 164 -> number(left) <= number(right);
                        case 165 -> unwrap(left) == unwrap(right);
                        case 166 -> unwrap(left) != unwrap(right);
                        case 198 -> right == null;
                        default -> right != null;
                    };
                    // The target index is reduced by one because the loop increments pc before the
                    // next instruction.
                    if (branch) pc = jump(offsets, instruction.operand()) - 1;
                } else if (opcode == 167 || opcode == 200) {
                    pc = jump(offsets, instruction.operand()) - 1;
                } else if (opcode == 170 || opcode == 171) {
                    int selected = integer(pop(stack));
                    NativeBytecode.SwitchTargets targets = (NativeBytecode.SwitchTargets) instruction.constant();
                    // Both switch forms use the decoded table: a selector missing from the table
                    // jumps to the default offset stored as the operand.
                    pc = jump(offsets, targets.targets().getOrDefault(selected, instruction.operand())) - 1;
                } else if (opcode >= 172 && opcode <= 176) {
                    // Typed returns unwrap placeholders, so callers get the constructed object.
                    return unwrap(pop(stack));
                } else if (opcode == 177) {
                    // Void returns give null, and the caller pushes nothing for a void descriptor.
                    return null;
                } else if (opcode == 178) {
                    // Static fields are read from live classes; no static is ever written.
                    stack.add(instruction.reference().readStatic(loader));
                } else if (opcode == 180) {
                    Object object = unwrap(pop(stack));
                    NativeBytecode.Reference ref = instruction.reference();
                    FieldKey key = new FieldKey(object, ref.owner(), ref.name());
                    if (object == WorldToken.INSTANCE) {
                        // Only the world random field may be read from the world, and it yields
                        // the random marker.
                        if (!NativeMinecraftCalls.name(ref).equals("worldRandom")) {
                            throw unsupported("world field " + ref.owner() + "." + ref.name());
                        }
                        stack.add(RandomToken.INSTANCE);
                    } else if (object == tile && ref.descriptor().equals(
                                    "L" + net.minecraft.world.level.Level.class.getName().replace('.', '/') + ";")) {
                        stack.add(WorldToken.INSTANCE);
                    } else {
                        Object value = shadowFields.containsKey(key)
                                ? shadowFields.get(key) : ref.readInstance(object);
                        // A non-null functional object read from an enum constant or an Industrial
                        // object is linked to its lambda body, so later calls on it are
                        // interpreted.
                        if (ref.descriptor().startsWith("Ljava/util/function/") && value != null) {
                            if (object instanceof Enum<?> constant) {
                                nativeFunctions.put(value, enumFunction(constant, ref.descriptor()));
                            } else if (object != null && object.getClass()
                                    .getName().startsWith("com.buuz135.industrial.")) {
                                nativeFunctions.put(value, tableFunction(object, ref.descriptor()));
                            }
                        }
                        // A live level or entity read from any field ends interpretation, since
                        // calls on it could not be emulated.
                        if (value instanceof net.minecraft.world.level.Level
                                || value instanceof net.minecraft.world.entity.Entity) {
                            throw unsupported("world/entity field " + ref.owner() + "." + ref.name());
                        }
                        stack.add(value);
                    }
                } else if (opcode == 181) {
                    Object value = unwrap(pop(stack)), object = unwrap(pop(stack));
                    NativeBytecode.Reference ref = instruction.reference();
                    if (object != tile && !ref.owner().startsWith("com.buuz135.industrial.")) {
                        throw unsupported("write to non-shadow native state " + ref.owner() + "." + ref.name());
                    }
                    shadowFields.put(new FieldKey(object, ref.owner(), ref.name()), value);
                } else if (opcode >= 182 && opcode <= 185) {
                    NativeBytecode.Reference ref = instruction.reference();
                    List<String> argumentTypes = arguments(ref.descriptor());
                    List<Object> values = new ArrayList<>();
                    for (int index = 0; index < argumentTypes.size(); index++) {
                        values.addFirst(unwrap(pop(stack)));
                    }
                    Object receiver = opcode == 184 ? null : pop(stack);
                    Object value;
                    try {
                        value = invoke(ref, receiver, values, depth + 1);
                    } catch (UnsupportedOperationException known) {
                        throw known;
                    } catch (RuntimeException failure) {
                        throw unsupported("at " + ref.owner() + "." + ref.name() + ref.descriptor()
                                + ": " + failure.getMessage());
                    }
                    // Only non-void calls push a result, so a void call leaves the stack as it
                    // was.
                    if (!ref.descriptor().endsWith(")V")) stack.add(value);
                } else if (opcode == 186
                        && instruction.constant() instanceof NativeBytecode.Dynamic dynamic
                        && instruction.reference() != null) {
                    // Captured values are popped in reverse like call arguments, so the closure
                    // stores them in declaration order.
                    List<Object> captured = new ArrayList<>();
                    for (int index = 0; index < arguments(dynamic.descriptor()).size(); index++) {
                        captured.addFirst(unwrap(pop(stack)));
                    }
                    stack.add(new Closure(instruction.reference(), Collections.unmodifiableList(captured)));
                } else if (opcode == 187) {
                    // Pushes a placeholder whose value is filled by the constructor call that
                    // follows.
                    stack.add(new Allocation((String) instruction.constant()));
                } else if (opcode == 189) {
                    // Every new array of references becomes a ShadowArray, so later element stores
                    // into it are allowed.
                    stack.add(new ShadowArray(integer(pop(stack))));
                } else if (opcode == 190) {
                    // Array length works for both copied and real arrays.
                    Object array = unwrap(pop(stack));
                    stack.add(array instanceof ShadowArray shadow
                            ? shadow.values.length : Array.getLength(array));
                } else if (opcode == 192) {
                    // Checked casts leave the operand on the stack unchanged.
                } else if (opcode == 193) {
                    Object value = unwrap(pop(stack));
                    // instanceof resolves the named class through the tile's loader and pushes a
                    // Boolean, which later branches read as 0 or 1.
                    stack.add(Class.forName((String) instruction.constant(), false, loader).isInstance(value));
                } else {
                    throw unsupported("unsupported opcode " + opcode + " at " + owner + "."
                            + name + ":" + instruction.offset());
                }
            }
            // A body that runs past its last instruction without returning is refused.
            throw unsupported("native method has no return: " + owner + "." + name);
        } catch (ClassNotFoundException absent) {
            throw unsupported("native class unavailable: " + owner);
        }
    }

    /**
     * Emulates one call. Branches are tried in order and the first match answers, so the order
     * matters: for example, a functional object or progress bar is handled before the generic
     * collection and map branches.
     */
    private Object invoke(NativeBytecode.Reference ref, Object receiver, List<Object> args, int depth) {
        Object target = unwrap(receiver);
        String name = NativeMinecraftCalls.name(ref);
        String owner = ref.owner();
        // Recipe objects asked for results, assembly or consumption are recorded as native sources
        // of the proof.
        if (target instanceof net.minecraft.world.item.crafting.Recipe
                && Set.of("getResultItem", "assemble", "canIncrease", "consume").contains(name)) {
            nativeSources.add(target);
        }
        // During the probe, a four-argument call on the tile whose first two arguments are
        // mirrored inventories, with a non-null third and a boolean or numeric fourth, records its
        // first argument and answers false without running.
        if (subprocessProbe && target == tile && args.size() == 4
                && items.containsKey(args.get(0)) && items.containsKey(args.get(1))
                && args.get(2) != null
                && (args.get(3) instanceof Boolean || args.get(3) instanceof Number)) {
            subprocessInputs.add(args.getFirst());
            return false;
        }
        // Functional objects linked to a lambda body run that body: Industrial bodies are
        // interpreted with no receiver, and others are retried as static calls through invoke.
        if (nativeFunctions.containsKey(target)
                && Set.of("apply", "test", "get", "accept").contains(name)) {
            NativeBytecode.Reference implementation = nativeFunctions.get(target);
            if (implementation.owner().startsWith("com.buuz135.industrial.")) {
                return execute(implementation.owner(), implementation.name(), implementation.descriptor(),
                        null, args, depth + 1);
            }
            return invoke(new NativeBytecode.Reference(
                    184, implementation.owner(), implementation.name(),
                    implementation.descriptor()), null, args, depth + 1);
        }
        // markForUpdate only syncs the block entity, so it is answered as void without effect.
        if (target == tile && name.equals("markForUpdate") && ref.descriptor().equals("()V")) {
            // Block-entity synchronization is skipped in the shadow evaluation.
            return null;
        }
        if (NativeBackendReflection.contract(target,
                "com.hrznstudio.titanium.component.progress.ProgressBarComponent")) {
            if (name.equals("getProgress")) {
                // The first getProgress on a bar seeds the shadow from live progress; later reads
                // and setProgress use only the shadow.
                return pooledProgress.computeIfAbsent(target, progress -> integer(call(progress,
                        "com.hrznstudio.titanium.component.progress.ProgressBarComponent", "getProgress")));
            }
            if (name.equals("getMaxProgress")) {
                // Max progress is never changed by the interpreted code, so the live value is
                // returned.
                return call(target, "com.hrznstudio.titanium.component.progress.ProgressBarComponent", name);
            }
            if (name.equals("setProgress") && args.size() == 1) {
                pooledProgress.put(target, integer(args.getFirst()));
                return null;
            }
        }
        // Recipe lists reached through the world marker come from NativeRecipeSource for the
        // attached level.
        if (owner.equals("com.hrznstudio.titanium.util.RecipeUtil")
                && name.equals("getRecipes") && args.size() == 2 && args.getFirst() == WorldToken.INSTANCE) {
            if (level == null) throw unsupported("native recipe-provider lookup requires server context");
            return NativeRecipeSource.allFor(level, args.get(1)).stream()
                    .map(NativeRecipeSource.Entry::value).toList();
        }
        if (owner.equals("com.hrznstudio.titanium.util.RecipeUtil")
                && name.equals("getSmelingRecipeFor") && args.size() == 2
                && args.getFirst() == WorldToken.INSTANCE && args.get(1) instanceof net.minecraft.world.item.ItemStack input) {
            if (level == null) throw unsupported("native smelting lookup requires server context");
            // Answers with the first smelting recipe whose first ingredient accepts the stack, or
            // null when none does.
            return NativeRecipeSource.allFor(level, net.minecraft.world.item.crafting.RecipeType.SMELTING).stream()
                    .map(NativeRecipeSource.Entry::value)
                    .filter(candidate -> !NativeRecipeSource.ingredients(candidate).isEmpty()
                            && NativeRecipeSource.ingredients(candidate).getFirst().test(input))
                    .findFirst().orElse(null);
        }
        // Registry access on the world marker returns the stored registries, failing when none
        // were attached.
        if (target == WorldToken.INSTANCE && name.equals("registryAccess") && NativeMinecraftCalls.known(ref)) {
            if (registries == null) throw unsupported("native recipe preview requires registry access");
            return registries;
        }
        if (target == WorldToken.INSTANCE && name.equals("getRecipeManager") && NativeMinecraftCalls.known(ref)) {
            return RecipeManagerToken.INSTANCE;
        }
        if (target == RecipeManagerToken.INSTANCE && name.equals("getAllRecipesFor") && NativeMinecraftCalls.known(ref)) {
            if (level == null) throw unsupported("native recipe lookup requires server context");
            // Recipe manager queries return holders, matching the type the interpreted code
            // expects.
            return NativeRecipeSource.allFor(level, args.getFirst()).stream()
                    .map(NativeRecipeSource::nativeHolder).toList();
        }
        NativeRecipeSource.Entry nativeEntry = NativeRecipeSource.entry(target);
        // A recipe entry's id and value are answered from NativeRecipeSource without calling the
        // entry itself.
        if (nativeEntry != null && NativeMinecraftCalls.known(ref) && args.isEmpty()) {
            if (name.equals("id")) return nativeEntry.id();
            if (name.equals("value")) return nativeEntry.value();
        }
        // With an enchanting context, every world call not matched above is answered by the
        // preview.
        if (target == WorldToken.INSTANCE && enchanting != null) return enchanting.world(ref, args);
        if (target instanceof net.minecraft.core.BlockPos position
                && name.equals("above") && NativeMinecraftCalls.known(ref)) return position.above();
        if (owner.equals(net.minecraft.world.item.enchantment.EnchantmentHelper.class.getName())
                && name.equals("enchantItem")) {
            if (enchanting == null) {
                throw unsupported("native random enchanting requires an exact requested/taught target");
            }
            // The enchanted stack comes from the preview and is owned, so later edits to it are
            // allowed.
            ItemStack preview = enchanting.enchant(args);
            owned.add(preview);
            return preview;
        }
        if (owner.equals("java.util.Optional") && name.equals("empty")) return Optional.empty();
        if (owner.equals("java.util.Optional") && name.equals("of")) return Optional.of(args.getFirst());
        if (owner.equals("java.util.Optional") && name.equals("ofNullable")) {
            return Optional.ofNullable(args.getFirst());
        }
        // Boxing goes through truth, so a numeric 0 or 1 on the stack becomes false or true.
        if (owner.equals("java.lang.Boolean") && name.equals("valueOf")) return truth(args.getFirst());
        if (target instanceof Boolean value && name.equals("booleanValue")) return value;
        if (owner.equals(net.minecraft.world.item.enchantment.EnchantmentHelper.class.getName())
                && Set.of("getEnchantmentsForCrafting", "getEnchantments").contains(name)) {
            Object result = NativeBackendReflection.call(
                    net.minecraft.world.item.enchantment.EnchantmentHelper.class, name, args.toArray());
            // Enchantment maps are copied into an owned LinkedHashMap, so interpreted put calls
            // change only the copy; above 1024 entries the copy is refused.
            if (result instanceof Map<?, ?> values) {
                if (values.size() > 1024) {
                    throw unsupported("shadow native enchantment map exceeds1024 entries");
                }
                Map<Object, Object> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : values.entrySet()) {
                    copy.put(entry.getKey(), entry.getValue());
                }
                owned.add(copy);
                return copy;
            }
            return result;
        }
        if (owner.equals(net.minecraft.world.item.enchantment.EnchantmentHelper.class.getName())
                && name.equals("setEnchantments")) {
            // The two arguments must include a stack, and every stack among them must be owned;
            // own throws before the live helper runs otherwise.
            if (args.size() != 2 || args.stream().noneMatch(net.minecraft.world.item.ItemStack.class::isInstance)) {
                throw unsupported("native enchantment mutation has no owned stack");
            }
            for (Object argument : args) if (argument instanceof net.minecraft.world.item.ItemStack stack) own(stack);
            return NativeBackendReflection.call(
                    net.minecraft.world.item.enchantment.EnchantmentHelper.class, name, args.toArray());
        }
        if (target instanceof net.minecraft.world.item.crafting.Recipe<?> recipe
                && name.equals("getId") && args.isEmpty()) {
            if (level == null) throw unsupported("native recipe identity lookup requires server context");
            // The id is found by identity among the level's registered entries; an unregistered
            // recipe object is refused.
            return NativeRecipeSource.entries(level).stream().filter(entry -> entry.value() == recipe)
                    .map(NativeRecipeSource.Entry::id).findFirst()
                    .orElseThrow(() -> unsupported("native recipe is not registered"));
        }
        if (target instanceof net.minecraft.world.item.crafting.Recipe<?> resultRecipe
                && NativeMinecraftCalls.known(ref) && name.equals("getResultItem")) {
            // The preview result is copied and owned, so interpreted code may resize it without
            // touching the recipe's stored output.
            ItemStack output = NativeRecipeSource.output(resultRecipe, registries).copy();
            owned.add(output);
            return output;
        }
        if (target instanceof net.minecraft.world.item.crafting.Recipe<?> experienceRecipe
                && NativeMinecraftCalls.known(ref) && name.equals("getExperience")) {
            return NativeBackendReflection.call(experienceRecipe, name);
        }
        // Handles constructors for placeholders of supported types and stores the result in the
        // placeholder. Item stacks default to count 1; an Identifier made from two strings joins
        // them with a colon, so "ns" and "path" give "ns:path".
        if (name.equals("<init>") && receiver instanceof Allocation allocation) {
            if (allocation.type.equals(net.minecraft.world.item.ItemStack.class.getName()) && args.getFirst() instanceof net.minecraft.world.level.ItemLike item) {
                allocation.value = new net.minecraft.world.item.ItemStack(item, args.size() == 1 ? 1 : integer(args.get(1)));
            } else if (allocation.type.equals(net.minecraft.world.item.ItemStack.class.getName())
                    && args.getFirst() instanceof net.minecraft.core.Holder<?> holder
                    && holder.value() instanceof net.minecraft.world.item.Item holderItem) {
                allocation.value = new net.minecraft.world.item.ItemStack(holderItem,
                        args.size() == 1 ? 1 : integer(args.get(1)));
            } else if (allocation.type.equals(com.talsatia.astralrepository.platform.fluids.FluidStack.class.getName())
                    && args.getFirst() instanceof net.minecraft.world.level.material.Fluid fluid) {
                allocation.value = new com.talsatia.astralrepository.platform.fluids.FluidStack(fluid, integer(args.get(1)));
            } else if (allocation.type.equals(AtomicInteger.class.getName())) {
                allocation.value = new AtomicInteger(args.isEmpty() ? 0 : integer(args.getFirst()));
            } else if (allocation.type.equals(Identifier.class.getName())) {
                allocation.value = Identifier.parse(args.size() == 1
                        ? (String) args.getFirst() : args.getFirst() + ":" + args.get(1));
            } else if (allocation.type.equals(NativeEnchantmentTargets.mutableType()) && args.size() == 1) {
                allocation.value = NativeEnchantmentTargets.mutableCopy(args.getFirst());
            } else {
                throw unsupported("allocation " + allocation.type + ref.descriptor());
            }
            // Constructed objects are owned, so later mutation of counters, stacks or builders is
            // allowed.
            owned.add(allocation.value);
            return null;
        }
        // Calls on a mirrored inventory read and write only its copied slots; getStackInSlot hands
        // back the owned copy itself, so later shrink or grow calls on it are allowed.
        if (items.containsKey(target)) {
            ItemStack[] stacks = items.get(target);
            return switch (name) {
                case "getSlots" -> stacks.length;
                case "getStackInSlot" -> stacks[integer(args.getFirst())];
                case "getSlotLimit" -> ((IItemHandler) target).getSlotLimit(integer(args.getFirst()));
                case "insertItem" -> { outputComponents.add(target); yield insert(
                        target, integer(args.getFirst()), (ItemStack) args.get(1), truth(args.get(2))); }
                case "setStackInSlot" -> {
                    int slot = integer(args.getFirst());
                    // The incoming stack is copied before storing, so the caller's object and the
                    // slot never share state.
                    ItemStack copy = ((ItemStack) args.get(1)).copy();
                    owned.add(copy);
                    stacks[slot] = copy;
                    if (!copy.isEmpty()) outputComponents.add(target);
                    yield null;
                }
                case "isItemValid" -> ((IItemHandler) target).isItemValid(integer(args.getFirst()), (ItemStack) args.get(1));
                default -> throw unsupported("component inventory call " + owner + "." + name + ref.descriptor());
            };
        }
        // Calls on a mirrored tank use only its copy, except capacity, which is read from the live
        // tank.
        if (fluids.containsKey(target)) {
            FluidStack stack = fluids.get(target);
            return switch (name) {
                case "getFluid" -> stack;
                case "isEmpty" -> stack.isEmpty();
                case "getFluidAmount" -> stack.getAmount();
                case "getCapacity" -> call(target, TANK, "getCapacity");
                case "drain", "drainForced" -> {
                    // The amount comes from a numeric argument or the requested stack's amount; a
                    // request for a different fluid drains nothing.
                    int count = args.getFirst() instanceof Number amount ? amount.intValue() : ((FluidStack) args.getFirst()).getAmount();
                    if (args.getFirst() instanceof FluidStack requested && !stack.isEmpty() && !FluidStack.isSameFluidSameComponents(stack, requested)) {
                        yield FluidStack.EMPTY;
                    }
                    int drained = Math.min(count, stack.getAmount());
                    FluidStack result = stack.copyWithAmount(drained);
                    owned.add(result);
                    // The action is compared by name; only EXECUTE changes the copy. Example: 1000
                    // water drained by 250 with EXECUTE returns 250 and leaves 750.
                    if (args.getLast().toString().equals("EXECUTE") && !stack.isEmpty()) {
                        own(stack); stack.shrink(drained);
                    }
                    yield result;
                }
                case "fill", "fillForced" -> {
                    outputComponents.add(target);
                    FluidStack offered = (FluidStack) args.getFirst();
                    // A different fluid is refused with 0. Otherwise room is capacity minus
                    // current amount. Example: capacity 4000 holding 3500, offered 1000, accepts
                    // 500.
                    if (!stack.isEmpty() && !FluidStack.isSameFluidSameComponents(stack, offered)) yield 0;
                    int amount = Math.min(offered.getAmount(), integer(call(target, TANK, "getCapacity")) - stack.getAmount());
                    if (args.getLast().toString().equals("EXECUTE")) {
                        // An executed fill replaces the copy with a new owned stack of the offered
                        // fluid at the summed amount.
                        FluidStack updated = offered.copyWithAmount(stack.getAmount() + amount);
                        owned.add(updated); fluids.put(target, updated);
                    }
                    yield amount;
                }
                default -> throw unsupported("component tank call " + owner + "." + name + ref.descriptor());
            };
        }
        // Read-only stack queries are forwarded to the stack. Mutating calls first require an
        // owned stack, so a live stack is never edited.
        if (target instanceof net.minecraft.world.item.ItemStack stack) {
            return switch (name) {
                case "isEmpty" -> stack.isEmpty();
                case "getItem" -> stack.getItem();
                case "getCount" -> stack.getCount();
                case "getMaxStackSize" -> stack.getMaxStackSize();
                case "isEnchanted", "has", "hasTag", "getTagElement", "getComponentsPatch",
                        "getFoodProperties", "getDamageValue", "getMaxDamage", "isDamageableItem", "getOrDefault",
                        "supportsEnchantment", "isBookEnchantable", "isValidRepairItem", "getBaseRepairCost" ->
                        NativeBackendReflection.call(stack, name, args.toArray());
                case "set", "remove", "setDamageValue", "removeTagKey", "setRepairCost" -> {
                    own(stack); yield NativeBackendReflection.call(stack, name, args.toArray());
                }
                // Burn time needs the tile to be a block entity on a server level and the recipe
                // type passed by the interpreted code.
                case "getBurnTime" -> FuelCompat.burnTicks(
                        stack, (ServerLevel) ((net.minecraft.world.level.block.entity.BlockEntity) tile).getLevel(),
                        ((net.minecraft.world.level.block.entity.BlockEntity) tile).getBlockPos(),
                        (net.minecraft.world.item.crafting.RecipeType<?>) args.getFirst());
                case "hasCraftingRemainingItem" -> !RecipeCompat.remainder(stack).isEmpty();
                // Crafting remainders are copied and owned, so the interpreted code may edit them.
                case "getCraftingRemainingItem" -> { ItemStack copy = RecipeCompat.remainder(stack).copy(); owned.add(copy); yield copy; }
                case "get" -> NativeBackendReflection.call(stack, "get", args.getFirst());
                case "copy", "copyWithCount" -> {
                    ItemStack copy = name.equals("copy") ? stack.copy() : stack.copyWithCount(integer(args.getFirst()));
                    owned.add(copy); yield copy;
                }
                case "is" -> {
                    // Tag and item tests are supported; any other predicate argument is refused.
                    if (args.getFirst() instanceof TagKey<?> tag) {
                        yield stack.is((TagKey<Item>) tag);
                    }
                    if (args.getFirst() instanceof Item item) {
                        yield stack.is(item);
                    }
                    throw unsupported("item predicate " + ref.descriptor());
                }
                case "shrink", "grow", "setCount" -> {
                    // Counts change only on owned stacks, which includes every copied slot and
                    // every copy made here.
                    own(stack);
                    int count = integer(args.getFirst());
                    if (name.equals("shrink")) stack.shrink(count);
                    else if (name.equals("grow")) stack.grow(count);
                    else stack.setCount(count);
                    yield null;
                }
                default -> throw unsupported("item call " + owner + "." + name + ref.descriptor());
            };
        }
        if (target instanceof FluidStack stack) {
            return switch (name) {
                case "isEmpty" -> stack.isEmpty();
                case "getFluid" -> stack.getFluid();
                case "getAmount" -> stack.getAmount();
                case "copy", "copyWithAmount" -> {
                    FluidStack copy = name.equals("copy") ? stack.copy() : stack.copyWithAmount(integer(args.getFirst()));
                    owned.add(copy); yield copy;
                }
                default -> throw unsupported("fluid call " + owner + "." + name + ref.descriptor());
            };
        }
        if (target instanceof net.minecraft.world.level.material.Fluid fluid && name.equals("isSame")) {
            return fluid.isSame((net.minecraft.world.level.material.Fluid) args.getFirst());
        }
        if (target instanceof net.minecraft.world.level.material.Fluid liquid
                && name.equals("is") && NativeMinecraftCalls.known(ref)) {
            return NativeBackendReflection.call(liquid, name, args.toArray());
        }
        // Counters are usable only when this evaluator created them, so no shared live counter is
        // ever advanced.
        if (target instanceof AtomicInteger atomic) {
            if (!owned.contains(atomic)) throw unsupported("access to a non-shadow atomic counter");
            return switch (name) {
                case "get" -> atomic.get();
                case "getAndIncrement" -> atomic.getAndIncrement();
                case "incrementAndGet" -> atomic.incrementAndGet();
                case "addAndGet" -> atomic.addAndGet(integer(args.getFirst()));
                case "getAndAdd" -> atomic.getAndAdd(integer(args.getFirst()));
                case "set" -> { atomic.set(integer(args.getFirst())); yield null; }
                default -> throw unsupported("shadow atomic counter call " + name);
            };
        }
        if (target != null && target.getClass().getName()
                .equals(NativeEnchantmentTargets.mutableType())) {
            if (!owned.contains(target)) {
                throw unsupported("access to a non-shadow enchantment builder");
            }
            // removeIf is emulated by testing each key of a copied key list with the interpreted
            // predicate and setting matching keys to level 0.
            if (name.equals("removeIf") && args.getFirst() instanceof Closure predicate) {
                for (Object key : new ArrayList<>(NativeBackendReflection.list(
                        NativeBackendReflection.call(target, "keySet")))) {
                    if (truth(closure(predicate, List.of(key), depth))) {
                        NativeBackendReflection.call(target, "set", key, 0);
                    }
                }
                return null;
            }
            if (Set.of("set", "upgrade", "getLevel", "toImmutable", "keySet").contains(name)) {
                return NativeBackendReflection.call(target, name, args.toArray());
            }
            throw unsupported("unclassified shadow enchantment builder operation: " + name);
        }
        if (owner.equals(net.minecraft.world.item.DyeColor.class.getName())
                && name.equals("byId") && NativeMinecraftCalls.known(ref)) {
            return NativeBackendReflection.call(net.minecraft.world.item.DyeColor.class, name, args.toArray());
        }
        // Item queries cover crafting remainders, food properties and repair checks; other item
        // calls fall through to later branches.
        if (target instanceof net.minecraft.world.item.Item item) {
            if (name.equals("hasCraftingRemainingItem")) return item.getCraftingRemainder() != null;
            if (name.equals("getCraftingRemainingItem")) return item.getCraftingRemainder();
            if (name.equals("getFoodProperties")) {
                return NativeBackendReflection.call(item, name, args.toArray());
            }
            if (name.equals("isValidRepairItem") && NativeMinecraftCalls.known(ref)) {
                return NativeBackendReflection.call(item, name, args.toArray());
            }
        }
        if (target instanceof net.minecraft.core.Holder<?> holder) {
            if (name.equals("equals")) return holder.equals(args.getFirst());
            if (name.equals("is") && NativeMinecraftCalls.known(ref)) {
                return NativeBackendReflection.call(holder, name, args.toArray());
            }
        }
        if (owner.equals(net.minecraft.world.inventory.AnvilMenu.class.getName())
                && name.equals("calculateIncreasedRepairCost") && NativeMinecraftCalls.known(ref)) {
            return NativeBackendReflection.call(net.minecraft.world.inventory.AnvilMenu.class, name, args.toArray());
        }
        // Enum ordinals are read directly, which lets interpreted switch tables on enums select
        // their branch.
        if (target instanceof Enum<?> enumValue && name.equals("ordinal")) {
            return enumValue.ordinal();
        }
        // Known read-only accessors on immutable game data are forwarded; with no receiver they
        // are called as static methods on the declaring class.
        if (NativeMinecraftCalls.known(ref) && Set.of("nutrition", "saturation", "keySet", "entrySet",
                "getLevel", "definition", "weight", "getMaxLevel", "value", "getComponentType",
                "flightDuration", "explosions", "shape", "colors", "fadeColors", "hasTrail", "hasTwinkle",
                "byId", "byColor", "getEnchantments", "getRarity", "getWeight", "getMinCost", "isCurse",
                "canEnchant", "getAnvilCost", "areCompatible", "isCompatibleWith").contains(name)) {
            if (target != null) return NativeBackendReflection.call(target, name, args.toArray());
            try {
                return NativeBackendReflection.call(Class.forName(owner, false, loader), name, args.toArray());
            } catch (ClassNotFoundException unavailable) {
                throw unsupported("native immutable data contract unavailable: " + owner + "." + name);
            }
        }
        if (Set.of("getAllEffects", "getPotion", "getEffects").contains(name)
                && NativeMinecraftCalls.known(ref)) {
            if (target != null) return NativeBackendReflection.call(target, name, args.toArray());
            try {
                return NativeBackendReflection.call(Class.forName(owner, false, loader), name, args.toArray());
            } catch (ClassNotFoundException unavailable) {
                throw unsupported("native potion data contract unavailable");
            }
        }
        // Only reading methods of NBT classes are forwarded, so compound data cannot be changed
        // through this path.
        if (owner.startsWith("net.minecraft.nbt.") && NativeMinecraftCalls.known(ref)
                && Set.of("getCompound", "getList", "getInt", "getByte", "getBoolean", "getIntArray").contains(name)) {
            return NativeBackendReflection.call(target, name, args.toArray());
        }
        if (target instanceof net.minecraft.world.effect.MobEffectInstance effect) {
            return switch (name) {
                case "getDuration" -> effect.getDuration();
                case "getAmplifier" -> effect.getAmplifier();
                default -> throw unsupported("effect query " + name);
            };
        }
        if (target instanceof Iterable<?> iterable && name.equals("iterator")) return iterable.iterator();
        // Streams start from a copied list, so lambdas run over a detached snapshot and never see
        // later changes to the source.
        if (target instanceof Collection<?> collection && name.equals("stream")) {
            return new ShadowStream(new ArrayList<>(collection));
        }
        if (target instanceof Collection<?> sizedCollection && name.equals("size")) {
            return sizedCollection.size();
        }
        if (target instanceof Collection<?> emptyCollection && name.equals("isEmpty")) {
            return emptyCollection.isEmpty();
        }
        if (target instanceof Map<?, ?> mapValues) {
            return switch (name) {
                case "size" -> mapValues.size();
                case "isEmpty" -> mapValues.isEmpty();
                case "get" -> mapValues.get(args.getFirst());
                case "getOrDefault" -> {
                    if (args.size() != 2) throw unsupported("native map default lookup arity");
                    yield mapValues.containsKey(args.getFirst())
                            ? mapValues.get(args.getFirst()) : args.get(1);
                }
                case "containsKey" -> mapValues.containsKey(args.getFirst());
                case "keySet" -> mapValues.keySet(); case "entrySet" -> mapValues.entrySet();
                // Puts are allowed only on owned maps; at 1024 entries a new key is refused while
                // replacing an existing key still works.
                case "put" -> {
                    if (!owned.contains(mapValues)) throw unsupported("write to a non-shadow native map");
                    if (args.size() != 2 || mapValues.size() >= 1024
                            && !mapValues.containsKey(args.getFirst())) {
                        throw unsupported("shadow native map exceeds1024 entries");
                    }
                    @SuppressWarnings("unchecked") Map<Object, Object> mutable = (Map<Object, Object>) mapValues;
                    yield mutable.put(args.getFirst(), args.get(1));
                }
                default -> throw unsupported("map mutation/query " + name);
            };
        }
        if (target instanceof ShadowStream stream) {
            if (name.equals("toList")) return List.copyOf(stream.values());
            if (name.equals("findFirst")) return stream.values().stream().findFirst();
            // Stream operations run the closures eagerly and return a new ShadowStream, so chained
            // calls each see a fully computed list.
            if (name.equals("filter") && args.getFirst() instanceof Closure predicate) {
                List<Object> result = new ArrayList<>();
                for (Object element : stream.values()) {
                    if (truth(closure(predicate, List.of(element), depth))) result.add(element);
                }
                return new ShadowStream(result);
            }
            if (name.equals("map") && args.getFirst() instanceof Closure mapper) {
                List<Object> result = new ArrayList<>();
                for (Object element : stream.values()) {
                    result.add(closure(mapper, List.of(element), depth));
                }
                return new ShadowStream(result);
            }
            if (name.equals("allMatch") && args.getFirst() instanceof Closure allPredicate) {
                for (Object element : stream.values()) {
                    if (!truth(closure(allPredicate, List.of(element), depth))) return false;
                }
                return true;
            }
            if (name.equals("collect") && args.getFirst() instanceof ShadowCollector collector) {
                if (collector.key() == null) return new ArrayList<>(stream.values());
                Map<Object, Object> result = new LinkedHashMap<>();
                for (Object element : stream.values()) {
                    Object key = closure(collector.key(), List.of(element), depth);
                    Object mapped = closure(collector.value(), List.of(element), depth);
                    // Unlike the first-wins putIfAbsent, any repeated key refuses the whole
                    // collection.
                    if (result.putIfAbsent(key, mapped) != null) {
                        throw unsupported("duplicate native collector key");
                    }
                }
                owned.add(result);
                return result;
            }
            throw unsupported("stream mutation/query " + name);
        }
        // Iteration is read-only; remove and other mutations are refused.
        if (target instanceof Iterator<?> iterator) {
            return switch (name) {
                case "hasNext" -> iterator.hasNext();
                case "next" -> iterator.next();
                default -> throw unsupported("iterator mutation " + name);
            };
        }
        // A random tag element is chosen through choose, with the tag's name as the choice domain.
        if (target instanceof net.minecraft.core.Registry<?> registry && name.equals("getRandomElementOf")
                && args.getLast() == RandomToken.INSTANCE) {
            Optional<? extends net.minecraft.core.HolderSet<?>> entries = registry.get((net.minecraft.tags.TagKey) args.getFirst());
            List<Object> values = entries.isPresent()
                    ? entries.get().stream().map(holder -> (Object) holder).toList() : List.of();
            return choose(((net.minecraft.tags.TagKey<?>) args.getFirst()).toString(), values);
        }
        if (target instanceof net.minecraft.core.Registry<?> tagRegistry && name.equals("getTag")) {
            Optional<? extends net.minecraft.core.HolderSet<?>> entries = tagRegistry.get((net.minecraft.tags.TagKey) args.getFirst());
            // Remembers the tag name for this holder set, so a later random pick on it uses that
            // name as its domain.
            entries.ifPresent(holderSet -> tagDomains.put(holderSet, args.getFirst().toString()));
            return entries;
        }
        if (target instanceof net.minecraft.core.HolderSet<?> holderSet
                && name.equals("getRandomElement") && args.getLast() == RandomToken.INSTANCE) {
            List<Object> entries = holderSet.stream().map(holder -> (Object) holder).toList();
            // Without a recorded tag, the domain is the sorted list of element names, so the same
            // set always gets the same domain.
            String domain = tagDomains.getOrDefault(holderSet, entries.stream()
                    .map(Object::toString).sorted().toList().toString());
            return choose(domain, entries);
        }
        if (owner.equals("net.minecraftforge.registries.IForgeRegistry")
                && name.equals("tags") && args.isEmpty()) {
            return NativeBackendReflection.call(target, name);
        }
        if (owner.equals("net.minecraftforge.registries.tags.ITagManager")
                && name.equals("getTag") && args.size() == 1 && args.getFirst() instanceof net.minecraft.tags.TagKey) {
            Object tagValues = NativeBackendReflection.call(target, name, args.getFirst());
            tagDomains.put(tagValues, args.getFirst().toString());
            return tagValues;
        }
        // Random picks from tag objects are emulated only when the random marker is the argument,
        // again keyed by recorded tag or sorted elements.
        if (owner.equals("net.minecraftforge.registries.tags.ITag") && name.equals("getRandomElement")
                && args.size() == 1 && args.getFirst() == RandomToken.INSTANCE
                && target instanceof Iterable<?> tagIterable) {
            List<Object> entries = new ArrayList<>();
            for (Object element : tagIterable) entries.add(element);
            return choose(tagDomains.getOrDefault(tagIterable, entries.stream()
                    .map(Object::toString).sorted().toList().toString()), entries);
        }
        if (target instanceof Optional<?> optional) {
            if (name.equals("isEmpty")) return optional.isEmpty();
            if (name.equals("isPresent")) return optional.isPresent();
            // orElse returns the argument when the optional is empty or holds null, else the held
            // value.
            if (name.equals("orElse")) return optional.orElse(null) == null ? args.getFirst() : optional.get();
            if (name.equals("ifPresent") && args.getFirst() instanceof Closure closure) {
                if (optional.isPresent()) closure(closure, List.of(optional.get()), depth);
                return null;
            }
            if ((name.equals("map") || name.equals("flatMap"))
                    && args.getFirst() instanceof Closure mapping) {
                // An empty optional short-circuits without running the mapper, as the library
                // does.
                if (optional.isEmpty()) return Optional.empty();
                Object result = closure(mapping, List.of(optional.get()), depth);
                if (name.equals("map")) return Optional.ofNullable(result);
                // flatMap must return an optional; any other result is refused.
                if (result instanceof Optional) return result;
                throw unsupported("native Optional.flatMap returned a non-optional value");
            }
        }
        if (owner.equals("com.talsatia.astralrepository.platform.items.ItemHandlerHelper")
                && name.equals("insertItem")) {
            outputComponents.add(args.getFirst());
            ItemStack remainder = ((ItemStack) args.get(1)).copy();
            owned.add(remainder);
            ItemStack[] stacks = items.get(args.getFirst());
            if (stacks == null) throw unsupported("foreign native output inventory");
            for (int slot = 0; slot < stacks.length && !remainder.isEmpty(); slot++) {
                remainder = insert(args.getFirst(), slot, remainder, truth(args.getLast()));
            }
            return remainder;
        }
        // Answers with the first non-empty copied stack, or a fresh owned empty stack when all
        // slots are empty.
        if (owner.equals("com.hrznstudio.titanium.util.ItemHandlerUtil") && name.equals("getFirstItem")) {
            ItemStack[] stacks = items.get(args.getFirst());
            if (stacks == null) throw unsupported("foreign native item query");
            return Arrays.stream(stacks).filter(candidate -> !candidate.isEmpty())
                    .findFirst().orElseGet(this::emptyItem);
        }
        if (owner.equals("com.hrznstudio.titanium.util.InventoryUtil") && name.equals("getStacks")) {
            ItemStack[] stacks = items.get(args.getFirst());
            if (stacks == null) throw unsupported("foreign native item query");
            // Returns the non-empty copied stacks themselves, not copies, so edits through them
            // reach the slots.
            return Arrays.stream(stacks).filter(candidate -> !candidate.isEmpty()).toList();
        }
        if (target instanceof List<?> listValues) {
            return switch (name) {
                case "get" -> listValues.get(integer(args.getFirst()));
                case "size" -> listValues.size();
                case "isEmpty" -> listValues.isEmpty();
                default -> throw unsupported("collection mutation/query " + owner + "." + name);
            };
        }
        // Pairs and map entries share one tuple view: left means key and right means value.
        if (target instanceof Map.Entry<?, ?> tuple) {
            return switch (name) {
                case "getLeft", "getKey" -> tuple.getKey();
                case "getRight", "getValue" -> tuple.getValue();
                case "getIntValue" -> ((Number) tuple.getValue()).intValue();
                default -> throw unsupported("tuple mutation " + name);
            };
        }
        if (owner.equals("org.apache.commons.lang3.tuple.Pair") && name.equals("of")) {
            // Built pairs are immutable entries, which is what fuel() expects back from the native
            // fuel method.
            return new AbstractMap.SimpleImmutableEntry<>(args.getFirst(), args.get(1));
        }
        if (owner.equals("java.util.Collections") && name.equals("singletonList")) return List.of(args.getFirst());
        if (owner.equals("java.util.Collections") && name.equals("singletonMap") && args.size() == 2) {
            return Map.of(args.getFirst(), args.get(1));
        }
        // Collectors are recorded as ShadowCollector markers and only applied when a ShadowStream
        // is collected.
        if (owner.equals("java.util.stream.Collectors") && name.equals("toList") && args.isEmpty()) {
            return new ShadowCollector(null, null);
        }
        if (owner.equals("java.util.stream.Collectors") && name.equals("toMap")
                && args.size() == 2 && args.getFirst() instanceof Closure keyMapper
                && args.get(1) instanceof Closure valueMapper) {
            return new ShadowCollector(keyMapper, valueMapper);
        }
        if (owner.equals("java.util.Arrays") && name.equals("asList") && args.getFirst() instanceof ShadowArray array) {
            // The list is a view over the shadow array's backing array, so set calls on it write
            // the array.
            return Arrays.asList(array.values);
        }
        if (owner.startsWith("[") && name.equals("clone") && args.isEmpty() && target != null
                && target.getClass().isArray()) {
            // Cloning a real array gives a ShadowArray, so the clone can be written where the
            // source could not.
            ShadowArray copy = new ShadowArray(Array.getLength(target));
            for (int index = 0; index < copy.values.length; index++) {
                copy.values[index] = Array.get(target, index);
            }
            return copy;
        }
        if (target instanceof Closure closure && name.equals("test")) {
            return closure(closure, args, depth);
        }
        // Registry suppliers from the platform or Forge registries are resolved directly.
        if (target instanceof Supplier<?> supplier && (owner.startsWith(
                "com.talsatia.astralrepository.platform.registries.")
                || owner.startsWith("net.minecraftforge.registries."))) {
            return supplier.get();
        }
        if (owner.equals("com.hrznstudio.titanium.fluid.TitaniumFluidInstance") && name.equals("getSourceFluid")) {
            return call(target, owner, name);
        }
        // Only intValue and longValue are answered for boxed numbers.
        if (target instanceof Number number) {
            return switch (name) {
                case "intValue" -> number.intValue();
                case "longValue" -> number.longValue();
                default -> throw unsupported("numeric call " + name);
            };
        }
        if (owner.equals("java.lang.Math")) {
            // min and max keep the argument type their descriptor names, so floats keep their
            // fractions and ints stay int.
            char type = ref.descriptor().charAt(1);
            // Floating min and max compute in double and narrow to float for F descriptors.
            // Example: Math.min(1.5f, 2.5f) gives 1.5f.
            if ((name.equals("min") || name.equals("max")) && (type == 'F' || type == 'D')) {
                double first = ((Number) args.getFirst()).doubleValue(), second = ((Number) args.get(1)).doubleValue();
                double value = name.equals("min") ? Math.min(first, second) : Math.max(first, second);
                return type == 'F' ? (Number) (float) value : value;
            }
            return switch (name) {
                case "min" -> type == 'I' ? (Number) (int) Math.min(number(args.getFirst()), number(args.get(1)))
                        : Math.min(number(args.getFirst()), number(args.get(1)));
                case "max" -> type == 'I' ? (Number) (int) Math.max(number(args.getFirst()), number(args.get(1)))
                        : Math.max(number(args.getFirst()), number(args.get(1)));
                case "pow" -> Math.pow(((Number) args.getFirst()).doubleValue(), ((Number) args.get(1)).doubleValue());
                default -> throw unsupported("math call " + name);
            };
        }
        // Equality is answered directly only for items, identifiers, strings and numbers.
        if (name.equals("equals") && (target instanceof Item || target instanceof Identifier
                || target instanceof String || target instanceof Number)) {
            return target.equals(args.getFirst());
        }
        if (target instanceof Identifier location && name.equals("toString")) return location.toString();
        if (owner.equals("java.lang.Integer") && name.equals("valueOf")) return integer(args.getFirst());
        if ((owner.equals("net.minecraftforge.common.ForgeHooks")
                || owner.equals("com.talsatia.astralrepository.platform.common.CommonHooks"))
                && name.equals("getBurnTime") && args.size() == 2 && args.getFirst() instanceof net.minecraft.world.item.ItemStack
                && (args.get(1) == null || args.get(1) instanceof RecipeType<?>)) {
            // Burn time lookups with a null or typed recipe type run as static calls on the live
            // helper.
            return pure(ref, args);
        }
        if (owner.equals("com.hrznstudio.titanium.component.bundle.LockableInventoryBundle")
                && name.equals("getInventory")) {
            return call(target, owner, name);
        }
        if ((owner.equals("com.buuz135.industrial.utils.ItemStackUtils") && name.equals("getOreTag"))
                || (owner.equals("com.buuz135.industrial.fluid.OreTitaniumFluidType")
                && (name.equals("getFluidTag") || name.equals("getFluidWithTag")))) {
            Object pureValue = pure(ref, args);
            // Stacks returned by the pure helpers are registered as owned, so interpreted code may
            // resize them.
            if (pureValue instanceof ItemStack || pureValue instanceof com.talsatia.astralrepository.platform.fluids.FluidStack) owned.add(pureValue);
            return pureValue;
        }
        if (owner.equals("com.buuz135.industrial.fluid.OreTitaniumFluidType")
                && name.equals("getOutputDust")) {
            // In the output probe, buffers start empty, so a zero-amount input answers with an
            // empty stack instead of resolving a tag.
            if (roleProbe && !args.isEmpty()
                    && MekanismResourceSupport.amount(args.getFirst()) == 0L) {
                return emptyItem();
            }
            // The output tag is derived from the fluid tag with the string replacement found in
            // getOutputDust's own body, then resolved with the helper's preferred item; the result
            // is copied and owned.
            String tag = (String) pure(new NativeBytecode.Reference(
                    184, owner, "getFluidTag",
                    "(L" + com.talsatia.astralrepository.platform.fluids.FluidStack.class
                            .getName().replace('.', '/') + ";)Ljava/lang/String;"), args);
            TagKey<Item> outputTag = TagKey.create(
                    net.minecraft.core.registries.Registries.ITEM,
                    Identifier.parse(nativeReplacement(owner, name, tag)));
            Object pureValue = pure(new NativeBytecode.Reference(
                    184, "com.hrznstudio.titanium.util.TagUtil", "getItemWithPreference",
                    "(Lnet/minecraft/tags/TagKey;)Lnet/minecraft/world/item/ItemStack;"), List.of(outputTag));
            ItemStack copy = ((ItemStack) pureValue).copy();
            owned.add(copy);
            return copy;
        }
        if (owner.equals(Identifier.class.getName()) && name.equals("parse")) {
            return Identifier.parse((String) args.getFirst());
        }
        // Any other method of the entry type or an Industrial class is interpreted, except
        // constructors; depth was already raised by the caller.
        if ((owner.equals(entryType.getName()) || owner.startsWith("com.buuz135.industrial."))
                && !name.equals("<init>")) {
            return execute(owner, name, ref.descriptor(), target, args, depth);
        }
        throw unsupported("native call " + owner + "." + name + ref.descriptor());
    }

    /**
     * Returns value with the first String.replace found in the named method's body whose two
     * preceding instructions are string constants. Example: constants "a" and "b" turn "xa" into
     * "xb". A method with no such pattern is refused.
     */
    private String nativeReplacement(String owner, String name, String value) {
        try {
            for (NativeBytecode.Method method : NativeBytecode.inspect(Class.forName(owner, false, loader)).methods()) {
                if (!method.name().equals(name)) continue;
                List<NativeBytecode.Instruction> code = method.instructions();
                for (int index = 2; index < code.size(); index++) {
                    NativeBytecode.Reference call = code.get(index).reference();
                    if (call != null && call.owner().equals("java.lang.String")
                            && call.name().equals("replace")
                            && code.get(index - 2).constant() instanceof String from
                            && code.get(index - 1).constant() instanceof String to) {
                        return value.replace(from, to);
                    }
                }
            }
        } catch (ClassNotFoundException absent) {
            throw unsupported("native data helper unavailable: " + owner);
        }
        throw unsupported("native data helper has no direct immutable string replacement: " + owner + "." + name);
    }

    /**
     * Merges offered into one copied slot and returns what did not fit. A different item or
     * components returns the whole offer; room is the slot limit capped by the max stack size.
     * Example: slot holds 60 of limit 64, offer 10, so 4 go in and 6 come back.
     */
    private ItemStack insert(Object owner, int slot, ItemStack offered, boolean simulate) {
        ItemStack[] stacks = items.get(owner);
        ItemStack before = stacks[slot];
        if (!before.isEmpty() && !ItemStack.isSameItemSameComponents(before, offered)) return offered.copy();
        int capacity = Math.min(((IItemHandler) owner).getSlotLimit(slot), offered.getMaxStackSize());
        int count = Math.max(0, Math.min(offered.getCount(), capacity - before.getCount()));
        // A simulated insert computes the same remainder but leaves the slot unchanged.
        if (!simulate && count > 0) {
            ItemStack updated = offered.copyWithCount(before.getCount() + count);
            owned.add(updated); stacks[slot] = updated;
        }
        // The remainder is always a fresh owned copy, even when empty or the full offer.
        ItemStack rest = offered.copyWithCount(offered.getCount() - count);
        owned.add(rest); return rest;
    }

    private ItemStack emptyItem() {
        // A fresh owned air stack, unlike the shared EMPTY constant that own() refuses to let code
        // mutate.
        ItemStack empty = new ItemStack(net.minecraft.world.item.Items.AIR, 0);
        owned.add(empty);
        return empty;
    }

    /**
     * Calls a static helper on the live class reflectively; the method name is resolved through
     * NativeMinecraftCalls, and linkage or lookup failures become refusals.
     */
    private Object pure(NativeBytecode.Reference ref, List<Object> args) {
        try {
            Class<?> owner = Class.forName(ref.owner(), false, loader);
            return NativeBackendReflection.call(owner, NativeMinecraftCalls.name(ref), args.toArray());
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            throw unsupported("pure native data contract unavailable: " + ref.owner() + "." + ref.name());
        }
    }

    /**
     * Finds the lambda body in its class or supertypes, places captured values ahead of supplied
     * ones, and for instance bodies takes the first argument as receiver before calling invoke.
     */
    private Object closure(Closure closure, List<Object> supplied, int depth) {
        try {
            NativeBytecode.Reference implementation = closure.implementation();
            NativeBytecode.Method method = NativeBytecode.hierarchy(Class.forName(
                            implementation.owner(), false, loader)).stream()
                    .flatMap(shape -> shape.methods().stream())
                    .filter(candidate -> candidate.name().equals(implementation.name())
                            && candidate.descriptor().equals(implementation.descriptor()))
                    .findFirst().orElseThrow(() -> unsupported(
                            "native lambda declaration unavailable: "
                                    + implementation.owner() + "." + implementation.name()));
            List<Object> args = new ArrayList<>(closure.captured());
            args.addAll(supplied);
            Object target = null;
            if ((method.access() & Modifier.STATIC) == 0) {
                if (args.isEmpty()) throw unsupported("unbound native lambda receiver");
                target = args.removeFirst();
            }
            return invoke(implementation, target, args, depth + 1);
        } catch (ClassNotFoundException unavailable) {
            throw unsupported("native lambda class unavailable");
        }
    }

    /**
     * Ids are domain#n, where n counts samples of that domain from 1. Example: the first sample of
     * tag T is T#1 and the second T#2. All alternatives are recorded even when empty, and a forced
     * index outside the list is refused.
     */
    private Optional<Object> choose(String domain, List<Object> values) {
        if (values.size() > 256) throw unsupported("native tag-choice alternatives exceed256");
        String id = domain + "#" + choiceOccurrences.merge(domain, 1, Integer::sum);
        choices.put(id, values);
        // An empty alternative list records the choice but answers an empty optional.
        if (values.isEmpty()) return Optional.empty();
        int selected = forcedChoices.getOrDefault(id, 0);
        if (selected < 0 || selected >= values.size()) {
            throw unsupported("invalid native symbolic tag choice");
        }
        return Optional.of(values.get(selected));
    }

    /**
     * Splits a method descriptor's parameter list into one type string per parameter. Example:
     * (I[JLjava/lang/String;)V gives I, [J and Ljava/lang/String;.
     */
    private static List<String> arguments(String descriptor) {
        List<String> result = new ArrayList<>();
        int index = 1;
        while (descriptor.charAt(index) != ')') {
            int start = index;
            while (descriptor.charAt(index) == '[') index++;
            // An object type runs to its semicolon, and array prefixes stay attached to their
            // element type.
            if (descriptor.charAt(index++) == 'L') index = descriptor.indexOf(';', index) + 1;
            result.add(descriptor.substring(start, index));
        }
        return result;
    }

    /**
     * Turns a byte offset into a list index; an offset missing from the map is refused.
     */
    private static int jump(Map<Integer, Integer> offsets, int offset) {
        Integer index = offsets.get(offset);
        if (index == null) throw unsupported("invalid native branch target");
        return index;
    }

    /**
     * Placeholders are replaced by their constructed value; a placeholder whose constructor has
     * not run yet gives null.
     */
    private static Object unwrap(Object value) {
        return value instanceof Allocation allocation ? allocation.value : value;
    }

    private static Object pop(List<Object> stack) {
        if (stack.isEmpty()) throw unsupported("invalid native operand stack");
        return stack.removeLast();
    }

    /**
     * Booleans count as 1 or 0, matching how the JVM stores them as ints.
     */
    private static long number(Object value) {
        if (value instanceof Boolean flag) return flag ? 1 : 0;
        if (value instanceof Number number) return number.longValue();
        throw unsupported("non-numeric native operand");
    }

    /**
     * Values outside the int range throw ArithmeticException instead of wrapping.
     */
    private static int integer(Object value) {
        return Math.toIntExact(number(value));
    }

    private static boolean truth(Object value) {
        return number(value) != 0;
    }

    /** Mutation is legal only for evaluator-owned copies. */
    private void own(Object value) {
        // The shared EMPTY constants are refused even if they were ever added to the owned set,
        // since mutating them would affect every user of those constants.
        if (!owned.contains(value) || value == ItemStack.EMPTY
                || value == com.talsatia.astralrepository.platform.fluids.FluidStack.EMPTY) {
            throw unsupported("attempted mutation outside shadow resource storage");
        }
    }

    /**
     * Reflective no-argument call on a live component with the given declaring class; only reading
     * calls are passed through it.
     */
    private static Object call(Object target, String owner, String method) {
        return IndustrialForegoingBackend.call(target, owner, method);
    }

    /**
     * Every refusal is this exception type, which subprocessInputs catches and the other entry
     * points leave to their callers.
     */
    private static UnsupportedOperationException unsupported(String reason) {
        return new UnsupportedOperationException("Titanium finite evaluator: " + reason);
    }
}
