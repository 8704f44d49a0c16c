package com.talsatia.astralrepository.network;

import com.talsatia.astralrepository.api.CraftingProvider;
import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.api.ResourceProvider;
import com.talsatia.astralrepository.compat.ChemicalResourceProvider;
import com.talsatia.astralrepository.compat.MekanismEnergyResourceProvider;
import com.talsatia.astralrepository.compat.MekanismFluidResourceProvider;
import com.talsatia.astralrepository.crafting.CraftScheduler;
import com.talsatia.astralrepository.crafting.CraftingService;
import com.talsatia.astralrepository.crafting.ResourcePresentation;
import com.talsatia.astralrepository.platform.capabilities.Capabilities;
import com.talsatia.astralrepository.platform.capabilities.FabricTransfer;
import com.talsatia.astralrepository.platform.energy.IEnergyStorage;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler;
import com.talsatia.astralrepository.platform.items.IItemHandler;
import com.talsatia.astralrepository.platform.network.PacketDistributor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * One network: its nodes, the routes between them, and the blocks its nodes sit on, each linked
 * to the network: workstations, where its crafting processes, and storages, the rest. Its stock is
 * what the storages hold; what moves in or out flies along the routes as transfer visuals. For
 * its crafting jobs it is their access to the network.
 */
public final class AstralNetwork implements CraftingService.NetworkAccess {
    private final ServerLevel level;
    private final Map<BlockPos, List<BlockPos>> routes;
    private final CraftingService crafting = new CraftingService(this);
    /** Each linked storage, with the node that sits on it. */
    private final Map<BlockPos, BlockPos> storages = new LinkedHashMap<>();
    /** Each linked workstation, with the node that sits on it. */
    private final Map<BlockPos, BlockPos> workstations = new LinkedHashMap<>();

    AstralNetwork(ServerLevel level, Map<BlockPos, List<BlockPos>> routes) {
        this.level = level;
        this.routes = Collections.unmodifiableMap(new LinkedHashMap<>(routes));
        for (BlockPos node : routes.keySet()) {
            BlockPos linked = node.below();
            if (crafting.isWorkstation(linked)) workstations.put(linked, node);
            else if (handler(linked) != null || !providers(linked).isEmpty()) storages.put(linked, node);
        }
    }

    @Override
    public ServerLevel level() {
        return level;
    }

    /** The network's autocrafting. */
    public CraftingService crafting() {
        return crafting;
    }

    public Set<BlockPos> nodes() {
        return routes.keySet();
    }

    /** The storages linked by the network's nodes, one under each node that sits on one. */
    public Set<BlockPos> storages() {
        return Collections.unmodifiableSet(storages.keySet());
    }

    @Override
    public List<GlobalPos> workstations() {
        return workstations.keySet().stream().map(this::at).toList();
    }

