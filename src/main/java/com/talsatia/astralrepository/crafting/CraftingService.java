package com.talsatia.astralrepository.crafting;

import com.mojang.logging.LogUtils;
import com.talsatia.astralrepository.api.CraftingProvider;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.network.AstralNetwork;
import com.talsatia.astralrepository.network.NetworkManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * The network's autocrafting: the recipes its workstations can run, and the requests to craft
 * from its stock. The jobs themselves run on the server's CraftScheduler, so a job outlives the
 * network object, which is built anew on every change.
 */
public class CraftingService {
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * What a network offers the crafting code: its stock and the moves in and out of it, its
     * workstations, the routes between its blocks and the visuals along them.
     */
    public interface NetworkAccess {
        /** Whether the item may be burnt as fuel by a workstation. */
        boolean mayUseFuel(ItemKey key);

        ServerLevel level();

        /** The item stock, by identity. */
        Map<ItemKey, Long> snapshot();

        /** The stock of every kind of resource. */
        Map<ResourceKey, Long> resourceSnapshot();

        /** Takes up to amount from storage for a delivery; receipt hears each source and its part. */
        long reserveResource(ResourceKey key, long amount, BiConsumer<GlobalPos, Long> receipt);

        /** Puts amount into storage, coming from source; returns what storage accepted. */
        long insertResourceFrom(ResourceKey key, long amount, GlobalPos source);

        void visualResource(GlobalPos from, GlobalPos to, ResourceKey key, long amount, int duration);

        ItemStack extract(ItemKey key, int max);

        ItemStack reserve(ItemKey key, int max, BiConsumer<GlobalPos, ItemStack> receipt);

        /** Ticks a transfer takes from one block to another; throws when no route joins them. */
        int travelTicks(GlobalPos from, GlobalPos to);

        /** Takes up to max from storage for the owner; receipt hears each source and its part. */
        ItemStack extractForDelivery(ItemKey key, int max, GlobalPos owner, BiConsumer<GlobalPos, ItemStack> receipt);

        /** Shows a 3x3 grid laid out at a crafting table. */
        void stagingVisual(GlobalPos tablePos, List<ItemStack> slots, int duration);

        ItemStack extractTo(ItemKey key, int amount, GlobalPos destination);

        /** Puts the stack into storage, coming from source; returns what found no room. */
        ItemStack insertFrom(ItemStack stack, GlobalPos source);

        boolean canRoute(GlobalPos source, GlobalPos target);

        /** Puts the stack into storage; returns what found no room. */
        ItemStack insert(ItemStack stack);

        /** The blocks that adapters process at. */
        List<GlobalPos> workstations();

        /** Outputs wanted beside the recipes' own, for adapters that publish recipes on request. */
        List<ItemStack> exposedProducts();

        /** Recipe identities that must not be used to craft the target (see RecipeExclusions). */
        Set<String> excludedRecipes(ItemStack target);

        /** Where the network's requests come from. */
        GlobalPos origin();

        void visual(GlobalPos from, GlobalPos to, ItemStack stack, int duration);

        /** Shows a craft at a crafting table, from its grid to its result. */
        void craftingVisual(GlobalPos tablePos, List<ItemStack> input, ItemStack output, int duration);

        /** A processor's state changed. */
        void processorChanged(GlobalPos pos);

        /** Pays for crafting of the given complexity; false when it cannot be paid. */
        boolean payCrafting(long complexity);

        List<CraftingProvider> craftingProviders();
    }

    private final AstralNetwork network;
    /**
     * The adapters behind the catalog: vanilla workstations, the brewing stand, Mekanism's machines
     * and one per native machine backend.
     */
    private final List<ResourceProcessingAdapter> adapters = adapters();
    /** Which adapter published each recipe id of the last catalog. */
    private final Map<String, ResourceProcessingAdapter> publishers = new HashMap<>();

    public CraftingService(AstralNetwork network) {
        this.network = network;
    }

    private static List<ResourceProcessingAdapter> adapters() {
        List<ResourceProcessingAdapter> adapters = new ArrayList<>(List.of(new ItemProcessingBridge(new VanillaProcessingAdapter()),
                new ItemProcessingBridge(new BrewingProcessingAdapter()), new MekanismProcessingAdapter()));
        NativeMachineBackends.create().forEach(backend -> adapters.add(new NativeMachineAdapter(backend)));
        return List.copyOf(adapters);
    }

    /**
     * The claim of the running node whose processor holds the position, or null when it holds none.
     * A position the node did not claim itself answers with its claim when a native backend finds
     * there the same machine (another block of it) the node runs on.
     */
    public static NativeWorldOutputs.Claim nativeOutputClaim(ServerLevel level, BlockPos pos) {
        NativeWorldOutputs.Claim claim = CraftScheduler.claim(level.getServer(), GlobalPos.of(level.dimension(), pos));
        if (claim != null || !hasProcessorClaims()) return claim;
        Map<Object, NativeWorldOutputs.Claim> machines = CraftScheduler.machineClaims(level.getServer());
        Object machine = machines.isEmpty() ? null : NativeMachineBackends.ownedIdentity(level, pos, machines.keySet());
        return machine == null ? null : machines.get(machine);
    }

    /** Whether any running node holds a processor. */
    public static boolean hasProcessorClaims() {
        return CraftScheduler.anyClaims();
    }

    /** Flies the stack from one block to another; a visual is cosmetic, so a failure is only logged. */
    static void animate(NetworkAccess access, GlobalPos from, GlobalPos to, ItemStack stack, int duration) {
        try {
            access.visual(from, to, stack, duration);
        } catch (RuntimeException failure) {
            LOGGER.debug("Transfer visual skipped", failure);
        }
    }

