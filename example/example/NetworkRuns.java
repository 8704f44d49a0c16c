/*
 * Drives one scripted scenario on a running server, printing what it observes at each step. It
 * stocks two chests, sets crystal nodes above them and changes the block between the nodes to show
 * how the network manager groups them. It registers recipes, has a player open the Nexus menu, and
 * exercises recipe checks, fills and transfer visuals over client ticks. It then saves the
 * crafting workspaces with a malformed entry added, loads them on a new server and reopens the
 * menu there. Last, it fires tag-load events to read the recipe epoch. Each player joins before
 * use, which reads the menu open on the client's player.
 */
package example;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.client.RecipeTransfers;
import com.talsatia.astralrepository.client.ResourceVisuals;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.AstralNetwork;
import com.talsatia.astralrepository.network.NetworkManager;
import com.talsatia.astralrepository.network.NexusCraftingData;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;

/** Crystal-node networks, the Nexus's recipe inventory and transfer, transfer visuals and the saved workspace. */
public final class NetworkRuns {
    /**
     * Shaped recipe one column wide and three rows tall, its cells listed top to bottom as
     * diamond, diamond, stick; chest A's diamonds and chest B's sticks together can supply it.
     */
    public static final CraftingRecipe SWORD = new ShapedRecipe(Identifier.withDefaultNamespace("diamond_sword"), 1, 3,
            List.of(Optional.of(Ingredient.of(Items.DIAMOND)), Optional.of(Ingredient.of(Items.DIAMOND)), Optional.of(Ingredient.of(Items.STICK))),
            new ItemStack(Items.DIAMOND_SWORD));
    /**
     * Shapeless stone plus stick, both stocked in chest B (8 sticks, 4 stone), so all its
     * ingredients come from one chest.
     */
    public static final CraftingRecipe BOOK = new ShapelessRecipe(Identifier.withDefaultNamespace("book"), new ItemStack(Items.BOOK),
            List.of(Ingredient.of(Items.STONE), Ingredient.of(Items.STICK)));
    /**
     * Needs nine stone for a 3×3 grid while only 4 are stocked, so canFill on it probes a recipe
     * the stock cannot cover; it is never added to the recipe manager.
     */
    public static final CraftingRecipe GLASS = new ShapedRecipe(Identifier.withDefaultNamespace("glass"), 3, 3,
            Collections.nCopies(9, Optional.of(Ingredient.of(Items.STONE))), new ItemStack(Items.GLASS));

