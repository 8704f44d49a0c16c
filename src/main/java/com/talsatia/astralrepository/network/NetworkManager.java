package com.talsatia.astralrepository.network;

import com.talsatia.astralrepository.content.CrystalNodeBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The crystal nodes of a server and the networks they form. Two nodes in range are linked by a route
 * when no block that can occlude stands on the line between their centres; the nodes a chain of
 * routes joins form one network. Block changes (RouteOcclusionMixin) keep this up to date.
 */
public final class NetworkManager {
    /** Nodes further apart than this, centre to centre, are never linked. */
    public static final int RANGE = 16;
    /** How near a player must be to a node to use it. */
    private static final double REACH = 8.0;
    private static final Map<MinecraftServer, NetworkManager> MANAGERS = new WeakHashMap<>();
    private static final Comparator<BlockPos> LOWER_FIRST =
            Comparator.comparingInt(BlockPos::getX).thenComparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ);

    private final Map<GlobalPos, CrystalNodeBlockEntity> nodes = new LinkedHashMap<>();
    private final Map<GlobalPos, Set<GlobalPos>> routes = new HashMap<>();
    private final Map<GlobalPos, AstralNetwork> networks = new HashMap<>();

    private NetworkManager() {
    }

    public static synchronized NetworkManager get(MinecraftServer server) {
        return MANAGERS.computeIfAbsent(server, ignored -> new NetworkManager());
    }

    /** The network of the node at the position, or null when no node is there. */
    public AstralNetwork networkAt(GlobalPos pos) {
        return networks.get(pos);
    }

    /**
     * Whether the player may use the node at the position: it must be an enabled node of a network
     * in the player's dimension, and with reach, within REACH blocks of the player.
     */
    public boolean canAccess(Player player, GlobalPos pos, boolean reach) {
        CrystalNodeBlockEntity node = nodes.get(pos);
        if (node == null || node.isRemoved() || !node.enabled() || !networks.containsKey(pos)
                || !player.level().dimension().equals(pos.dimension())) {
            return false;
        }
        return !reach || player.position().distanceTo(pos.pos().getCenter()) <= REACH;
    }

    /**
     * A different block now stands at the position: a node placed there joins, a node gone leaves,
     * and a storage under a node is linked or unlinked.
     */
    public static void blockIdentityChanged(ServerLevel level, BlockPos pos) {
        NetworkManager manager = get(level.getServer());
        GlobalPos at = GlobalPos.of(level.dimension(), pos);
        if (level.getBlockEntity(pos) instanceof CrystalNodeBlockEntity node) {
            if (manager.nodes.get(at) != node) manager.addNode(level, at, node);
        } else if (manager.nodes.containsKey(at)) {
            manager.removeNode(level, at);
        } else if (manager.nodes.containsKey(GlobalPos.of(level.dimension(), pos.above()))) {
            manager.rebuild(level);
        }
    }

    /** A node's block entity unloaded (removed, or its chunk unloaded): it leaves its network. */
    public static void nodeUnloaded(ServerLevel level, CrystalNodeBlockEntity node) {
        NetworkManager manager = get(level.getServer());
        GlobalPos at = GlobalPos.of(level.dimension(), node.getBlockPos());
        if (manager.nodes.get(at) == node) manager.removeNode(level, at);
    }

    /** The position may now block or clear sight: the routes whose line crosses it are checked again. */
    public static void visibilityChanged(ServerLevel level, BlockPos pos) {
        NetworkManager manager = get(level.getServer());
        List<GlobalPos> here = manager.nodesIn(level);
        boolean changed = false;
        for (int a = 0; a < here.size(); a++) {
            for (int b = a + 1; b < here.size(); b++) {
                BlockPos from = here.get(a).pos(), to = here.get(b).pos();
                if (inRange(from, to) && between(from, to).contains(pos)) {
                    changed |= manager.setRoute(here.get(a), here.get(b), visible(level, from, to));
                }
            }
        }
        if (changed) manager.rebuild(level);
    }

    private void addNode(ServerLevel level, GlobalPos at, CrystalNodeBlockEntity node) {
        nodes.put(at, node);
        node.setEnabled(true);
        for (GlobalPos other : nodesIn(level)) {
            if (!other.equals(at) && inRange(at.pos(), other.pos())) setRoute(at, other, visible(level, at.pos(), other.pos()));
        }
        rebuild(level);
    }

    private void removeNode(ServerLevel level, GlobalPos at) {
        nodes.remove(at).setEnabled(false);
        for (GlobalPos other : routes.getOrDefault(at, Set.of())) routes.get(other).remove(at);
        routes.remove(at);
        rebuild(level);
    }

    /** Opens or closes the route between two nodes; true when that changed it. */
    private boolean setRoute(GlobalPos a, GlobalPos b, boolean open) {
        if (open) {
            routes.computeIfAbsent(b, key -> new HashSet<>()).add(a);
            return routes.computeIfAbsent(a, key -> new HashSet<>()).add(b);
        }
        routes.getOrDefault(b, new HashSet<>()).remove(a);
        return routes.getOrDefault(a, new HashSet<>()).remove(b);
    }

    /** Builds the level's networks anew: each set of nodes joined by routes is one. */
    private void rebuild(ServerLevel level) {
        networks.keySet().removeIf(pos -> pos.dimension().equals(level.dimension()));
        Set<GlobalPos> seen = new HashSet<>();
        for (GlobalPos start : nodesIn(level)) {
            if (!seen.add(start)) continue;
            Map<BlockPos, List<BlockPos>> members = new LinkedHashMap<>();
            Deque<GlobalPos> queue = new ArrayDeque<>(List.of(start));
            while (!queue.isEmpty()) {
                GlobalPos node = queue.poll();
                List<BlockPos> linked = new ArrayList<>();
                for (GlobalPos next : routes.getOrDefault(node, Set.of())) {
                    linked.add(next.pos());
                    if (seen.add(next)) queue.add(next);
                }
                members.put(node.pos(), linked);
            }
            AstralNetwork network = new AstralNetwork(level, members);
            members.keySet().forEach(pos -> networks.put(GlobalPos.of(level.dimension(), pos), network));
        }
    }

    private List<GlobalPos> nodesIn(ServerLevel level) {
        return nodes.keySet().stream().filter(pos -> pos.dimension().equals(level.dimension())).toList();
    }

    private static boolean inRange(BlockPos a, BlockPos b) {
        return a.distSqr(b) <= RANGE * RANGE;
    }

    private static boolean visible(ServerLevel level, BlockPos from, BlockPos to) {
        return between(from, to).stream().noneMatch(pos -> level.getBlockState(pos).canOcclude());
    }

    /**
     * The blocks the line from one centre to the other passes through, both ends left out, in
     * order (a voxel walk: each step crosses the nearest block face). Where the line meets an edge
     * or corner exactly, it steps along x before y before z, walking from the lower end, so both
     * directions give the same blocks.
     */
    static List<BlockPos> between(BlockPos from, BlockPos to) {
        if (LOWER_FIRST.compare(from, to) > 0) return between(to, from).reversed();
        Vec3 delta = to.getCenter().subtract(from.getCenter());
        int[] cell = {from.getX(), from.getY(), from.getZ()};
        double[] direction = {delta.x, delta.y, delta.z};
        double[] next = new double[3];
        double[] step = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            // The line starts at a centre, half a block from the first face on each axis.
            step[axis] = direction[axis] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(direction[axis]);
            next[axis] = step[axis] / 2;
        }
        List<BlockPos> cells = new ArrayList<>();
        while (true) {
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] >= 1) return cells;
            cell[axis] += (int) Math.signum(direction[axis]);
            next[axis] += step[axis];
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (pos.equals(to)) return cells;
            cells.add(pos);
        }
    }
}