    /**
     * Every recipe the adapters offer through the network that one of its workstations can run. A
     * preferred output is first requested from each adapter, for those that publish recipes on request.
     */
    public List<CraftRecipe<ResourceKey>> catalogSnapshot(ItemStack preferredOutput) {
        return catalog(network, preferredOutput, adapters);
    }

    private List<CraftRecipe<ResourceKey>> catalog(NetworkAccess access, ItemStack preferredOutput, List<ResourceProcessingAdapter> from) {
        publishers.clear();
        List<CraftRecipe<ResourceKey>> recipes = new ArrayList<>();
        for (ResourceProcessingAdapter adapter : from) {
            if (!preferredOutput.isEmpty()) adapter.requestOutput(access, new ItemKey(preferredOutput));
            for (CraftRecipe<ResourceKey> recipe : adapter.recipes(access)) {
                if (!runnable(access, adapter, recipe)) continue;
                publishers.putIfAbsent(recipe.id(), adapter);
                recipes.add(recipe);
            }
        }
        return recipes;
    }

    /** Whether the adapter supports a run of the recipe (with its first alternatives) at one of the workstations. */
    private static boolean runnable(NetworkAccess access, ResourceProcessingAdapter adapter, CraftRecipe<ResourceKey> recipe) {
        if (recipe.ingredients().stream().anyMatch(ingredient -> ingredient.alternatives().isEmpty())) return false;
        CraftPlan.Node<ResourceKey> run = new CraftPlan.Node<>(-1, recipe, recipe.ingredients().stream()
                .map(ingredient -> new CraftPlan.Selection<>(ingredient.alternatives().getFirst(), ingredient.count())).toList(), List.of());
        return access.workstations().stream().anyMatch(position -> adapter.supports(access, position, run));
    }

    /** The recipes a catalog recipe stands for, as its adapter tells; the id alone when none published it. */
    public Set<String> sourceRecipes(String recipeId) {
        ResourceProcessingAdapter adapter = publishers.get(recipeId);
        return adapter == null ? Set.of(recipeId) : adapter.sourceRecipes(recipeId);
    }

    /** What the adapter that published the recipe calls its workstation; "" when it names none. */
    public String workstationLabel(String recipeId) {
        ResourceProcessingAdapter adapter = publishers.get(recipeId);
        return adapter == null ? "" : adapter.workstationLabel(network, recipeId);
    }

    /** Whether an adapter processes at the linked block: a vanilla workstation, or one an adapter claims. */
    public boolean isWorkstation(BlockPos pos) {
        GlobalPos at = GlobalPos.of(network.level().dimension(), pos);
        return VanillaProcessingAdapter.isWorkstation(network.level(), pos)
                || adapters.stream().anyMatch(adapter -> adapter.isProcessingPosition(network, at));
    }

    /**
     * Asks the network to craft amount of the item, for a request made at the origin node. The
     * job is planned from the stock; when it falls short, nothing is taken and the missing
     * ingredients are returned (as items). Else the stock the plan uses is taken into the job,
     * which the scheduler then runs, and the list is empty.
     */
    public List<MissingIngredients.Missing<ItemKey>> request(GlobalPos origin, ItemStack item, long amount) {
        MinecraftServer server = network.level().getServer();
        ItemKey target = new ItemKey(item);
        NetworkAccess access = new CraftingJobAccess(live(server, origin, network), target);
        List<ResourceProcessingAdapter> captured = new ArrayList<>();
        Map<String, ResourceProcessingAdapter> byRecipe = new HashMap<>();
        List<CraftRecipe<ResourceKey>> catalog = catalog(access, item, adapters);
        for (ResourceProcessingAdapter adapter : adapters) captured.add(adapter.capturePlan());
        publishers.forEach((id, adapter) -> byRecipe.put(id, captured.get(adapters.indexOf(adapter))));
        CraftPlan<ResourceKey> plan = CraftPlan.plan(catalog, access.resourceSnapshot(), target, amount,
                access.excludedRecipes(item), this::sourceRecipes);
        if (!plan.missing().isEmpty()) return ResourcePresentation.missing(plan.missing());
        CraftScheduler.Job job = new CraftScheduler.Job(target, access, plan.nodes(), byRecipe);
        for (Map.Entry<ResourceKey, Long> entry : plan.stock().entrySet()) {
            long taken = access.reserveResource(entry.getKey(), entry.getValue(),
                    (from, part) -> job.origins.add(entry.getKey(), part, from));
            if (taken < entry.getValue()) {
                // The stock changed under the plan: what was taken goes back.
                job.deposit();
                return ResourcePresentation.missing(List.of(new MissingIngredients.Missing<>(
                        List.of(entry.getKey()), "", entry.getValue() - taken)));
            }
        }
        CraftScheduler.get(server).submit(job);
        return List.of();
    }

    /**
     * The job's view of its network: whatever network its origin node is in now (the last one it
     * was in, once the node is gone), with the origin as the job's own.
     */
    private static NetworkAccess live(MinecraftServer server, GlobalPos origin, AstralNetwork network) {
        AstralNetwork[] last = {network};
        return (NetworkAccess) Proxy.newProxyInstance(NetworkAccess.class.getClassLoader(), new Class<?>[] {NetworkAccess.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("origin") && method.getParameterCount() == 0) return origin;
                    AstralNetwork now = NetworkManager.get(server).networkAt(origin);
                    if (now != null) last[0] = now;
                    try {
                        return method.invoke(last[0], arguments);
                    } catch (InvocationTargetException failure) {
                        throw failure.getCause();
                    }
                });
    }
}
