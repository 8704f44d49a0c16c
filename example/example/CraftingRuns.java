/*
 * Runs an autocrafting scenario on one server and prints what happens. It registers recipes, links
 * two stocked chests and three workstations into one network, and opens the Nexus menu. It then
 * sends requests as clicks on the screen and ticks the server and client until each job's
 * workstation claims have ended. tickUntil compares the claim at each workstation tick by tick and
 * prints a line when a step starts or ends. step, stock and difference report the storage change
 * since the previous printed line through lastStock. stop builds a new instance on the same server
 * and compares the stock a reloaded world holds with the stock before an unfinished request.
 */
package example;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.client.NexusScreen;
import com.talsatia.astralrepository.client.ResourceVisuals;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.crafting.CraftingService;
import com.talsatia.astralrepository.crafting.MissingIngredients;
import com.talsatia.astralrepository.crafting.NativeWorldOutputs;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Autocrafting asked for from the Nexus: torches through a crafting table and a furnace, a potion
 * through a brewing stand, a request whose ingredients fall short, and the furnace broken mid-job.
 */
public final class CraftingRuns {
    /** The recipes the host's data packs would load. */
    public static final List<Recipe<?>> RECIPES = List.of(
            new ShapelessRecipe(Identifier.withDefaultNamespace("oak_planks"), new ItemStack(Items.OAK_PLANKS, 4), List.of(Ingredient.of(Items.OAK_LOG))),
            new ShapedRecipe(Identifier.withDefaultNamespace("stick"), 1, 2,
                    List.of(Optional.of(Ingredient.of(Items.OAK_PLANKS)), Optional.of(Ingredient.of(Items.OAK_PLANKS))), new ItemStack(Items.STICK, 4)),
            new ShapedRecipe(Identifier.withDefaultNamespace("torch"), 1, 2,
                    List.of(Optional.of(Ingredient.of(Items.COAL, Items.CHARCOAL)), Optional.of(Ingredient.of(Items.STICK))), new ItemStack(Items.TORCH, 4)),
            new SmeltingRecipe(Identifier.withDefaultNamespace("charcoal"), Ingredient.of(Items.OAK_LOG), new ItemStack(Items.CHARCOAL), 0.15f, 200),
            new BrewingRecipe(Identifier.withDefaultNamespace("awkward"), Ingredient.of(Items.POTION), Potions.WATER, Ingredient.of(Items.NETHER_WART), Potions.AWKWARD));

    private final MinecraftServer server;
    private final ServerLevel level;
    /**
     * Positions whose claims tickUntil watches, with the name printed for each. The LinkedHashMap
     * keeps link order, so simultaneous steps print in that order. The chests are linked with a
     * null name and never enter this map.
     */
    private final Map<BlockPos, String> workstations = new LinkedHashMap<>();
    /**
     * The claim last seen at each workstation. A present entry means a step is in progress there,
     * so an empty map is how jobs tells that a job has finished.
     */
    private final Map<BlockPos, NativeWorldOutputs.Claim> claims = new LinkedHashMap<>();
    private final BlockPos chestA = new BlockPos(300, 64, 40), chestB = new BlockPos(304, 64, 40);
    private final BlockPos table = new BlockPos(300, 64, 46), furnace = new BlockPos(304, 64, 46), stand = new BlockPos(308, 64, 46);
    /**
     * The stock at the last printed line. step diffs against it and then replaces it.
     */
    private Map<ItemKey, Long> lastStock;
    /**
     * Counts server ticks across every tickUntil call on this instance, unlike the per-call
     * counter that the predicates receive.
     */
    private int tick;
    /**
     * The net change in flight positions since the last step line. step resets it to zero.
     */
    private int visuals;

    private CraftingRuns(MinecraftServer server) {
        this.server = server;
        // Every position here is in the overworld, which node also relies on for the dimension.
        this.level = server.overworld();
    }

    public static void run(MinecraftServer server) {
        new CraftingRuns(server).jobs();
    }

