/*
 * Checks NetworkManager, which groups crystal nodes into networks by line of sight and range,
 * records the storages under them, and finds routes between them. Each test places blocks through
 * NetworkRuns.setBlock so that every block change reaches the networks, then compares networkAt
 * results to see which nodes share a network. The tests cover occlusion and its removal, node
 * removal, relays across distance, diagonal sight that does not depend on placement order,
 * storages added later, rebuilding after a reload, and access checks.
 */
package com.talsatia.astralrepository.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.content.CrystalNodeBlockEntity;
import com.talsatia.astralrepository.content.AstralContent;

import example.Host;
import example.NetworkRuns;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class NetworkManagerTest {
    private final MinecraftServer server = Host.startServer();
    private final ServerLevel level = server.overworld();
    private final NetworkManager manager = NetworkManager.get(server);

    /** A node on a chest, as a player would place them; RouteOcclusionMixin tells the networks of each block change. */
    private GlobalPos node(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        NetworkRuns.setBlock(level, pos.below(), Blocks.CHEST);
        NetworkRuns.setBlock(level, pos, AstralContent.CRYSTAL_NODE);
        return GlobalPos.of(level.dimension(), pos);
    }

    @Test
    void nodesInSightJoinAnOccluderSplitsThemAndARemovedNodeLeaves() {
        // Six blocks apart in open air, the two nodes share one network, whose storages are the
        // two chests under them.
        GlobalPos a = node(0, 65, 0), b = node(6, 65, 0);
        assertSame(manager.networkAt(a), manager.networkAt(b));
        assertEquals(Set.of(a.pos().below(), b.pos().below()), manager.networkAt(a).storages());
        BlockPos between = new BlockPos(3, 65, 0);
        // Stone at the midpoint splits the network and air rejoins it, so the networks follow each
        // block change in both directions.
        NetworkRuns.setBlock(level, between, Blocks.STONE);
        assertNotSame(manager.networkAt(a), manager.networkAt(b));
        NetworkRuns.setBlock(level, between, Blocks.AIR);
        assertSame(manager.networkAt(a), manager.networkAt(b));
        CrystalNodeBlockEntity removed = (CrystalNodeBlockEntity) level.getBlockEntity(b.pos());
        // Removing b leaves networkAt(b) null, disables b's old block entity, and shrinks a's
        // network to a alone.
        NetworkRuns.setBlock(level, b.pos(), Blocks.AIR);
        assertNull(manager.networkAt(b));
        assertFalse(removed.enabled());
        assertEquals(Set.of(a.pos()), manager.networkAt(a).nodes());
    }

    @Test
    void nodesOutOfRangeJoinOnlyThroughARelay() {
        // At 17 blocks apart the nodes stay separate; a relay at x 8 is 8 blocks from a and 9 from
        // far, which joins all three and makes the route run a, relay, far.
        GlobalPos a = node(0, 65, 0), far = node(17, 65, 0);
        assertNotSame(manager.networkAt(a), manager.networkAt(far));
        GlobalPos relay = node(8, 65, 0);
        assertSame(manager.networkAt(a), manager.networkAt(far));
        assertEquals(List.of(a.pos(), relay.pos(), far.pos()), manager.networkAt(a).route(a.pos(), far.pos()));
    }

    @Test
    void sightAlongADiagonalDoesNotDependOnWhichNodeCameFirst() {
        // The line from (0,65,0) to (2,67,0) meets edges exactly; each way round, the same block blocks it.
        for (boolean lowerFirst : new boolean[] {true, false}) {
            // Each pass uses its own z so the two placements cannot see each other.
            int z = lowerFirst ? 0 : 20;
            // The stone goes down before either node, so it is already in place when sight between
            // the nodes is first tested.
            NetworkRuns.setBlock(level, new BlockPos(1, 65, z), Blocks.STONE);
            GlobalPos first = lowerFirst ? node(0, 65, z) : node(2, 67, z);
            GlobalPos second = lowerFirst ? node(2, 67, z) : node(0, 65, z);
            assertNotSame(manager.networkAt(first), manager.networkAt(second));
        }
    }

    @Test
    void aStoragePlacedUnderANodeLaterIsLinked() {
        BlockPos pos = new BlockPos(0, 65, 40);
        NetworkRuns.setBlock(level, pos, AstralContent.CRYSTAL_NODE);
        GlobalPos node = GlobalPos.of(level.dimension(), pos);
        // With nothing below at placement time, the node still has a network, and that network has
        // no storages until the chest is set.
        assertEquals(Set.of(), manager.networkAt(node).storages());
        NetworkRuns.setBlock(level, pos.below(), Blocks.CHEST);
        assertEquals(Set.of(pos.below()), manager.networkAt(node).storages());
    }

    @Test
    void nodesOfASavedWorldJoinWhenANewServerLoadsIt() {
        GlobalPos a = node(0, 65, 120), b = node(6, 65, 120);
        // The new server loads the first server's world, and the networks are rebuilt there: both
        // nodes join, their chests are linked and the node is enabled again.
        MinecraftServer reloaded = new MinecraftServer(server);
        AstralNetwork network = NetworkManager.get(reloaded).networkAt(a);
        assertSame(network, NetworkManager.get(reloaded).networkAt(b));
        assertEquals(Set.of(a.pos().below(), b.pos().below()), network.storages());
        assertTrue(((CrystalNodeBlockEntity) reloaded.overworld().getBlockEntity(a.pos())).enabled());
    }

    @Test
    void accessNeedsANodeAndReachOnlyWhenAsked() {
        GlobalPos node = node(0, 65, 80);
        ServerPlayer player = new ServerPlayer(level, UUID.randomUUID());
        // The player stands 20 blocks from the node, so access is refused when reach is required
        // and allowed when it is not; the chest position below has no node and is refused even
        // without reach.
        player.setPos(20, 65, 80);
        assertFalse(manager.canAccess(player, node, true));
        assertTrue(manager.canAccess(player, node, false));
        assertFalse(manager.canAccess(player, GlobalPos.of(level.dimension(), node.pos().below()), false));
    }
}
