/*
 * Adapts a native machine backend to the crafting system's resource-processing contract, turning
 * backend machines and recipes into planner recipes and running planned jobs on the physical
 * machines. recipes() rebuilds the map of Binding objects keyed by generated recipe id.
 * sourceRecipes, workstationLabel, supports and start all resolve ids through that map, so ids
 * produced before the latest rebuild no longer resolve. start() validates the machine and its
 * ports and returns an Attempt, which across repeated polls inserts inputs, delivers supplemental
 * fuel, extracts output above recorded baselines and takes back unused inputs. The uncertain set
 * of machine identities is shared by every plan copy and every attempt, and a machine added to it
 * is refused by supports and start from then on.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKeyCodec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeMachineAdapter implements ResourceProcessingAdapter {
    private final NativeMachineBackend backend;
    /**
     * The backend recipe a generated id resolves to, whether the job may return less output than
     * planned (true for chance outputs), and the display label of the machines that accept it.
     */
    private record Binding(NativeMachineBackend.Recipe recipe, boolean shortOutput, String workstation) {}
    /**
     * Keyed by generated recipe id and cleared at the start of every recipes() call, so only ids
     * from the latest catalog build resolve.
     */
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    /**
     * Insertion-ordered and bounded to 128 keys by requestOutput; it stays empty when the backend
     * does not use requested outputs.
     */
    private final LinkedHashSet<ResourceKey> requestedOutputs = new LinkedHashSet<>();
    /**
     * Identities of machines whose contents could not be confirmed after a failed insert or
     * extract. The copy constructor shares this set by reference, so a mark made through any plan
     * copy applies everywhere.
     */
    private final Set<Object> uncertain;

    public NativeMachineAdapter(NativeMachineBackend backend) {
        this.backend = Objects.requireNonNull(backend);
        this.uncertain = new java.util.HashSet<>();
    }
    /**
     * Builds the copy used by capturePlan. Bindings and requested outputs are copied into new
     * collections, so a later recipes() call on this adapter leaves the captured plan's ids
     * resolvable.
     */
    private NativeMachineAdapter(NativeMachineAdapter source) {
        this.backend = source.backend;
        this.uncertain = source.uncertain;
        this.bindings.putAll(source.bindings);
        this.requestedOutputs.addAll(source.requestedOutputs);
    }
    @Override public ResourceProcessingAdapter capturePlan() { return new NativeMachineAdapter(this); }

    @Override public void requestOutput(ResourceKey output) {
        // A duplicate returns early and keeps its original position. Adding a 129th distinct key
        // evicts the oldest one, so the set keeps the 128 most recently first-requested keys.
        if (!backend.usesRequestedOutputs() || requestedOutputs.contains(output)) return;
        requestedOutputs.add(output);
        if (requestedOutputs.size() > 128) requestedOutputs.remove(requestedOutputs.iterator().next());
    }
    @Override public void requestOutput(CraftingService.NetworkAccess access, ResourceKey output) {
        // The request is recorded only while at least one valid machine is reachable through the
        // network's workstations.
        if (backend.usesRequestedOutputs() && !machines(access).isEmpty()) requestOutput(output);
    }
    /**
     * Resolves every workstation position and keeps only valid machines. It de-duplicates them by
     * identity, so a machine found at several positions appears once, at the place of the first
     * position seen.
     */
    private List<NativeMachineBackend.Machine> machines(CraftingService.NetworkAccess access) {
        Map<Object, NativeMachineBackend.Machine> result = new LinkedHashMap<>();
        for (GlobalPos position : access.workstations()) {
            NativeMachineBackend.Machine candidate = backend.machine(access, position);
            if (candidate != null && candidate.valid()) result.putIfAbsent(candidate.identity(), candidate);
        }
        return List.copyOf(result.values());
    }
    /**
     * Returns a three-part list: each host's identity with its catalog state, the network's stored
     * resource keys, and the requested plus exposed product keys. The last two parts are empty
     * when the backend does not use them or no valid machine is present.
     */
    @Override public Object catalogState(CraftingService.NetworkAccess access) {
        List<NativeMachineBackend.Machine> machines = machines(access);
        List<List<Object>> hosts = machines.stream().map(machine -> List.of(machine.identity(), machine.catalogState())).toList();
        Set<ResourceKey> desired = new java.util.HashSet<>();
        if (backend.usesRequestedOutputs() && !machines.isEmpty()) {
            desired.addAll(requestedOutputs);
            for (ItemStack product : access.exposedProducts()) if (!product.isEmpty()) desired.add(new ItemKey(product));
        }
        return List.of(hosts,
                backend.usesUnlistedStock() && !machines.isEmpty() ? Set.copyOf(access.resourceSnapshot().keySet()) : Set.of(),
                Set.copyOf(desired));
    }
    @Override public List<CraftRecipe<ResourceKey>> recipes(CraftingService.NetworkAccess access) {
        // Clearing first makes node ids from an earlier build resolve to nothing, so supports then
        // returns false and start returns null for them.
        bindings.clear();
        List<CraftRecipe<ResourceKey>> result = new ArrayList<>();
        List<NativeMachineBackend.Machine> machines = machines(access);
        Map<List<Integer>, String> labels = new HashMap<>();
        // Emits one planner recipe per backend recipe, per possible output and per seed variant of
        // that recipe for that output.
        for (NativeMachineBackend.Recipe original : backend.recipes(access, machines, List.copyOf(requestedOutputs))) for (Map.Entry<ResourceKey, Long> output : original.possible().entrySet()) for (NativeMachineBackend.Recipe recipe : seedVariants(original, output.getKey())) {
            // Lists the indexes of the machines that accept this variant. Labels are cached by
            // that index list, so each distinct host set is named only once per build.
            List<Integer> hosts = java.util.stream.IntStream.range(0, machines.size()).filter(index -> machines.get(index).accepts(recipe)).boxed().toList();
            String workstation = labels.computeIfAbsent(hosts, key -> workstation(access, key.stream().map(machines::get).toList()));
            // The host index list is part of the process string, so recipes accepted by different
            // machine sets stay apart.
            String process = "native/" + backend.id() + "/" + recipe.process() + "/hosts/" + hosts;
            // An output with no positive guaranteed amount counts as a chance output. Its count
            // then comes from the possible map, and its binding is marked as allowed to return
            // short output.
            boolean chance = recipe.guaranteed().getOrDefault(output.getKey(), 0L) <= 0L;
            long count = chance ? output.getValue() : recipe.guaranteed().get(output.getKey());
            // Sums the counts of inputs that accept this output as an alternative; addExact throws
            // ArithmeticException on overflow.
            long selfInput = recipe.inputs().stream().filter(input -> input.alternatives().contains(output.getKey())).mapToLong(CraftRecipe.Ingredient::count).reduce(0, Math::addExact);
            // output that the recipe consumes itself is carried as seed rather than counted as yield
            long seed = !chance && count > selfInput ? selfInput : 0L;
            // The middle part is 24 hex characters hashed from the recipe's content, so identical
            // content yields the same id across rebuilds. The backend's recipe id is appended at
            // the end.
            String id = "astral_repository:native/" + backend.id() + "/" + fingerprint(access, recipe, output.getKey()) + "/" + recipe.id();
            // A repeated id, for example two variants whose fingerprints match, keeps only the
            // first recipe and binding.
            if (bindings.containsKey(id)) continue;
            // Worked example: a guaranteed output of 4 with 1 of it also consumed as input gives
            // seed 1 and a yield of 3. A guaranteed 1 against an input of 1 gives seed 0 and a
            // yield of 1.
            result.add(new CraftRecipe<>(id, output.getKey(), count - seed, process, recipe.inputs(), 0, recipe.durationTicks(), seed));
            bindings.put(id, new Binding(recipe, chance || recipe.chanceOutput(), workstation));
        }
        return List.copyOf(result);
    }
    /**
     * When the output's guaranteed amount exceeds what the recipe consumes of it, every input that
     * has several alternatives including the output is split in two. One half demands only the
     * output, the other demands the remaining alternatives. The variants are the cross product of
     * these choices, so two such inputs yield four variants.
     */
    private static List<NativeMachineBackend.Recipe> seedVariants(NativeMachineBackend.Recipe recipe, ResourceKey output) {
        long maximum = recipe.inputs().stream().filter(input -> input.alternatives().contains(output)).mapToLong(CraftRecipe.Ingredient::count).reduce(0, Math::addExact);
        // With no self-consumed amount, or a guaranteed amount that does not exceed it, recipes()
        // computes a seed of 0 anyway, so no split is needed.
        if (maximum == 0L || recipe.guaranteed().getOrDefault(output, 0L) <= maximum) return List.of(recipe);
        List<List<CraftRecipe.Ingredient<ResourceKey>>> variants = new ArrayList<>(); variants.add(List.of());
        for (CraftRecipe.Ingredient<ResourceKey> input : recipe.inputs()) {
            List<CraftRecipe.Ingredient<ResourceKey>> choices = List.of(input);
            if (input.alternatives().size() > 1 && input.alternatives().contains(output)) choices = List.of(
                    new CraftRecipe.Ingredient<>(List.of(output), input.count(), input.tag()),
                    new CraftRecipe.Ingredient<>(input.alternatives().stream().filter(key -> !key.equals(output)).toList(), input.count(), input.tag()));
            // Falls back to the unsplit recipe once the product would pass 8192 variants; the long
            // cast keeps the multiplication from overflowing int.
            if ((long) variants.size() * choices.size() > 8192L) return List.of(recipe);
            List<List<CraftRecipe.Ingredient<ResourceKey>>> expanded = new ArrayList<>();
            for (List<CraftRecipe.Ingredient<ResourceKey>> prefix : variants) for (CraftRecipe.Ingredient<ResourceKey> choice : choices) {
                List<CraftRecipe.Ingredient<ResourceKey>> next = new ArrayList<>(prefix); next.add(choice); expanded.add(List.copyOf(next));
            }
            variants = expanded;
        }
        // Each variant copies every field of the original except its input list.
        return variants.stream().map(inputs -> new NativeMachineBackend.Recipe(recipe.id(), recipe.process(), inputs, recipe.guaranteed(), recipe.possible(),
                recipe.durationTicks(), recipe.timeoutTicks(), recipe.nativeRecipe(), recipe.chanceOutput(), recipe.sourceRecipes())).toList();
    }
    /**
     * An id without a binding maps to a set holding only itself.
     */
    @Override public Set<String> sourceRecipes(String id) {
        Binding binding = bindings.get(id); return binding == null ? Set.of(id) : binding.recipe().sourceRecipes();
    }
    @Override public String workstationLabel(CraftingService.NetworkAccess access, String recipe) {
        Binding binding = bindings.get(recipe); return binding == null ? "" : binding.workstation();
    }
    /**
     * For each machine, the block entity comes from the live instance, or else from the first
     * loaded claimed position that has one. Machines without a block entity add no name. The
     * TreeSet sorts and de-duplicates the names, and at most three are joined with " or ". The
     * result is empty when no name was found.
     */
    private String workstation(CraftingService.NetworkAccess access, List<NativeMachineBackend.Machine> machines) {
        Set<String> names = new TreeSet<>();
        for (NativeMachineBackend.Machine machine : machines) {
            BlockEntity entity = machine.instance() instanceof BlockEntity live ? live : null;
            if (entity == null) for (GlobalPos position : machine.claimedPositions()) {
                var level = access.level().getServer().getLevel(position.dimension());
                if (level == null || !level.hasChunkAt(position.pos())) continue;
                entity = level.getBlockEntity(position.pos());
                if (entity != null) break;
            }
            if (entity == null) continue;
            Block block = entity.getBlockState().getBlock();
            String name = block.getName().getString();
            // A name that is still an untranslated key starting with "block." is replaced by the
            // title-cased registry path, so "fluid_extractor" becomes "Fluid Extractor".
            if (name.startsWith("block.")) name = title(BuiltInRegistries.BLOCK.getKey(block).getPath());
            names.add(name);
        }
        String mod = switch (backend.id()) {
            case "industrialforegoing", "industrialforegoing_generators", "industrialforegoing_brewing" -> "Industrial Foregoing";
            case "immersiveengineering" -> "Immersive Engineering";
            case "enderio" -> "Ender IO";
            // Other backends are shown by their title-cased id, so an id such as "my_mod" shows as
            // "My Mod".
            default -> title(backend.id());
        };
        return names.isEmpty() ? "" : mod + " / " + String.join(" or ", names.stream().limit(3).toList());
    }
    /**
     * Splits on spaces, underscores and slashes, skips the empty pieces left by doubled
     * separators, and upper-cases only the first letter of each word. The rest of each word is
     * left unchanged.
     */
    private static String title(String value) {
        StringBuilder result = new StringBuilder();
        for (String word : value.replace('_', ' ').replace('/', ' ').split(" ")) if (!word.isEmpty()) {
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
    /**
     * Builds a canonical text and hashes it. The text holds the process, the duration, the output,
     * the sorted source recipes, the inputs in their given order with sorted alternatives, and the
     * sorted guaranteed and possible entries. It keeps the first 12 bytes of the SHA-256 digest as
     * 24 hex characters. Reordering the inputs changes the result.
     */
    private static String fingerprint(CraftingService.NetworkAccess access, NativeMachineBackend.Recipe recipe, ResourceKey output) {
        java.util.function.Function<ResourceKey, String> key = value -> canonical(ResourceKeyCodec.save(value, access.level().registryAccess()));
        StringBuilder value = new StringBuilder(recipe.process()).append('/').append(recipe.durationTicks()).append('/').append(key.apply(output));
        value.append('/').append(recipe.sourceRecipes().stream().sorted().toList());
        for (CraftRecipe.Ingredient<ResourceKey> input : recipe.inputs()) value.append('|').append(input.count()).append(':')
                .append(input.alternatives().stream().map(key).sorted().toList());
        recipe.guaranteed().entrySet().stream().map(entry -> key.apply(entry.getKey()) + "=" + entry.getValue()).sorted().forEach(value::append);
        value.append('/'); recipe.possible().entrySet().stream().map(entry -> key.apply(entry.getKey()) + "=" + entry.getValue()).sorted().forEach(value::append);
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.toString().getBytes(StandardCharsets.UTF_8)), 0, 12); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("SHA-256 unavailable", impossible); }
    }
    /**
     * Sorts compound keys so tag key order does not affect the text, while list elements keep
     * their order.
     */
    private static String canonical(Tag tag) {
        if (tag instanceof CompoundTag compound) return compound.keySet().stream().sorted().map(key -> key + ":" + canonical(compound.get(key))).toList().toString();
        if (tag instanceof ListTag list) {
            List<String> values = new ArrayList<>(); for (Tag value : list) values.add(canonical(value)); return values.toString();
        }
        return tag.toString();
    }
    /**
     * Hashes the canonical state text the same way as the recipe fingerprint, giving 24 hex
     * characters.
     */
    public static String profile(ServerLevel level, Object value) {
        String serialized = state(level, value);
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(serialized.getBytes(StandardCharsets.UTF_8)), 0, 12); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("SHA-256 unavailable", impossible); }
    }
    /**
     * Turns a limited set of value types into deterministic text. Maps and sets are sorted so
     * iteration order does not matter, other collections keep their order, and this mod's records
     * recurse through their component accessors. Any other type throws IllegalArgumentException.
     */
    private static String state(ServerLevel level, Object value) {
        if (value == null) return "null";
        if (value instanceof ResourceKey key) return canonical(ResourceKeyCodec.save(key, level.registryAccess()));
        // A stack of three items becomes "3*" followed by its item key's canonical tag text.
        if (value instanceof ItemStack stack) return stack.isEmpty() ? "empty" : stack.getCount() + "*" + state(level, new ItemKey(stack));
        if (value instanceof Tag tag) return canonical(tag);
        if (value instanceof BlockState state) return String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())) + state.getValues().map(entry -> entry.property().getName() + "="
                + propertyValue(entry.property(), entry.value())).sorted().toList();
        if (value instanceof Map<?, ?> map) return map.entrySet().stream().map(entry -> state(level, entry.getKey()) + "="
                + state(level, entry.getValue())).sorted().toList().toString();
        if (value instanceof Set<?> set) return set.stream().map(entry -> state(level, entry)).sorted().toList().toString();
        // The Set branch comes first, so only non-set collections reach here and keep their
        // element order.
        if (value instanceof java.util.Collection<?> collection) return collection.stream().map(entry -> state(level, entry)).toList().toString();
        // Only record classes whose name starts with this mod's package prefix are read
        // reflectively; other records fall through to the checks below.
        if (value.getClass().isRecord() && value.getClass().getName().startsWith("com.talsatia.astralrepository.")) {
            List<String> fields = new ArrayList<>();
            for (java.lang.reflect.RecordComponent component : value.getClass().getRecordComponents()) try {
                java.lang.reflect.Method accessor = component.getAccessor(); accessor.setAccessible(true);
                fields.add(component.getName() + "=" + state(level, accessor.invoke(value)));
            } catch (ReflectiveOperationException unavailable) { throw new IllegalArgumentException("Native profile record unavailable", unavailable); }
            return value.getClass().getName() + fields;
        }
        // Leaf types whose toString text is used directly.
        if (value instanceof Number || value instanceof Boolean || value instanceof CharSequence || value instanceof Enum<?>
                || value instanceof net.minecraft.resources.Identifier || value instanceof GlobalPos
                || value instanceof net.minecraft.core.BlockPos) return value.toString();
        throw new IllegalArgumentException("Native profile must contain immutable value data: " + value.getClass().getName());
    }
    @SuppressWarnings("unchecked")
    private static String propertyValue(net.minecraft.world.level.block.state.properties.Property property, Comparable value) {
        return property.getName(value);
    }
    /**
     * Any position the backend resolves counts, including machines that are not currently valid.
     */
    @Override public boolean isProcessingPosition(CraftingService.NetworkAccess access, GlobalPos position) {
        return backend.machine(access, position) != null;
    }
    /**
     * Falls back to the position itself, so unresolved positions still have distinct identities.
     */
    @Override public Object processorIdentity(CraftingService.NetworkAccess access, GlobalPos position) {
        NativeMachineBackend.Machine machine = backend.machine(access, position);
        return machine == null ? position : machine.identity();
    }
    /**
     * Lists the workstation first, then the machine's claimed positions, de-duplicated in order.
     */
    @Override public List<GlobalPos> claimedPositions(CraftingService.NetworkAccess access, GlobalPos workstation, CraftPlan.Node<ResourceKey> node) {
        NativeMachineBackend.Machine machine = backend.machine(access, workstation);
        Set<GlobalPos> positions = new LinkedHashSet<>(); positions.add(workstation);
        if (machine != null) positions.addAll(machine.claimedPositions());
        return List.copyOf(positions);
    }
    @Override public boolean supports(CraftingService.NetworkAccess access, GlobalPos workstation, CraftPlan.Node<ResourceKey> node) {
        Binding binding = bindings.get(node.recipe().id());
        if (binding == null) return false;
        NativeMachineBackend.Machine machine = backend.machine(access, workstation);
        return machine != null && machine.valid() && !uncertain.contains(machine.identity()) && machine.accepts(binding.recipe());
    }
    /**
     * Returns null without changing the world when a check fails. The slot assignment below only
     * simulates insertion, so nothing is moved until the attempt polls.
     */
    @Override public CraftScheduler.Operation<ResourceKey> start(CraftingService.NetworkAccess access, GlobalPos workstation, CraftPlan.Node<ResourceKey> node) {
        Binding binding = bindings.get(node.recipe().id());
        NativeMachineBackend.Machine machine = backend.machine(access, workstation);
        if (binding == null || machine == null || !machine.valid() || uncertain.contains(machine.identity()) || !machine.accepts(binding.recipe())
                || !machine.ready(binding.recipe(), node.selected())) return null;
        List<NativeMachineBackend.Port> ports = distinct(machine.ports(binding.recipe()));
        List<NativeMachineBackend.Port> inputs = ports.stream().filter(NativeMachineBackend.Port::input).toList();
        List<NativeMachineBackend.Port> outputs = new ArrayList<>(ports.stream().filter(NativeMachineBackend.Port::output).toList());
        // Machines that emit items into the world get an extra output port from NativeWorldOutputs
        // at the workstation.
        if (machine.emitsWorldItems()) {
            ServerLevel level = access.level().getServer().getLevel(workstation.dimension());
            if (level == null) return null;
            outputs.add(NativeWorldOutputs.output(level, workstation));
        }
        // Refuses to start if any input port holds something other than its retained baseline,
        // such as leftovers from another job, or if there is nowhere to collect output.
        if (inputs.stream().anyMatch(port -> !port.snapshot().equals(port.retainedInputBaseline())) || outputs.isEmpty()) return null;
        List<CraftPlan.Selection<ResourceKey>> selected = node.selected();
        // Merges selections with the same key in first-seen order, so selections of 2 and 3 of one
        // key become a single selection of 5.
        if (machine.coalesceInputs()) {
            Map<ResourceKey, Long> merged = new LinkedHashMap<>();
            selected.forEach(selection -> merged.merge(selection.key(), selection.count(), Math::addExact));
            selected = merged.entrySet().stream().map(entry -> new CraftPlan.Selection<>(entry.getKey(), entry.getValue())).toList();
        }
        // Each selection needs a slot whose simulated insert accepts its full count. A null result
        // means no assignment fits, and start returns null.
        List<Integer> assigned = MachineSlotAssignment.assign(java.util.stream.IntStream.range(0, inputs.size()).boxed().toList(), selected,
                (slot, selection) -> inputs.get(slot).insert(selection.key(), selection.count(), true) == selection.count());
        return assigned == null ? null : new Attempt(access, workstation, node, machine, binding, inputs, outputs, assigned, selected);
    }
    /**
     * Collapses duplicate ports for one physical container. Duplicates must agree on input and
     * output roles and retained baseline, otherwise it throws.
     */
    private static List<NativeMachineBackend.Port> distinct(List<NativeMachineBackend.Port> ports) {
        Map<Object, NativeMachineBackend.Port> result = new LinkedHashMap<>();
        for (NativeMachineBackend.Port port : ports) result.merge(port.identity(), port, (first, second) -> {
            if (first.input() == second.input() && first.output() == second.output() && first.retainedInputBaseline().equals(second.retainedInputBaseline())) return first;
            throw new IllegalStateException("Conflicting native roles for one physical container");
        });
        return List.copyOf(result.values());
    }


    /**
     * Runs one job through repeated polls. Each poll first delivers staged output handling or fuel
     * and inputs, then checks completion. Failures recorded during feeding are thrown on the next
     * poll, and once settled every call returns an empty map.
     */
    private final class Attempt implements CraftScheduler.Operation<ResourceKey> {
        private final CraftingService.NetworkAccess access; private final GlobalPos position; private final NativeMachineBackend.Machine machine;
        private final Binding binding; private final List<NativeMachineBackend.Port> inputs; private final List<NativeMachineBackend.Port> outputs;
        private final CraftPlan.Node<ResourceKey> node; private final List<Integer> assigned; private final List<CraftPlan.Selection<ResourceKey>> selected;
        /**
         * pending maps a selection index to the amount not yet inserted. destinations snapshots
         * the claimed positions that live() compares against.
         */
        private final Set<GlobalPos> destinations; private final Map<Integer, Long> pending = new LinkedHashMap<>();
        /**
         * committed holds the amounts inserted into each input port. baseline holds each output
         * port's contents at start, lowered later only by streaming preparation.
         */
        private final Map<Object, Map<ResourceKey, Long>> committed = new HashMap<>(); private final Map<Object, Map<ResourceKey, Long>> baseline = new HashMap<>();
        private final Map<Object, Map<ResourceKey, Long>> inputBaseline = new HashMap<>();
        /**
         * collected holds what this job has extracted. preexisting holds contents drained from
         * streaming outputs before input delivery; owned() returns both.
         */
        private final Map<ResourceKey, Long> collected = new LinkedHashMap<>(); private final Map<ResourceKey, Long> preexisting = new LinkedHashMap<>();
        /**
         * Ports where a commit failed are listed in unknownPorts and skipped by every later insert
         * or extract.
         */
        private final Set<Object> unknownPorts = new java.util.HashSet<>(); private final Map<Object, Supply> supplies = new LinkedHashMap<>();
        /**
         * polls counts ticks against the timeout and fuel due times. staged becomes true once
         * every selection is fully inserted, and settled once results were handed back.
         */
        private int polls; private RuntimeException failure; private boolean settled; private boolean staged;
        Attempt(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ResourceKey> node, NativeMachineBackend.Machine machine,
                Binding binding, List<NativeMachineBackend.Port> inputs, List<NativeMachineBackend.Port> outputs,
                List<Integer> assigned, List<CraftPlan.Selection<ResourceKey>> selected) {
            this.access=access; this.position=position; this.node=node; this.machine=machine; this.binding=binding; this.inputs=inputs; this.outputs=outputs;
            this.assigned=assigned; this.selected=List.copyOf(selected); destinations=Set.copyOf(machine.claimedPositions());
            // Every selection starts fully pending.
            for (int index = 0; index < selected.size(); index++) pending.put(index, selected.get(index).count());
            // a physical input may hold retained setup, so it need not be empty before the job
            for (NativeMachineBackend.Port port : inputs) inputBaseline.put(port.identity(), Map.copyOf(port.retainedInputBaseline()));
            for (NativeMachineBackend.Port port : outputs) baseline.put(port.identity(), new LinkedHashMap<>(port.snapshot()));
        }
        /**
         * The job stays valid only while the same machine instance, with the same identity and
         * claimed positions, is still found at the workstation.
         */
        private boolean live() {
            NativeMachineBackend.Machine current = backend.machine(access, position);
            return machine.valid() && current != null && current.valid() && current.instance() == machine.instance()
                    && current.identity().equals(machine.identity()) && destinations.equals(Set.copyOf(current.claimedPositions()));
        }
        /**
         * Inserts what remains of each selection into its assigned port and keeps any remainder.
         * Offering 5 and inserting 3 leaves 2 pending. The loop stops once a failure is recorded.
         */
        private void feed() {
            for (int index = 0; index < selected.size() && failure == null; index++) {
                long offered = pending.getOrDefault(index, 0L); if (offered == 0) continue;
                CraftPlan.Selection<ResourceKey> selection = selected.get(index); NativeMachineBackend.Port port = inputs.get(assigned.get(index));
                try {
                    long inserted = port.insert(selection.key(), offered, false);
                    if (inserted < 0 || inserted > offered) throw new IllegalStateException("Invalid native insertion quantity");
                    if (inserted > 0) { if (inserted == offered) pending.remove(index); else pending.put(index, offered - inserted);
                        committed.computeIfAbsent(port.identity(), ignored -> new HashMap<>()).merge(selection.key(), inserted, Math::addExact); }
                } catch (RuntimeException unknownCommit) {
                    // A failed insert is dropped from pending so owned() cannot return resources
                    // whose location is unknown. The offered amount is recorded as uncertain
                    // instead.
                    pending.remove(index);
                    CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(selection.key(), offered));
                    unknownPorts.add(port.identity()); uncertain.add(machine.identity()); failure = unknownCommit;
                }
            }
            // The |= keeps staged true once set.
            staged |= pending.isEmpty();
        }
        /**
         * One supplemental stream per port. baseline is the port's count at first request, pending
         * is reserved but not inserted, committed is inserted, and due is the poll number from
         * which pending may be inserted.
         */
        private final class Supply {
            final NativeMachineBackend.Port port; final ResourceKey key; final long baseline; long pending; long committed; int due;
            Supply(NativeMachineBackend.Supplemental request) { port = request.port(); key = request.key();
                baseline = port.snapshot().getOrDefault(key, 0L); }
        }
        /**
         * Asks the machine for supplemental resources on each poll and reserves them from the
         * network. It skips fuel the network may not use, and ports that still have a pending
         * reservation or hold a different key. Reservations become insertable after the longest
         * travel time from their sources.
         */
        private void supplemental() {
            for (NativeMachineBackend.Supplemental request : machine.supplemental(access, binding.recipe(), node.selected())) {
                if (request.key() instanceof ItemKey item && !access.mayUseFuel(item)) continue;
                Supply existing = supplies.get(request.port().identity());
                if (existing != null && (existing.pending > 0L || !existing.key.equals(request.key()))) continue;
                // The same Supply is reused for a port across polls, so committed and baseline
                // keep accumulating against the first request.
                Supply supply = existing == null ? new Supply(request) : existing; supplies.putIfAbsent(request.port().identity(), supply);
                Map<GlobalPos, Long> receipts = new LinkedHashMap<>(); long taken;
                try {
                    taken = access.reserveResource(request.key(), request.count(), (from, amount) -> receipts.merge(from, amount, Math::addExact));
                } catch (RuntimeException unknownExtraction) {
                    CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(request.key(), request.count()));
                    failure = unknownExtraction; return;
                }
                // An impossible count is stored as the failure and thrown on the next poll.
                if (taken < 0 || taken > request.count()) { failure = new IllegalStateException("Invalid native fuel reservation quantity"); return; }
                supply.pending = Math.addExact(supply.pending, taken);
                for (Map.Entry<GlobalPos, Long> receipt : receipts.entrySet()) {
                    int delay; try { delay = Math.max(0, access.travelTicks(receipt.getKey(), position)); } catch (RuntimeException invalidRoute) { failure = invalidRoute; return; }
                    // Worked example: at poll 10, sources 4 and 7 ticks away give a due poll of
                    // 17.
                    supply.due = Math.max(supply.due, polls + delay);
                    try { access.visualResource(receipt.getKey(), position, request.key(), receipt.getValue(), delay); }
                    catch (RuntimeException cosmetic) { CraftingService.LOGGER.debug("Native fuel visual unavailable", cosmetic); }
                }
            }
            for (Supply supply : supplies.values()) if (supply.pending > 0L && polls >= supply.due && !unknownPorts.contains(supply.port.identity())) {
                long offered = supply.pending;
                try {
                    long inserted = supply.port.insert(supply.key, offered, false);
                    if (inserted < 0 || inserted > offered) throw new IllegalStateException("Invalid native fuel insertion quantity");
                    supply.pending -= inserted; supply.committed = Math.addExact(supply.committed, inserted);
                } catch (RuntimeException unknownCommit) {
                    supply.pending = 0L; unknownPorts.add(supply.port.identity()); uncertain.add(machine.identity());
                    CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(supply.key, offered));
                    failure = unknownCommit; return;
                }
            }
        }
        /**
         * Returns collected resources plus current output-port contents above baseline; amounts
         * below baseline are ignored.
         */
        private Map<ResourceKey, Long> produced() {
            Map<ResourceKey, Long> result = new HashMap<>(collected);
            for (NativeMachineBackend.Port port : outputs) port.snapshot().forEach((key,amount) -> {
                long delta = amount - baseline.getOrDefault(port.identity(), Map.of()).getOrDefault(key,0L);
                if (delta > 0) result.merge(key, delta, Math::addExact);
            });
            return result;
        }
        /**
         * Before any input is delivered, drains the pre-job contents of streaming output ports
         * into preexisting and lowers their baseline by the amount taken. It throws if a port
         * already holds less than its baseline, and returns false while any extraction is partial.
         */
        private boolean prepareStreaming() {
            boolean ready = true;
            for (NativeMachineBackend.Port port : outputs) if (port.streamingOutput() && !unknownPorts.contains(port.identity()))
                for (Map.Entry<ResourceKey,Long> entry : new ArrayList<>(baseline.get(port.identity()).entrySet())) {
                    if (entry.getValue() <= 0L) continue;
                    long amount = Math.min(entry.getValue(), port.snapshot().getOrDefault(entry.getKey(),0L));
                    if (amount < entry.getValue()) throw new IllegalStateException("Native streaming baseline changed before input delivery");
                    long taken; try {
                        taken = port.extract(entry.getKey(), amount, false);
                    } catch (NativeMachinePorts.ExtractedResources actual) {
                        actual.resources().forEach((key,count) -> preexisting.merge(key,count,Math::addExact));
                        unknownPorts.add(port.identity()); uncertain.add(machine.identity()); throw actual;
                    } catch (RuntimeException unknownCommit) {
                        unknownPorts.add(port.identity()); uncertain.add(machine.identity());
                        CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(entry.getKey(), amount));
                        throw unknownCommit;
                    }
                    if (taken < 0 || taken > amount) throw new IllegalStateException("Invalid native streaming baseline extraction");
                    if (taken > 0) { preexisting.merge(entry.getKey(), taken, Math::addExact); baseline.get(port.identity()).put(entry.getKey(), entry.getValue() - taken); }
                    if (taken < amount) ready = false;
                }
            return ready;
        }
        /**
         * True when every committed key in every input port is back at or below that port's
         * retained setup amount.
         */
        private boolean inputsConsumed() {
            return inputs.stream().allMatch(port -> committed.getOrDefault(port.identity(), Map.of()).entrySet().stream().allMatch(entry ->
                    entry.getValue() <= 0L || port.snapshot().getOrDefault(entry.getKey(), 0L) <= inputBaseline.getOrDefault(port.identity(), Map.of()).getOrDefault(entry.getKey(), 0L)));
        }
        /**
         * Returns null while the job continues and the owned results once it finishes. An unloaded
         * chunk returns null without counting a poll.
         */
        @Override public Map<ResourceKey, Long> poll() {
            if (settled) return Map.of();
            ServerLevel level = access.level().getServer().getLevel(position.dimension());
            if (level == null || !level.hasChunkAt(position.pos())) return null;
            if (!live()) throw new IllegalStateException("Native processor changed; physical contents remain in-world");
            // A failure recorded by feed or supplemental is thrown before the inputs are ticked.
            if (failure != null) throw failure; inputs.forEach(NativeMachineBackend.Port::tickOwned);
            // Streaming preparation is retried each poll until it succeeds or the timeout passes,
            // and no input is fed until then.
            if (!staged && !prepareStreaming()) { if (++polls > machine.timeoutTicks(binding.recipe())) throw new IllegalStateException("Native streaming output could not be prepared"); return null; }
            collect(true);
            Map<ResourceKey, Long> produced = produced();
            // A recipe with guaranteed outputs needs all of them in full. A recipe without any
            // needs at least one positive possible output.
            boolean guaranteed = !binding.recipe().guaranteed().isEmpty() && binding.recipe().guaranteed().entrySet().stream()
                    .allMatch(entry -> produced.getOrDefault(entry.getKey(),0L) >= entry.getValue());
            boolean anyProduced = binding.recipe().guaranteed().isEmpty() && produced.entrySet().stream()
                    .anyMatch(entry -> entry.getValue() > 0L && binding.recipe().possible().containsKey(entry.getKey()));
            boolean nativeComplete = machine.completed(binding.recipe(), polls, Map.copyOf(produced));
            // Finishing needs all inputs inserted, and either the inputs consumed or the machine
            // tolerating unused inputs and reporting completion. It also needs output evidence,
            // plus native completion when the machine requires it.
            boolean finished = staged && (inputsConsumed() || machine.allowsUnusedInputs(binding.recipe()) && nativeComplete)
                    && (guaranteed || anyProduced || nativeComplete) && (!machine.requiresNativeCompletion(binding.recipe()) || nativeComplete);
            if (finished) { collect(false);
                boolean remaining = outputs.stream().anyMatch(port -> port.snapshot().entrySet().stream().anyMatch(entry ->
                        entry.getValue() > baseline.getOrDefault(port.identity(), Map.of()).getOrDefault(entry.getKey(), 0L)));
                if (remaining) {
                    // output above its baseline could not be extracted; wait until the timeout
                    if (++polls > machine.timeoutTicks(binding.recipe())) throw new IllegalStateException("Native output is blocked at " + position.pos());
                    return null;
                }
                // Reclaim runs before the consumption check, so inputs it returns no longer count
                // as unconsumed.
                reclaim();
                if (!inputsConsumed()) { if (++polls > machine.timeoutTicks(binding.recipe())) throw new IllegalStateException("Native unused inputs could not be recovered"); return null; }
                // Retained setup must not fall below its starting amount; any drop throws.
                for (NativeMachineBackend.Port port : inputs) for (Map.Entry<ResourceKey, Long> entry : inputBaseline.get(port.identity()).entrySet())
                    if (port.snapshot().getOrDefault(entry.getKey(), 0L) < entry.getValue())
                        throw new IllegalStateException("Native retained setup changed during processing");
                // Clearing after the result is taken keeps cancel and recoverable from returning
                // the same resources again.
                Map<ResourceKey, Long> result = owned(); settled=true; pending.clear(); supplies.clear(); collected.clear(); preexisting.clear(); return result;
            }
            // Each unfinished poll first delivers fuel, then inputs, and counts toward the
            // timeout.
            supplemental(); feed(); if (++polls > machine.timeoutTicks(binding.recipe())) throw new IllegalStateException("Native processor stalled; check its power, mode, structure and setup at " + position.pos());
            return null;
        }
        /**
         * Extracts output above baseline into collected. With streamingOnly, only streaming ports
         * are drained. ExtractedResources carries amounts moved before a failure.
         */
        private void collect(boolean streamingOnly) {
            for (NativeMachineBackend.Port port : outputs) for (Map.Entry<ResourceKey, Long> entry : port.snapshot().entrySet()) {
                if ((streamingOnly && !port.streamingOutput()) || unknownPorts.contains(port.identity())) continue;
                ResourceKey key = entry.getKey(); long allowed = entry.getValue() - baseline.getOrDefault(port.identity(), Map.of()).getOrDefault(key, 0L);
                if (allowed <= 0L) continue;
                long taken; try { taken = port.extract(key, allowed, false); }
                catch (NativeMachinePorts.ExtractedResources actual) {
                    // resources extracted before the failure belong to this job
                    actual.resources().forEach((owned, amount) -> collected.merge(owned, amount, Math::addExact));
                    unknownPorts.add(port.identity()); uncertain.add(machine.identity()); throw actual;
                } catch (RuntimeException unknownCommit) {
                    unknownPorts.add(port.identity()); uncertain.add(machine.identity());
                    CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(key, allowed));
                    throw unknownCommit;
                }
                if (taken >= 0 && taken <= allowed) { if (taken > 0) collected.merge(key, taken, Math::addExact); }
                else throw new IllegalStateException("Invalid native output quantity");
            }
        }
        /**
         * Takes back inserted inputs still present above the retained baseline, capped at the
         * committed amount. It then takes back delivered fuel above the supply's starting count,
         * capped at what was committed.
         */
        private void reclaim() {
            for (NativeMachineBackend.Port port : inputs) for (Map.Entry<ResourceKey, Long> entry : committed.getOrDefault(port.identity(), Map.of()).entrySet()) {
                if (unknownPorts.contains(port.identity())) continue;
                // only what exceeds the retained setup baseline is taken back
                long amount = Math.min(entry.getValue(), Math.max(0L, port.snapshot().getOrDefault(entry.getKey(),0L)
                        - inputBaseline.getOrDefault(port.identity(), Map.of()).getOrDefault(entry.getKey(), 0L)));
                if (amount <= 0) continue;
                long taken; try { taken = port.extract(entry.getKey(), amount, false); }
                catch (NativeMachinePorts.ExtractedResources actual) {
                    actual.resources().forEach((owned, count) -> collected.merge(owned, count, Math::addExact));
                    unknownPorts.add(port.identity()); uncertain.add(machine.identity()); throw actual;
                } catch (RuntimeException unknownCommit) {
                    unknownPorts.add(port.identity()); uncertain.add(machine.identity());
                    CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(entry.getKey(), amount));
                    throw unknownCommit;
                }
                if (taken >= 0 && taken <= amount) { if (taken > 0) { collected.merge(entry.getKey(), taken, Math::addExact); committed.get(port.identity()).put(entry.getKey(), entry.getValue()-taken); } }
                else throw new IllegalStateException("Invalid native recovery quantity");
            }
            for (Supply supply : supplies.values()) {
                if (unknownPorts.contains(supply.port.identity())) continue;
                // Worked example: committed 5, port holding 7 and baseline 4 gives 3 taken back. A
                // port below its baseline gives a negative amount, which is skipped.
                long amount = Math.min(supply.committed, supply.port.snapshot().getOrDefault(supply.key, 0L) - supply.baseline);
                if (amount <= 0L) continue;
                try {
                    long taken = supply.port.extract(supply.key, amount, false);
                    if (taken < 0 || taken > amount) throw new IllegalStateException("Invalid native fuel recovery quantity");
                    if (taken > 0) { collected.merge(supply.key, taken, Math::addExact); supply.committed -= taken; }
                } catch (NativeMachinePorts.ExtractedResources actual) {
                    actual.resources().forEach((owned, count) -> collected.merge(owned, count, Math::addExact));
                    unknownPorts.add(supply.port.identity()); uncertain.add(machine.identity()); throw actual;
                } catch (RuntimeException unknownCommit) {
                    unknownPorts.add(supply.port.identity()); uncertain.add(machine.identity());
                    CraftRecoveryData.get(access.level().getServer()).uncertain(access.origin(), Map.of(supply.key, amount));
                    throw unknownCommit;
                }
            }
        }
        /**
         * Collects everything the job owns: extracted resources, drained pre-job contents, inputs
         * never inserted and fuel reserved but never inserted.
         */
        private Map<ResourceKey, Long> owned() { Map<ResourceKey, Long> result = new LinkedHashMap<>(collected);
            preexisting.forEach((key,amount) -> result.merge(key,amount,Math::addExact)); pending.forEach((index,amount) -> result.merge(selected.get(index).key(),amount,Math::addExact));
            supplies.values().forEach(supply -> { if (supply.pending > 0L) result.merge(supply.key, supply.pending, Math::addExact); });
            return Map.copyOf(result); }
        /**
         * Extraction is attempted only while the machine is still live. A failure is logged and
         * marks the machine uncertain, and whatever was not extracted stays in the world.
         */
        @Override public Map<ResourceKey, Long> cancel() {
            if (settled) return Map.of();
            if (live()) { try { collect(false); reclaim(); } catch (RuntimeException incomplete) {
                uncertain.add(machine.identity()); CraftingService.LOGGER.error("Native {} cleanup incomplete at {}; remaining resources stay in-world", backend.id(), position, incomplete); } }
            Map<ResourceKey, Long> result = owned(); settled=true; pending.clear(); supplies.clear(); collected.clear(); preexisting.clear(); return result;
        }
        /**
         * Reports what owned() would return now without touching the world, or nothing once
         * settled.
         */
        @Override public Map<ResourceKey, Long> recoverable() { return settled ? Map.of() : owned(); }
        @Override public boolean mayReturnShortOutput() { return binding.shortOutput(); }
    }
}
