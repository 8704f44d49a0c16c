package com.talsatia.astralrepository.network;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.platform.capabilities.Capabilities;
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * One network: its nodes, the routes between them, and the storages its nodes sit on. Its stock is
 * what those storages hold; items moved in or out fly along the routes as transfer visuals.
 */
public final class AstralNetwork {
    private final ServerLevel level;
    private final Map<BlockPos, List<BlockPos>> routes;
    /** Each linked storage, with the node that sits on it. */
    private final Map<BlockPos, BlockPos> storages = new LinkedHashMap<>();

    AstralNetwork(ServerLevel level, Map<BlockPos, List<BlockPos>> routes) {
        this.level = level;
        this.routes = Collections.unmodifiableMap(new LinkedHashMap<>(routes));
        for (BlockPos node : routes.keySet()) {
            if (handler(node.below()) != null) storages.put(node.below(), node);
        }
    }

    public ServerLevel level() {
        return level;
    }

    public Set<BlockPos> nodes() {
        return routes.keySet();
    }

    /** The storages linked by the network's nodes, one under each node that sits on one. */
    public Set<BlockPos> storages() {
        return Collections.unmodifiableSet(storages.keySet());
    }

    /** Every item the linked storages hold, counted by identity, in storage and slot order. */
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

    /**
     * Takes up to amount of the item from the storages, in order, for the destination; each storage
     * that gives some sends a visual along the route to the destination, into the given menu slot.
     */
    public ItemStack extractTo(ItemKey key, int amount, GlobalPos destination, int slot) {
        int taken = 0;
        for (Map.Entry<BlockPos, BlockPos> storage : storages.entrySet()) {
            IItemHandler handler = handler(storage.getKey());
            if (handler == null) continue;
            int before = taken;
            for (int index = 0; index < handler.getSlots() && taken < amount; index++) {
                if (key.matches(handler.getStackInSlot(index))) taken += handler.extractItem(index, amount - taken, false).getCount();
            }
            if (taken > before) {
                List<BlockPos> path = new ArrayList<>(List.of(storage.getKey()));
                path.addAll(route(storage.getValue(), destination.pos()));
                visual(new NetworkPackets.Visual(key, storage.getKey(), destination.pos(), slot, path));
            }
        }
        return taken == 0 ? ItemStack.EMPTY : key.sample().copyWithCount(taken);
    }

    /**
     * Puts the stack into the storages, in order, coming from the source node; each storage that
     * takes some sends a visual along the route into it. Returns what found no room.
     */
    public ItemStack insertFrom(ItemStack stack, GlobalPos source) {
        ItemStack rest = stack.copy();
        for (Map.Entry<BlockPos, BlockPos> storage : storages.entrySet()) {
            IItemHandler handler = handler(storage.getKey());
            if (handler == null || rest.isEmpty()) continue;
            int before = rest.getCount();
            for (int index = 0; index < handler.getSlots() && !rest.isEmpty(); index++) {
                rest = handler.insertItem(index, rest, false);
            }
            if (rest.getCount() < before) {
                List<BlockPos> path = new ArrayList<>(route(source.pos(), storage.getValue()));
                path.add(storage.getKey());
                visual(new NetworkPackets.Visual(new ItemKey(stack), source.pos(), storage.getKey(), NetworkPackets.Visual.INTO_STORAGE, path));
            }
        }
        return rest;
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

    private IItemHandler handler(BlockPos storage) {
        return Capabilities.find(level, Capabilities.ItemHandler.BLOCK, storage, Direction.UP);
    }

    /** Shows the transfer to the players in this level. */
    private void visual(NetworkPackets.Visual packet) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() == level) PacketDistributor.sendToPlayer(player, packet);
        }
    }
}