    public static void run(MinecraftServer server) {
        ServerLevel level = server.overworld();
        NetworkManager manager = NetworkManager.get(server);
        // The chests sit six blocks apart along x, and each node goes one block above its chest,
        // at (100, 65, 0) and (106, 65, 0).
        BlockPos chestA = new BlockPos(100, 64, 0), chestB = new BlockPos(106, 64, 0);
        GlobalPos nodeA = GlobalPos.of(level.dimension(), chestA.above()), nodeB = GlobalPos.of(level.dimension(), chestB.above());
        // The chest blocks must be placed before the casts below, which expect a chest block
        // entity at each position.
        setBlock(level, chestA, Blocks.CHEST);
        setBlock(level, chestB, Blocks.CHEST);
        ((ChestBlockEntity) level.getBlockEntity(chestA)).setItem(0, new ItemStack(Items.DIAMOND, 10));
        ((ChestBlockEntity) level.getBlockEntity(chestB)).setItem(0, new ItemStack(Items.STICK, 8));
        ((ChestBlockEntity) level.getBlockEntity(chestB)).setItem(1, new ItemStack(Items.STONE, 4));
        setBlock(level, nodeA.pos(), AstralContent.CRYSTAL_NODE);
        setBlock(level, nodeB.pos(), AstralContent.CRYSTAL_NODE);
        System.out.println("networks: nodes on chests at " + chestA + " and " + chestB + ": " + describe(manager, nodeA, nodeB));
        // (103, 65, 0) is midway between the nodes in x and at their height, so it lies on the
        // straight line joining them.
        BlockPos between = new BlockPos(103, 65, 0);
        setBlock(level, between, Blocks.STONE);
        System.out.println("networks: stone placed at " + between + " between them: " + describe(manager, nodeA, nodeB));
        // Only the block type changes at the same cell, so this printout differs from the last by
        // stone versus glass alone.
        setBlock(level, between, Blocks.GLASS);
        System.out.println("networks: the stone replaced by glass (it cannot occlude): " + describe(manager, nodeA, nodeB));
        // Node C sits eight blocks off that line in z, level with the other two nodes.
        GlobalPos nodeC = GlobalPos.of(level.dimension(), new BlockPos(103, 65, 8));
        setBlock(level, nodeC.pos(), AstralContent.CRYSTAL_NODE);
        System.out.println("networks: a third node at " + nodeC.pos() + " joins: nodes " + manager.networkAt(nodeA).nodes());
        // Replacing the node with air removes it; the printout then reads the network at its old
        // position and A's node set.
        setBlock(level, nodeC.pos(), Blocks.AIR);
        System.out.println("networks: that node removed: network at it " + manager.networkAt(nodeC) + ", nodes of A's network "
                + manager.networkAt(nodeA).nodes());

        // Only SWORD and BOOK are registered, and before the menu opens; GLASS stays unregistered.
        server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, SWORD.getId()), SWORD));
        server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, BOOK.getId()), BOOK));
        // join puts alice beside node A: (100, 65, 0) becomes (101.5, 65, 0.5).
        ServerPlayer alice = join(server, new UUID(1, 1), nodeA.pos());
        NexusMenu menu = use(level, alice, nodeA.pos());
        // Read before any canFill call, so it shows the client's recipe inventory before any
        // request.
        System.out.println("nexus: alice uses the node at " + nodeA.pos() + " and opens " + menu.getClass().getSimpleName() + " #" + menu.containerId
                + "; before any request the client's recipe inventory is " + menu.committedRecipeInventory());
        // The three canFill calls run left to right inside the concatenation, and the recipe
        // inventory is read only after all of them.
        System.out.println("nexus: canFill sword (shaped 1x3) = " + RecipeTransfers.canFill(menu, SWORD) + ", book (shapeless) = "
                + RecipeTransfers.canFill(menu, BOOK) + ", 3x3 of stone with 4 stocked = " + RecipeTransfers.canFill(menu, GLASS)
                + "; the request brought " + counts(menu.committedRecipeInventory()));
        RecipeTransfers.fill(menu, BOOK.getId(), 1);
        System.out.println("transfer: after fill(book, 1) the grid is " + grid(menu) + ", stock " + counts(menu.committedRecipeInventory()));
        // Twenty client ticks advance the book fill's visuals; before is taken afterwards, so the
        // printed count is the change across the sword fill alone.
        tick(20);
        int before = ResourceVisuals.flightPositions().size();
        RecipeTransfers.fill(menu, SWORD.getId(), 2);
        System.out.println("transfer: after fill(sword, 2) the grid is " + grid(menu) + ", server workspace "
                + NexusCraftingData.get(server).workspace(alice.getUUID()).items + ", chests " + contents(level, chestA) + " / " + contents(level, chestB));
        System.out.println("visuals: the sword fill sent " + (ResourceVisuals.flightPositions().size() - before) + " visuals: the book's items back into a chest (landing inside it), then the sword's out to the node");
        // The ticks add up to 1, 8 and 14 after the sword fill; getLast throws
        // NoSuchElementException if no trail is listed.
        for (int ticks : new int[] {1, 7, 6}) {
            tick(ticks);
            System.out.println("visuals: " + ticks + " tick(s) on: flights at " + ResourceVisuals.flightPositions()
                    + "; " + ResourceVisuals.trailPositions().size() + " trails, the newest at " + ResourceVisuals.trailPositions().getLast());
        }

        // Bob joins beside node B and fills the book twice, so the save holds workspaces for two
        // players.
        ServerPlayer bob = join(server, new UUID(2, 2), nodeB.pos());
        NexusMenu bobMenu = use(level, bob, nodeB.pos());
        RecipeTransfers.fill(bobMenu, BOOK.getId(), 2);
        NexusCraftingData data = NexusCraftingData.get(server);
        // The world is saved; a bad entry stands among the saved workspaces; a new server loads it all.
        CompoundTag saved = server.overworld().getDataStorage().saveAll().get("astral_repository_nexus_crafting");
        // A malformed entry whose Owner is not a UUID string, with a recipe and an empty item
        // list, is appended to the saved Players list before the new server is built.
        CompoundTag bad = new CompoundTag();
        bad.putString("Owner", "not-a-uuid");
        bad.putString("Recipe", "minecraft:book");
        bad.put("Items", new ListTag());
        ((ListTag) saved.get("Players")).add(bad);
        // The new server is built from the old one; the crafting data and networks below are
        // fetched through it.
        MinecraftServer reloaded = new MinecraftServer(server);
        NexusCraftingData loaded = NexusCraftingData.get(reloaded);
        // For each player the saved and the loaded recipe and items print side by side.
        for (ServerPlayer player : List.of(alice, bob)) {
            System.out.println("workspace: " + player.getUUID() + " saved " + data.workspace(player.getUUID()).recipe + " "
                    + data.workspace(player.getUUID()).items + ", loaded " + loaded.workspace(player.getUUID()).recipe + " "
                    + loaded.workspace(player.getUUID()).items);
        }
        // The saved list's size, bad entry included, is set against a fresh save of the loaded
        // data; type 10 asks getList for compound entries.
        System.out.println("workspace: " + ((ListTag) saved.get("Players")).size() + " entries saved with the bad one, loaded back: "
                + loaded.save(new CompoundTag()).getList("Players", 10).size());
        System.out.println("reload: a new server loads the saved world, its nodes join as their chunks load: "
                + describe(NetworkManager.get(reloaded), nodeA, nodeB));
        // Alice rejoins the new server under the same UUID, so the workspace saved for her is
        // keyed to her again.
        NexusMenu reopened = use(reloaded.overworld(), join(reloaded, alice.getUUID(), nodeA.pos()), nodeA.pos());
        System.out.println("reload: alice uses the node at " + nodeA.pos() + " and opens " + reopened.getClass().getSimpleName() + " #"
                + reopened.containerId + " holding her workspace " + grid(reopened));

        // The epoch is read before, between and after two TAGS_LOADED events, the first with the
        // client flag false as on the server, the second true as on a client sync.
        long epoch = RecipeTransfers.recipeEpoch();
        CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(RegistryAccess.BUILT_IN, false);
        long afterServer = RecipeTransfers.recipeEpoch();
        CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(RegistryAccess.BUILT_IN, true);
        System.out.println("tags: recipe epoch " + epoch + ", after the server's tag load " + afterServer
                + ", after the client's tag sync " + RecipeTransfers.recipeEpoch());
    }

    /** Sets a block as the game does; RouteOcclusionMixin, woven into the chunk's setBlockState, tells the networks. */
    public static void setBlock(ServerLevel level, BlockPos pos, Block block) {
        // Flag 3 notifies neighbours and sends the change to clients, as an ordinary placement
        // does.
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    /** Places a block with a crystal node on it, as a player links a block into a network. */
    public static void link(ServerLevel level, BlockPos pos, Block block) {
        // The block goes in first, so the node is set on top of it.
        setBlock(level, pos, block);
        setBlock(level, pos.above(), AstralContent.CRYSTAL_NODE);
    }

    /** A player joins, standing on the block beside the given one, with the client playing as them. */
    public static ServerPlayer join(MinecraftServer server, UUID id, BlockPos near) {
        ServerPlayer player = new ServerPlayer(server.overworld(), id);
        // The player stands one block east of near, centred in x and z: near (100, 65, 0) gives
        // (101.5, 65, 0.5).
        player.setPos(near.getX() + 1.5, near.getY(), near.getZ() + 0.5);
        // Added to the server's player list before the client joins as them.
        server.getPlayerList().getPlayers().add(player);
        Minecraft.getInstance().joinServer(player);
        return player;
    }

    /** The client ticks, as the game does twenty times a second. */
    private static void tick(int ticks) {
        // Each tick fires the end-of-client-tick event once.
        for (int tick = 0; tick < ticks; tick++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }

    /** The player uses the block; returns the client's copy of the menu that opened. */
    public static NexusMenu use(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // The hit is at the block's centre on its top face, like a player clicking the top of the
        // block with an empty hand.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        // The cast throws ClassCastException if the client's open menu is not a NexusMenu.
        return (NexusMenu) Minecraft.getInstance().player.containerMenu;
    }

    /**
     * Identity comparison picks the wording, so one network is reported only when both positions
     * return the same object; a must lie in a network, since its nodes, storages and snapshot are
     * read.
     */
    private static String describe(NetworkManager manager, GlobalPos a, GlobalPos b) {
        AstralNetwork network = manager.networkAt(a);
        return (network == manager.networkAt(b) ? "one network" : "two networks") + ", A's nodes " + network.nodes()
                + " linking storages " + network.storages() + " holding " + counts(network.snapshot());
    }

    /**
     * Formats each entry as count then key, in the map's iteration order, inside braces; an empty
     * map gives {}.
     */
    private static String counts(Map<ItemKey, Long> stock) {
        return stock.entrySet().stream().map(entry -> entry.getValue() + " " + entry.getKey()).collect(Collectors.joining(", ", "{", "}"));
    }

    /**
     * Keeps every grid slot, empty ones included, so the list always has GRID_SIZE entries in slot
     * order.
     */
    private static List<ItemStack> grid(NexusMenu menu) {
        return menu.slots.subList(NexusMenu.GRID_START, NexusMenu.GRID_START + NexusMenu.GRID_SIZE).stream().map(slot -> slot.getItem()).toList();
    }

    private static String contents(ServerLevel level, BlockPos chest) {
        // Lists only the non-empty chest slots, in slot order.
        ChestBlockEntity entity = (ChestBlockEntity) level.getBlockEntity(chest);
        return IntStream.range(0, entity.getContainerSize()).mapToObj(entity::getItem)
                .filter(stack -> !stack.isEmpty()).toList().toString();
    }

    private NetworkRuns() {}
}
