/*
 * Runs autocrafting through other mods' machines and prints each step. Loading the class registers
 * the machine blocks and an item, and the static block exposes the crafter's inventory and the
 * rod's energy through the Fabric lookups. jobs adds the recipes, builds and stocks a network
 * around a chest, powers the machines, and sends Nexus clicks. tickUntil prints claim changes,
 * changes in machine contents and collected drops. dropped, hooked to each world tick, records
 * item entities near the lower crafter. seen holds the last value for both claims and contents
 * lines, and line prints the storage change since the previous line through lastStock.
 */
package example;

import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.client.NexusScreen;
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
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.recipe.MekanismRecipeType;
import mekanism.common.tile.machine.TileEntityPrecisionSawmill;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.transfer.v1.item.InventoryStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import owmii.powah.block.energizing.EnergizingOrbTile;
import owmii.powah.block.energizing.EnergizingRecipe;
import owmii.powah.block.energizing.EnergizingRodTile;
import team.reborn.energy.api.EnergyStorage;

/**
 * Autocrafting with other mods' machines, asked for from the Nexus, which lists their recipes near
 * the player with the workstation and ingredients: planks through a Mekanism
 * precision sawmill, a crystal through a Powah energizing orb that a rod powers, sticks from a
 * grid of Create mechanical crafters that drops them into the world, a request short of its
 * inputs and one on a sawmill without power.
 */