    /** Every item the linked storages hold, counted by identity, in storage and slot order. */
    @Override
    public Map<ItemKey, Long> snapshot() {
        Map<ItemKey, Long> stock = new LinkedHashMap<>();
        for (BlockPos storage : storages.keySet()) {
            IItemHandler handler = handler(storage);
            if (handler == null) continue;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty()) stock.merge(new ItemKey(stack), (long) stack.getCount(), Long::sum);
            }
        }
        return stock;
    }

    /** The items, then every other resource the storages hold. */
    @Override
    public Map<ResourceKey, Long> resourceSnapshot() {
        Map<ResourceKey, Long> stock = new LinkedHashMap<>(snapshot());
        for (BlockPos storage : storages.keySet()) {
            for (ResourceProvider provider : providers(storage)) provider.snapshot().forEach((key, amount) -> stock.merge(key, amount, Long::sum));
        }
        return stock;
    }

    /**
     * Takes up to amount of the item from the storages, in order, for the destination; each storage
     * that gives some sends a visual along the route to the destination, into the given menu slot.
     */
    public ItemStack extractTo(ItemKey key, int amount, GlobalPos destination, int slot) {
        return take(key, amount, (from, part) -> visual(key, from.pos(), destination.pos(), slot));
    }

    /** Takes up to amount of the item for the destination block; the visuals fly into it. */
    @Override
    public ItemStack extractTo(ItemKey key, int amount, GlobalPos destination) {
        return extractTo(key, amount, destination, NetworkPackets.Visual.INTO_STORAGE);
    }

    @Override
    public ItemStack extract(ItemKey key, int max) {
        return take(key, max, (from, part) -> {});
    }

    @Override
    public ItemStack reserve(ItemKey key, int max, BiConsumer<GlobalPos, ItemStack> receipt) {
        return take(key, max, receipt);
    }

    /** Takes up to max for the owner; the caller shows the flights, from the sources receipt hears. */
    @Override
    public ItemStack extractForDelivery(ItemKey key, int max, GlobalPos owner, BiConsumer<GlobalPos, ItemStack> receipt) {
        return take(key, max, receipt);
    }

    @Override
    public long reserveResource(ResourceKey key, long amount, BiConsumer<GlobalPos, Long> receipt) {
        if (key instanceof ItemKey item) {
            return take(item, FabricTransfer.cap(amount), (from, part) -> receipt.accept(from, (long) part.getCount())).getCount();
        }
        long taken = 0;
        for (BlockPos storage : storages.keySet()) {
            long before = taken;
            for (ResourceProvider provider : providers(storage)) taken += provider.extract(key, amount - taken, false);
            if (taken > before) receipt.accept(at(storage), taken - before);
        }
        return taken;
    }

    /**
     * Puts the stack into the storages, in order, coming from the source block; each storage that
     * takes some sends a visual along the route into it. Returns what found no room.
     */
    @Override
    public ItemStack insertFrom(ItemStack stack, GlobalPos source) {
        ItemStack rest = stack.copy();
        for (BlockPos storage : storages.keySet()) {
            IItemHandler handler = handler(storage);
            if (handler == null || rest.isEmpty()) continue;
            int before = rest.getCount();
            for (int index = 0; index < handler.getSlots() && !rest.isEmpty(); index++) {
                rest = handler.insertItem(index, rest, false);
            }
            if (rest.getCount() < before) visual(new ItemKey(stack), source.pos(), storage, NetworkPackets.Visual.INTO_STORAGE);
        }
        return rest;
    }

    /** Puts the stack into the storages, coming from the network's first node. */
    @Override
    public ItemStack insert(ItemStack stack) {
        return insertFrom(stack, origin());
    }

    @Override
    public long insertResourceFrom(ResourceKey key, long amount, GlobalPos source) {
        long accepted = 0;
        if (key instanceof ItemKey item) {
            while (accepted < amount) {
                int part = (int) Math.min(amount - accepted, item.sample().getMaxStackSize());
                int rest = insertFrom(item.sample().copyWithCount(part), source).getCount();
                accepted += part - rest;
                if (rest > 0) break;
            }
            return accepted;
        }
        for (BlockPos storage : storages.keySet()) {
            long before = accepted;
            for (ResourceProvider provider : providers(storage)) accepted += provider.insert(key, amount - accepted, false);
            if (accepted > before) visual(new ItemKey(ResourcePresentation.icon(key)), source.pos(), storage, NetworkPackets.Visual.INTO_STORAGE);
        }
        return accepted;
    }

    /** Whether both blocks belong to this network (its nodes and linked blocks), which its routes join. */
    @Override
    public boolean canRoute(GlobalPos source, GlobalPos target) {
        return member(source) && member(target);
    }

    /** Ticks a transfer takes along the path between the blocks. */
    @Override
    public int travelTicks(GlobalPos from, GlobalPos to) {
        if (!canRoute(from, to)) throw new IllegalArgumentException("No route from " + from + " to " + to);
        return TransferVisuals.duration(path(from.pos(), to.pos()));
    }

    /** The stack flies along the path, at the visuals' own speed; the duration is not sent. */
    @Override
    public void visual(GlobalPos from, GlobalPos to, ItemStack stack, int duration) {
        if (!stack.isEmpty()) visual(new ItemKey(stack), from.pos(), to.pos(), NetworkPackets.Visual.INTO_STORAGE);
    }

    /** The resource flies along the path as its icon (see ResourcePresentation). */
    @Override
    public void visualResource(GlobalPos from, GlobalPos to, ResourceKey key, long amount, int duration) {
        visual(key instanceof ItemKey item ? item : new ItemKey(ResourcePresentation.icon(key)), from.pos(), to.pos(), NetworkPackets.Visual.INTO_STORAGE);
    }

    /** The Nexus client draws no grid over a crafting table, so nothing is sent. */
    @Override
    public void stagingVisual(GlobalPos tablePos, List<ItemStack> slots, int duration) {
    }

    /** The Nexus client draws no craft over a crafting table, so nothing is sent. */
    @Override
    public void craftingVisual(GlobalPos tablePos, List<ItemStack> input, ItemStack output, int duration) {
    }

    /** The network keeps nothing about its processors that would need refreshing. */
    @Override
    public void processorChanged(GlobalPos pos) {
    }

    /** Crafting costs the network nothing. */
    @Override
    public boolean payCrafting(long complexity) {
        return true;
    }

    /** Any stocked item may be burnt. */
    @Override
    public boolean mayUseFuel(ItemKey key) {
        return true;
    }

    /** The targets of the crafting jobs asked for at this network's nodes. */
    @Override
    public List<ItemStack> exposedProducts() {
        return CraftScheduler.targets(level.getServer(), routes.keySet().stream().map(this::at).collect(Collectors.toSet()));
    }

    /** The network has no exclusion settings; no recipe is excluded. */
    @Override
    public Set<String> excludedRecipes(ItemStack target) {
        return Set.of();
    }

    /** The network's first node. */
    @Override
    public GlobalPos origin() {
        return at(routes.keySet().iterator().next());
    }

    /** No crafting providers are registered. */
    @Override
    public List<CraftingProvider> craftingProviders() {
        return List.of();
    }

    /**
     * The nodes from one node to another along the fewest routes, both ends included. When either
     * is no node of this network, the path is just the two positions.
     */
    public List<BlockPos> route(BlockPos from, BlockPos to) {
        if (!routes.containsKey(from) || !routes.containsKey(to)) return List.of(from, to);
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        previous.put(from, from);
        Deque<BlockPos> queue = new ArrayDeque<>(List.of(from));
        while (!queue.isEmpty() && !previous.containsKey(to)) {
            BlockPos node = queue.poll();
            for (BlockPos next : routes.get(node)) {
                if (previous.putIfAbsent(next, node) == null) queue.add(next);
            }
        }
        List<BlockPos> path = new ArrayList<>(List.of(to));
        for (BlockPos node = to; !node.equals(from); node = previous.get(node)) path.addFirst(previous.get(node));
        return path;
    }

    /** The path between two blocks: from a linked block up to its node, along the routes, down to the other. */
    private List<BlockPos> path(BlockPos from, BlockPos to) {
        BlockPos start = node(from), end = node(to);
        List<BlockPos> path = new ArrayList<>();
        if (!start.equals(from)) path.add(from);
        path.addAll(route(start, end));
        if (!end.equals(to)) path.add(to);
        return path;
    }

    /** The node a block is linked by, or the block itself. */
    private BlockPos node(BlockPos pos) {
        return storages.getOrDefault(pos, workstations.getOrDefault(pos, pos));
    }

    private boolean member(GlobalPos pos) {
        return pos.dimension().equals(level.dimension())
                && (routes.containsKey(pos.pos()) || storages.containsKey(pos.pos()) || workstations.containsKey(pos.pos()));
    }

    private GlobalPos at(BlockPos pos) {
        return GlobalPos.of(level.dimension(), pos);
    }

    /** Takes up to max of the item from the storages, in order; receipt hears each storage and what it gave. */
    private ItemStack take(ItemKey key, int max, BiConsumer<GlobalPos, ItemStack> receipt) {
        int taken = 0;
        for (BlockPos storage : storages.keySet()) {
            IItemHandler handler = handler(storage);
            if (handler == null) continue;
            int part = 0;
            for (int index = 0; index < handler.getSlots() && taken + part < max; index++) {
                if (key.matches(handler.getStackInSlot(index))) part += handler.extractItem(index, max - taken - part, false).getCount();
            }
            if (part > 0) receipt.accept(at(storage), key.sample().copyWithCount(part));
            taken += part;
        }
        return taken == 0 ? ItemStack.EMPTY : key.sample().copyWithCount(taken);
    }

    private IItemHandler handler(BlockPos storage) {
        return Capabilities.find(level, Capabilities.ItemHandler.BLOCK, storage, Direction.UP);
    }

    /**
     * The stores of other resources in a linked block: Mekanism's chemical tanks, and its energy
     * and fluid tanks where Mekanism handles the block, else the block's Fabric energy and fluid storages.
     */
    private List<ResourceProvider> providers(BlockPos pos) {
        List<ResourceProvider> providers = new ArrayList<>(ChemicalResourceProvider.discover(level, pos, Direction.UP));
        providers.addAll(MekanismEnergyResourceProvider.discover(level, pos, Direction.UP).orElseGet(() -> {
            IEnergyStorage energy = Capabilities.find(level, Capabilities.EnergyStorage.BLOCK, pos, Direction.UP);
            return energy == null ? List.of() : List.of(new EnergyProvider(energy));
        }));
        providers.addAll(MekanismFluidResourceProvider.discover(level, pos, Direction.UP).orElseGet(() -> {
            IFluidHandler fluids = Capabilities.find(level, Capabilities.FluidHandler.BLOCK, pos, Direction.UP);
            return fluids == null ? List.of() : List.of(new FluidProvider(fluids));
        }));
        return providers;
    }

    /** Shows the item moving from one block to another, along the path, to the players in this level. */
    private void visual(ItemKey item, BlockPos from, BlockPos to, int slot) {
        visual(new NetworkPackets.Visual(item, from, to, slot, path(from, to)));
    }

    /** Shows the transfer to the players in this level. */
    private void visual(NetworkPackets.Visual packet) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() == level) PacketDistributor.sendToPlayer(player, packet);
        }
    }

    /** A Fabric fluid storage as a provider of fluids, in mB. */
    private record FluidProvider(IFluidHandler handler) implements ResourceProvider {
        @Override public String id() { return "fabric_fluid"; }
        @Override public Object identity() { return FabricTransfer.identity(handler); }
        @Override public Identifier resourceType() { return ResourceKinds.FLUID; }
        @Override public boolean valid() { return true; }
        @Override public String unit() { return "mB"; }

        @Override
        public Map<ResourceKey, Long> snapshot() {
            Map<ResourceKey, Long> stock = new LinkedHashMap<>();
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                FluidStack fluid = handler.getFluidInTank(tank);
                if (!fluid.isEmpty()) stock.merge(new FluidKey(fluid), (long) fluid.getAmount(), Long::sum);
            }
            return stock;
        }

        @Override
        public long insert(ResourceKey key, long amount, boolean simulate) {
            return key instanceof FluidKey fluid ? handler.fill(fluid.sample().copyWithAmount(FabricTransfer.cap(amount)), action(simulate)) : 0;
        }

        @Override
        public long extract(ResourceKey key, long amount, boolean simulate) {
            return key instanceof FluidKey fluid
                    ? handler.drain(fluid.sample().copyWithAmount(FabricTransfer.cap(amount)), action(simulate)).getAmount() : 0;
        }

        @Override
        public long capacity() {
            long capacity = 0;
            for (int tank = 0; tank < handler.getTanks(); tank++) capacity += handler.getTankCapacity(tank);
            return capacity;
        }

        private static IFluidHandler.FluidAction action(boolean simulate) {
            return simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        }
    }

    /** A Fabric energy storage as a provider of FE. */
    private record EnergyProvider(IEnergyStorage energy) implements ResourceProvider {
        @Override public String id() { return "fabric_energy"; }
        @Override public Object identity() { return FabricTransfer.identity(energy); }
        @Override public Identifier resourceType() { return ResourceKinds.ENERGY; }
        @Override public boolean valid() { return true; }
        @Override public String unit() { return "FE"; }
        @Override public long capacity() { return energy.getMaxEnergyStored(); }

        @Override
        public Map<ResourceKey, Long> snapshot() {
            return energy.getEnergyStored() > 0 ? Map.of(ResourceKinds.FE, (long) energy.getEnergyStored()) : Map.of();
        }

        @Override
        public long insert(ResourceKey key, long amount, boolean simulate) {
            return key.equals(ResourceKinds.FE) ? energy.receiveEnergy(FabricTransfer.cap(amount), simulate) : 0;
        }

        @Override
        public long extract(ResourceKey key, long amount, boolean simulate) {
            return key.equals(ResourceKinds.FE) ? energy.extractEnergy(FabricTransfer.cap(amount), simulate) : 0;
        }
    }
}