    private void jobs() {
        RECIPES.forEach(recipe -> server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, recipe.getId()), recipe)));
        // Chests get no name, so only the table, furnace and stand become watched workstations.
        link(chestA, Blocks.CHEST, null);
        link(chestB, Blocks.CHEST, null);
        link(table, Blocks.CRAFTING_TABLE, "crafting table");
        link(furnace, Blocks.FURNACE, "furnace");
        link(stand, Blocks.BREWING_STAND, "brewing stand");
        ((ChestBlockEntity) level.getBlockEntity(chestA)).setItem(0, new ItemStack(Items.OAK_LOG, 6));
        // chestB holds the brewing inputs: a water bottle, two nether wart and one blaze powder.
        ChestBlockEntity brewing = (ChestBlockEntity) level.getBlockEntity(chestB);
        brewing.setItem(0, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        brewing.setItem(1, new ItemStack(Items.NETHER_WART, 2));
        brewing.setItem(2, new ItemStack(Items.BLAZE_POWDER, 1));
        // The menu is kept so missing can read the ingredients the Nexus committed as missing. The
        // node is the block above chestA, matching node().
        NexusMenu menu = NetworkRuns.use(level, NetworkRuns.join(server, new UUID(3, 3), chestA.above()), chestA.above());
        // Seeded before any request, so the first step line shows what the first job took.
        lastStock = stock();
        System.out.println("crafting: a network of two chests, a crafting table, a furnace and a brewing stand, each under a node: workstations "
                + NetworkManager.get(server).networkAt(node(chestA)).workstations().stream().map(GlobalPos::pos).toList() + ", stock " + counts(lastStock));

        // The cast assumes the open screen is the Nexus brought up by the use call; any other
        // screen throws ClassCastException.
        NexusScreen screen = (NexusScreen) Minecraft.getInstance().screen;
        System.out.println("crafting: the Nexus lists as craftable " + screen.entries().stream().filter(NexusScreen.Entry::craftable)
                .map(entry -> entry.item() + " (" + entry.process() + ")").toList());
        // Button 1 with the shift flag, which the printed line describes as a request for a stack
        // of 64 torches. The line then compares stock with lastStock to show whether the short
        // request moved anything.
        NexusRuns.click(screen, new ItemStack(Items.TORCH), 1, true);
        System.out.println("missing: shift+right-click on torches asks for a stack of 64: the Nexus shows " + missing(menu)
                + "; stock unchanged: " + stock().equals(lastStock));

        // Button 2 without shift asks for a single torch.
        NexusRuns.click(screen, new ItemStack(Items.TORCH), 2, false);
        System.out.println("torches: a middle click on torches asks for one (the recipe makes 4): missing " + missing(menu) + "; steps as they start and end:");
        // The predicate sees the ticks done before each tick, so the loop runs ticks 1 to 100 and
        // the limit of 100 stops it first: exactly 100 ticks.
        tickUntil(ticks -> ticks == 100, 100);
        // Captured before the new node is placed, so the identity comparison below shows whether
        // the network object was replaced.
        Object network = NetworkManager.get(server).networkAt(node(chestA));
        NetworkRuns.setBlock(level, new BlockPos(312, 65, 40), AstralContent.CRYSTAL_NODE);
        System.out.println("  tick " + tick + ": a node is added elsewhere; the network is built anew (a new object: "
                + (network != NetworkManager.get(server).networkAt(node(chestA))) + "), and the job goes on");
        // No tick-count guard here: a step is presumably still in progress after the 100 ticks, so
        // an empty claims map means the job's last step has ended.
        tickUntil(ticks -> claims.isEmpty(), 600);
        System.out.println("torches: final stock " + counts(stock()));

        NexusRuns.click(screen, PotionContents.createItemStack(Items.POTION, Potions.AWKWARD), 2, false);
        System.out.println("brewing: a middle click asks for an awkward potion (water bottle + nether wart, blaze powder as fuel): missing " + missing(menu) + ":");
        // The guard ticks > 1 forces at least two ticks. Right after the click no claim exists
        // yet, and without the guard the test at 0 would see an empty map and stop at once.
        tickUntil(ticks -> claims.isEmpty() && ticks > 1, 600);
        System.out.println("brewing: final stock " + counts(stock()));

        NexusRuns.click(screen, new ItemStack(Items.TORCH), 2, false);
        System.out.println("break: asking for a torch again; the sticks are in stock, so the furnace makes the charcoal first:");
        // At least 41 ticks run. The loop then stops on the first tick the furnace holds a claim,
        // so the furnace is broken while its step is running.
        tickUntil(ticks -> ticks > 40 && claims.containsKey(furnace), 600);
        // Taken just before the break, so the difference below shows only what came back
        // afterwards.
        Map<ItemKey, Long> before = stock();
        NetworkRuns.setBlock(level, furnace, Blocks.AIR);
        System.out.println("break: tick " + tick + ": the furnace is broken mid-smelt; the log and fuel in it are the world's now (the stand-in drops no items)");
        tickUntil(ticks -> claims.isEmpty() && ticks > 1, 100);
        // change prefixes gains with "+", and losses carry their minus sign from difference.
        System.out.println("break: what came back to storage: " + change(difference(stock(), before)) + "; final stock " + counts(stock()));
    }

    /**
     * Last of the example: a middle click on the Nexus asks for planks, and three ticks on, with the
     * log on its way to the table, the server stops; a new server loads the world it saved.
     */
    public static void stop(MinecraftServer server) {
        // A fresh instance has empty claims and no lastStock, but it uses the same positions and
        // player id as jobs to reopen the menu on the network already built.
        CraftingRuns runs = new CraftingRuns(server);
        NetworkRuns.use(runs.level, NetworkRuns.join(server, new UUID(3, 3), runs.chestA.above()), runs.chestA.above());
        // Taken before the click. The difference below is before minus now, so positive counts are
        // what the job has taken out of storage after 3 ticks.
        Map<ItemKey, Long> before = runs.stock();
        NexusRuns.click((NexusScreen) Minecraft.getInstance().screen, new ItemStack(Items.OAK_PLANKS), 2, false);
        // Runs exactly 3 ticks: the limit of 3 stops the loop before the predicate can hold.
        runs.tickUntil(ticks -> ticks == 3, 3);
        System.out.println("stop: 3 ticks after asking for planks the job holds " + counts(difference(before, runs.stock())) + "; the server stops");
        server.stopServer();
        // The new server is built from the stopped one. The snapshot comparison prints whether the
        // items the job held came back to the network.
        MinecraftServer loaded = new MinecraftServer(server);
        System.out.println("stop: a new server loads the saved world; its network holds " + counts(NetworkManager.get(loaded).networkAt(runs.node(runs.chestA)).snapshot())
                + ", as before the request: " + NetworkManager.get(loaded).networkAt(runs.node(runs.chestA)).snapshot().equals(before));
    }

    /** Places a block under a new node, as a player would. */
    private void link(BlockPos pos, Block block, String name) {
        NetworkRuns.link(level, pos, block);
        // Only named blocks become watched workstations.
        if (name != null) workstations.put(pos, name);
    }

    /**
     * Ticks the server and the client until the condition holds (given the ticks so far) or the
     * limit is reached, printing each step at a workstation as its claim appears and goes.
     */
    private void tickUntil(IntPredicate done, int limit) {
        // The predicate gets the number of ticks already done. If it holds at 0, nothing ticks;
        // otherwise at most limit ticks run.
        for (int ticks = 1; ticks <= limit && !done.test(ticks - 1); ticks++) {
            // Counted before the server tick, so visuals gains only the net change that this tick
            // made.
            int flights = ResourceVisuals.flightPositions().size();
            server.tickServer();
            tick++;
            visuals += ResourceVisuals.flightPositions().size() - flights;
            // The client's end-of-tick event fires after each server tick, as in a game running
            // both sides.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
            // Endings are handled in a first pass and starts in a second. A workstation whose
            // claim changes from one claim to another in a single tick prints "ended" and then
            // "started", and its entry is replaced.
            workstations.forEach((pos, name) -> {
                NativeWorldOutputs.Claim claim = CraftingService.nativeOutputClaim(level, pos);
                if (claims.containsKey(pos) && !claims.get(pos).equals(claim)) {
                    claims.remove(pos);
                    step(name, "ended");
                }
            });
            workstations.forEach((pos, name) -> {
                NativeWorldOutputs.Claim claim = CraftingService.nativeOutputClaim(level, pos);
                if (claim != null && !claims.containsKey(pos)) {
                    claims.put(pos, claim);
                    step(name, "started");
                }
            });
        }
    }

    private void step(String workstation, String what) {
        Map<ItemKey, Long> now = stock();
        // Prints the storage change since the previous line, then resets visuals and lastStock so
        // the next line covers only the interval after this one.
        System.out.println("  tick " + tick + ": step " + what + " at the " + workstation + "; " + visuals + " visuals sent since the last line; storage "
                + counts(difference(now, lastStock)));
        visuals = 0;
        lastStock = now;
    }

    private Map<ItemKey, Long> stock() {
        // Looks the network up anew on each call, so it follows the network rebuilt when a node is
        // added elsewhere.
        return NetworkManager.get(server).networkAt(node(chestA)).snapshot();
    }

    private GlobalPos node(BlockPos linked) {
        // Each node sits one block above the block it links.
        return GlobalPos.of(level.dimension(), linked.above());
    }

    /**
     * Now minus before, with zero entries dropped. Keys only in before come out negative. Example:
     * now {5 log, 4 stick}, before {6 log, 4 stick} gives {-1 log}.
     */
    private static Map<ItemKey, Long> difference(Map<ItemKey, Long> now, Map<ItemKey, Long> before) {
        Map<ItemKey, Long> change = new LinkedHashMap<>(now);
        before.forEach((key, count) -> change.merge(key, -count, Long::sum));
        change.values().removeIf(count -> count == 0);
        return change;
    }

    private static String counts(Map<ItemKey, Long> stock) {
        // Formats as "{count key, ...}", using name so potions show which potion they are.
        return stock.entrySet().stream().map(entry -> entry.getValue() + " " + name(entry.getKey())).collect(Collectors.joining(", ", "{", "}"));
    }

    private static String change(Map<ItemKey, Long> change) {
        return change.entrySet().stream().map(entry -> (entry.getValue() > 0 ? "+" : "") + entry.getValue() + " " + name(entry.getKey()))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    private static String name(ItemKey key) {
        // Keys whose sample item carries potion contents get the potion's registry path in
        // parentheses, such as "(awkward)". Any other key prints as it is.
        PotionContents contents = key.sample().get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
        return key + (contents == null ? "" : contents.potion().map(potion -> "(" + net.minecraft.core.registries.BuiltInRegistries.POTION.getKey(potion.value()).getPath() + ")").orElse(""));
    }

    private static String missing(NexusMenu menu) {
        // The menu's committed missing list. An empty list prints "nothing", otherwise "[count of
        // a or b, ...]".
        List<MissingIngredients.Missing<ItemKey>> missing = menu.committedMissingIngredients();
        return missing.isEmpty() ? "nothing" : missing.stream()
                .map(entry -> entry.count() + " of " + entry.alternatives().stream().map(CraftingRuns::name).collect(Collectors.joining(" or ")))
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