public final class MachineRuns {
    /** What the other mods would add: their blocks, an item, their recipes. */
    public static final Block SAWMILL = block("mekanism", "precision_sawmill", TileEntityPrecisionSawmill::new, TileEntityPrecisionSawmill::tick);
    public static final Block ORB = block("powah", "energizing_orb", EnergizingOrbTile::new, EnergizingOrbTile::tick);
    public static final Block ROD = block("powah", "energizing_rod", EnergizingRodTile::new, EnergizingRodTile::tick);
    public static final Block CRAFTER = block("create", "mechanical_crafter", MechanicalCrafterBlockEntity::new, MechanicalCrafterBlockEntity::tick);
    public static final Item NIOTIC_CRYSTAL = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("powah", "niotic_crystal"), new Item(new Item.Properties()));
    /**
     * A sawmill recipe turns 1 log into 6 planks with no by-product. An energizing recipe turns a
     * diamond and a glass into a crystal for 5000 energy. The shaped recipe turns two planks
     * stacked vertically into 4 sticks.
     */
    public static final List<Recipe<?>> RECIPES = List.of(
            new SawmillRecipe(Identifier.fromNamespaceAndPath("mekanism", "sawing/oak_planks"), MekanismRecipeType.SAWING,
                    new ItemStackIngredient(Ingredient.of(Items.OAK_LOG), 1), new ItemStack(Items.OAK_PLANKS, 6), ItemStack.EMPTY, 0),
            new EnergizingRecipe(Identifier.fromNamespaceAndPath("powah", "energizing/niotic_crystal"),
                    List.of(Ingredient.of(Items.DIAMOND), Ingredient.of(Items.GLASS)), new ItemStack(NIOTIC_CRYSTAL), 5000),
            new ShapedRecipe(Identifier.withDefaultNamespace("stick"), 1, 2,
                    List.of(Optional.of(Ingredient.of(Items.OAK_PLANKS)), Optional.of(Ingredient.of(Items.OAK_PLANKS))), new ItemStack(Items.STICK, 4)));

    static {
        // Any other block entity yields null, so only crafter entities expose an item storage, per
        // side.
        ItemStorage.SIDED.registerForBlocks((level, pos, state, entity, side) -> entity instanceof MechanicalCrafterBlockEntity crafter ? InventoryStorage.of(crafter, side) : null, CRAFTER);
        // The rod's energy field serves as its EnergyStorage for any side.
        EnergyStorage.SIDED.registerForBlocks((level, pos, state, entity, side) -> entity instanceof EnergizingRodTile rod ? rod.energy : null, ROD);
    }

    private final MinecraftServer server;
    private final ServerLevel level;
    private final BlockPos chest = new BlockPos(500, 64, 60), sawmill = new BlockPos(504, 64, 60), orb = new BlockPos(508, 64, 60);
    /**
     * The rod is two blocks from the orb along z. The lower crafter sits directly below the upper
     * one.
     */
    private final BlockPos rod = new BlockPos(508, 64, 62), crafter = new BlockPos(512, 64, 60), lowerCrafter = new BlockPos(512, 63, 60);
    /** Each workstation's name, and what its machine holds, as a line. */
    private final Map<BlockPos, String> names = new LinkedHashMap<>();
    /**
     * Suppliers that read the captured block entities live, so each call describes the current
     * contents.
     */
    private final Map<BlockPos, Supplier<String>> states = new LinkedHashMap<>();
    /**
     * Holds two kinds of entry under different key types: the last claim per workstation position,
     * and the last contents line per supplier.
     */
    private final Map<Object, Object> seen = new LinkedHashMap<>();
    /**
     * Item entities seen near the crafters, with their stack as first printed. An entry is removed
     * once the entity is no longer alive.
     */
    private final Map<ItemEntity, String> drops = new LinkedHashMap<>();
    private Map<ItemKey, Long> lastStock;
    private int tick;

    private MachineRuns(MinecraftServer server) {
        this.server = server;
        this.level = server.overworld();
    }

    public static void run(MinecraftServer server) {
        new MachineRuns(server).jobs();
    }

    /** Adds the recipes the other mods' data packs would load. */
    public static void addRecipes(MinecraftServer server) {
        RECIPES.forEach(recipe -> server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, recipe.getId()), recipe)));
    }

    private void jobs() {
        addRecipes(server);
        NetworkRuns.link(level, chest, Blocks.CHEST);
        NetworkRuns.link(level, sawmill, SAWMILL);
        NetworkRuns.link(level, orb, ORB);
        NetworkRuns.setBlock(level, rod, ROD);
        NetworkRuns.setBlock(level, lowerCrafter, CRAFTER);
        NetworkRuns.link(level, crafter, CRAFTER);
        // The chest gets 2 logs, 2 diamonds and only 1 glass. The first crystal uses up the glass,
        // which leaves the later crystal request short.
        ChestBlockEntity stock = (ChestBlockEntity) level.getBlockEntity(chest);
        stock.setItem(0, new ItemStack(Items.OAK_LOG, 2));
        stock.setItem(1, new ItemStack(Items.DIAMOND, 2));
        stock.setItem(2, new ItemStack(Items.GLASS, 1));
        TileEntityPrecisionSawmill mill = (TileEntityPrecisionSawmill) level.getBlockEntity(sawmill);
        EnergizingOrbTile energizing = (EnergizingOrbTile) level.getBlockEntity(orb);
        names.put(sawmill, "sawmill");
        names.put(orb, "orb");
        names.put(crafter, "crafters");
        states.put(sawmill, () -> "its slots (input, output, by-product) hold "
                + mill.getInventorySlots(null).stream().map(BasicInventorySlot::getStack).map(MachineRuns::stack).toList());
        states.put(orb, () -> "its slots hold " + slots(energizing));
        states.put(crafter, () -> "the crafters hold " + List.of(crafter, lowerCrafter).stream()
                .map(pos -> stack(((MechanicalCrafterBlockEntity) level.getBlockEntity(pos)).getItem(0))).toList());
        // The host's part: a cable fills the sawmill with one operation's energy, a generator the rod, a shaft turns the crafters.
        mill.getEnergyContainers(null).getFirst().insert(100 * TileEntityPrecisionSawmill.ENERGY_PER_TICK, Action.EXECUTE, AutomationType.EXTERNAL);
        // The rod's 20000 only counts once committed. Closing the transaction without commit would
        // roll the insert back.
        try (Transaction transaction = Transaction.openOuter()) {
            ((EnergizingRodTile) level.getBlockEntity(rod)).energy.insert(20000, transaction);
            transaction.commit();
        }
        // Both crafters turn at speed 32.
        List.of(crafter, lowerCrafter).forEach(pos -> ((MechanicalCrafterBlockEntity) level.getBlockEntity(pos)).setSpeed(32));
        NexusMenu menu = NetworkRuns.use(level, NetworkRuns.join(server, new UUID(13, 13), chest.above()), chest.above());
        // Seeds each contents line, so the first tick prints only lines that changed.
        states.values().forEach(state -> seen.put(state, state.get()));
        lastStock = stock();
        System.out.println("machines: a chest, a Mekanism precision sawmill (5000 J in it), a Powah energizing orb (a charged rod two blocks off) and"
                + " two Create mechanical crafters one above the other (the upper one under a node), turning; workstations "
                + NetworkManager.get(server).networkAt(node(chest)).workstations().stream().map(GlobalPos::pos).toList() + ", stock " + counts(lastStock));

        NexusScreen screen = (NexusScreen) Minecraft.getInstance().screen;
        // Each craftable entry is shown by its hover tooltip.
        System.out.println("machines: the Nexus lists as craftable (their tooltips: name / workstation / ingredients) "
                + screen.entries().stream().filter(NexusScreen.Entry::craftable).map(entry -> tooltip(screen, entry.item())).toList());

        // Button 2 asks for one plank. The sawmill recipe yields 6.
        NexusRuns.click(screen, new ItemStack(Items.OAK_PLANKS), 2, false);
        System.out.println("mekanism: a middle click on the planks asks for one (the sawmill makes 6 from a log): missing " + missing(menu) + "; steps:");
        // The ticks > 1 guard runs at least two ticks, so the loop does not stop before the job's
        // first claim appears.
        tickUntil(ticks -> ticks > 1 && !CraftingService.hasProcessorClaims(), 400);
        System.out.println("mekanism: the sawmill has " + mill.getEnergyContainers(null).getFirst().getEnergy() + " J left; stock " + counts(stock()));

        NexusRuns.click(screen, new ItemStack(NIOTIC_CRYSTAL), 2, false);
        System.out.println("powah: a middle click asks for a niotic crystal (a diamond and a glass, 5000 FE): missing " + missing(menu) + "; steps:");
        tickUntil(ticks -> ticks > 1 && !CraftingService.hasProcessorClaims(), 400);
        System.out.println("powah: the rod has " + ((EnergizingRodTile) level.getBlockEntity(rod)).energy.getAmount() + " FE left; stock " + counts(stock()));

        // Registered only before the stick request. It stays registered for the later requests,
        // but it only looks at the area around the lower crafter.
        ServerTickEvents.END_WORLD_TICK.register(this::dropped);
        NexusRuns.click(screen, new ItemStack(Items.STICK), 2, false);
        System.out.println("drops: a middle click asks for a stick (the crafters make 4 from two planks one above the other): missing " + missing(menu) + "; steps:");
        tickUntil(ticks -> ticks > 1 && !CraftingService.hasProcessorClaims(), 400);
        // Checks the same 5-block box that dropped searches.
        System.out.println("drops: no item entity is left at the crafters: " + level.getEntitiesOfClass(ItemEntity.class, new AABB(lowerCrafter).inflate(2)).isEmpty()
                + "; stock " + counts(stock()));

        // The only glass went into the first crystal, so the Nexus reports it missing.
        NexusRuns.click(screen, new ItemStack(NIOTIC_CRYSTAL), 2, false);
        System.out.println("inputs: asking for another niotic crystal with no glass left: the Nexus shows " + missing(menu)
                + ", no step starts: " + !CraftingService.hasProcessorClaims());

        // The sawmill was given energy for one operation, which the first planks used.
        NexusRuns.click(screen, new ItemStack(Items.OAK_PLANKS), 2, false);
        System.out.println("power: asking for planks again, with the sawmill's energy used up: missing " + missing(menu) + "; steps:");
        // The printed line says a stall is declared after 7200 polls. The 8000-tick limit leaves
        // room past that.
        tickUntil(ticks -> ticks > 1 && !CraftingService.hasProcessorClaims(), 8000);
        System.out.println("power: the sawmill never worked (it has " + mill.getEnergyContainers(null).getFirst().getEnergy() + " J): at tick " + tick
                + ", after 7200 polls without its planks, the step failed as stalled (the job's warning names it: no power, heat, mode or"
                + " resources) and took the log back out of the sawmill; stock " + counts(stock()));
    }

    /** The tooltip the screen draws while the pointer rests on the item's entry. */
    private static String tooltip(NexusScreen screen, ItemKey item) {
        // indexOf returns -1 for an item not listed, and the get call on the next line would then
        // throw.
        int index = screen.entries().stream().map(NexusScreen.Entry::item).toList().indexOf(item);
        // Takes the index-th "decorations" draw call, which assumes one such call per entry in the
        // same order as entries().
        GuiGraphicsExtractor.Drawn entry = NexusRuns.frame(screen).stream().filter(drawn -> drawn.call().equals("decorations")).toList().get(index);
        // Moves the pointer to the middle of the 16-pixel item, so the next frame draws its
        // tooltip. An empty string comes back if no tooltip is drawn.
        Minecraft.getInstance().mouseHandler.moveTo(entry.x() + 8, entry.y() + 8);
        return NexusRuns.frame(screen).stream().filter(drawn -> drawn.call().equals("tooltip")).map(GuiGraphicsExtractor.Drawn::what).findFirst().orElse("");
    }

    /**
     * Ticks the server until the condition holds (given the ticks so far) or the limit is reached,
     * printing each step as its claim appears and goes, what the machines hold as it changes, and
     * the items dropped at the crafters as they appear and go.
     */
    private void tickUntil(IntPredicate done, int limit) {
        // The predicate gets the ticks already done. A predicate true at 0 runs no tick, and limit
        // caps the count.
        for (int ticks = 1; ticks <= limit && !done.test(ticks - 1); ticks++) {
            tick++;
            server.tickServer();
            names.forEach((pos, name) -> {
                NativeWorldOutputs.Claim claim = CraftingService.nativeOutputClaim(level, pos);
                // put returns the previous claim, null the first time. A claim swapped for another
                // in one tick prints "ended" and then "started".
                Object before = seen.put(pos, claim);
                if (before != null && !before.equals(claim)) line("step ended at the " + name);
                if (claim != null && !claim.equals(before)) line("step started at the " + name);
            });
            states.forEach((pos, state) -> {
                String now = state.get();
                // put returns the previous line for this supplier, so only a changed line prints.
                if (!now.equals(seen.put(state, now))) line("the " + names.get(pos) + ": " + now);
            });
            drops.keySet().removeIf(item -> {
                // A still-alive entity is kept. One that is gone is printed as collected and
                // forgotten.
                if (item.isAlive()) return false;
                line("the dropped " + drops.get(item) + " was collected");
                return true;
            });
        }
    }

    /**
     * At the end of the level's tick (before the server's, where the jobs run), the items dropped
     * at the crafters since: each is the step's, as the lower crafter ticked under the claim of the
     * step that holds the grid.
     */
    private void dropped(ServerLevel ticked) {
        // The end-of-world-tick event fires for every level, and only the overworld is relevant
        // here.
        if (ticked != level) return;
        // AABB of a block is a 1-block cube, and inflate(2) widens it to 5 blocks around the lower
        // crafter. Only entities not yet in drops are printed.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(lowerCrafter).inflate(2))) if (!drops.containsKey(item)) {
            drops.put(item, stack(item.getItem()));
            line("the lower crafter dropped " + stack(item.getItem()) + " as an item entity; the step's claim owns it: "
                    + NativeWorldOutputs.exclusivelyOwned(item) + " (the claim at the lower crafter is the step's: "
                    + CraftingService.nativeOutputClaim(level, lowerCrafter).equals(CraftingService.nativeOutputClaim(level, crafter))
                    + "), it merges with no other drop: " + !item.isMergable());
        }
    }

    private void line(String what) {
        Map<ItemKey, Long> now = stock();
        // The same now-minus-last subtraction as in CraftingRuns.difference, with zero entries
        // dropped. Replacing lastStock makes the next line show only later changes.
        Map<ItemKey, Long> change = new LinkedHashMap<>(now);
        lastStock.forEach((key, count) -> change.merge(key, -count, Long::sum));
        change.values().removeIf(count -> count == 0);
        lastStock = now;
        System.out.println("  tick " + tick + ": " + what + "; storage " + counts(change));
    }

    private Map<ItemKey, Long> stock() {
        // Looked up on each call, so it follows the network even if it is rebuilt.
        return NetworkManager.get(server).networkAt(node(chest)).snapshot();
    }

    private GlobalPos node(BlockPos linked) {
        return GlobalPos.of(level.dimension(), linked.above());
    }

    private static List<String> slots(EnergizingOrbTile orb) {
        // Lists only non-empty slots, so "-" never appears in this list.
        return java.util.stream.IntStream.range(0, orb.getInventory().getSlots()).mapToObj(orb.getInventory()::getStackInSlot)
                .filter(stack -> !stack.isEmpty()).map(MachineRuns::stack).toList();
    }

    private static String stack(ItemStack stack) {
        // "-" for an empty stack, otherwise the count and the item's registry id.
        return stack.isEmpty() ? "-" : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    private static String counts(Map<ItemKey, Long> stock) {
        // Keys print through toString, without the potion naming that CraftingRuns adds.
        return stock.entrySet().stream().map(entry -> entry.getValue() + " " + entry.getKey()).collect(Collectors.joining(", ", "{", "}"));
    }

    private static String missing(NexusMenu menu) {
        List<MissingIngredients.Missing<ItemKey>> missing = menu.committedMissingIngredients();
        // "nothing" when the committed list is empty, otherwise "[count of a or b, ...]".
        return missing.isEmpty() ? "nothing" : missing.stream()
                .map(entry -> entry.count() + " of " + entry.alternatives().stream().map(ItemKey::toString).collect(Collectors.joining(" or ")))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /** A block of another mod whose block entity ticks on the server. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> Block block(String mod, String path, BiFunction<BlockPos, BlockState, T> entity, Consumer<T> tick) {
        // A local block class that captures the factory and tick function. Each registered block
        // makes its own entity and ticks it through that function.
        final class MachineBlock extends Block implements EntityBlock {
            MachineBlock() { super(BlockBehaviour.Properties.of()); }
            @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return entity.apply(pos, state); }
            @Override public <E extends BlockEntity> BlockEntityTicker<E> getTicker(Level level, BlockState state, BlockEntityType<E> type) {
                // Only the server side gets a ticker. The unchecked cast assumes the ticking
                // entity came from this block's own factory.
                return level.isClientSide() ? null : (tickLevel, pos, tickState, ticking) -> tick.accept((T) ticking);
            }
        }
        // Registered under the other mod's namespace and path.
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath(mod, path), new MachineBlock());
    }
}
