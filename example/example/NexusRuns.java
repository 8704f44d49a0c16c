/*
 * Scripts a session on the Nexus screen and prints the results. It stocks two chests under crystal
 * nodes, has a player open the node over chest B, and clicks screen entries with different buttons
 * and shift, printing the cursor, the client inventory and the network stock after each click. It
 * then registers two shapeless recipes with the same ingredients, picks one through Polymorph,
 * fills the other and clicks the result slot. Finally it ticks the client, clicks the stick entry
 * and renders world frames, splitting the drawn cubes by scale into flights and trails. Clicks
 * land at positions taken from a freshly drawn frame.
 */
package example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.client.NexusScreen;
import com.talsatia.astralrepository.client.RecipeTransfers;
import com.talsatia.astralrepository.compat.PolymorphCompatibility;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkManager;
import com.talsatia.astralrepository.network.NexusCraftingData;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Job 6's screen: the Nexus screen's entries and clicks, the grid's result, and the transfer visuals drawn each frame. */
public final class NexusRuns {
    /** Two recipes the same grid matches, as data packs may hold. */
    public static final RecipeHolder<CraftingRecipe> WET_GLASS = wetStoneInto("example_wet_stone_to_glass", Items.GLASS);
    /**
     * Same ingredients as WET_GLASS, a water bucket and a stone, so a grid holding both matches
     * both recipes.
     */
    public static final RecipeHolder<CraftingRecipe> WET_BOOK = wetStoneInto("example_wet_stone_to_book", Items.BOOK);

    public static void run(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Chests six blocks apart at x 200 and 206; chest A gets 64 + 16 = 80 diamonds over two
        // slots, chest B sticks, stone and one water bucket.
        BlockPos chestA = new BlockPos(200, 64, 0), chestB = new BlockPos(206, 64, 0);
        NetworkRuns.setBlock(level, chestA, Blocks.CHEST);
        NetworkRuns.setBlock(level, chestB, Blocks.CHEST);
        ((ChestBlockEntity) level.getBlockEntity(chestA)).setItem(0, new ItemStack(Items.DIAMOND, 64));
        ((ChestBlockEntity) level.getBlockEntity(chestA)).setItem(1, new ItemStack(Items.DIAMOND, 16));
        ((ChestBlockEntity) level.getBlockEntity(chestB)).setItem(0, new ItemStack(Items.STICK, 20));
        ((ChestBlockEntity) level.getBlockEntity(chestB)).setItem(1, new ItemStack(Items.STONE, 2));
        ((ChestBlockEntity) level.getBlockEntity(chestB)).setItem(2, new ItemStack(Items.WATER_BUCKET));
        NetworkRuns.setBlock(level, chestA.above(), AstralContent.CRYSTAL_NODE);
        NetworkRuns.setBlock(level, chestB.above(), AstralContent.CRYSTAL_NODE);
        // The node over chest B, at (206, 65, 0); carol joins beside it at (207.5, 65, 0.5).
        GlobalPos node = GlobalPos.of(level.dimension(), chestB.above());
        ServerPlayer carol = NetworkRuns.join(server, new UUID(3, 3), node.pos());
        NexusMenu menu = NetworkRuns.use(level, carol, node.pos());
        // The screen comes from the client after use opened the menu; one frame is drawn before
        // the entries are read.
        NexusScreen screen = (NexusScreen) Minecraft.getInstance().screen;
        frame(screen);
        System.out.println("nexus screen: carol opens the node at " + node.pos() + "; the client shows " + screen.getClass().getSimpleName()
                + " titled " + screen.getTitle().getString() + " over " + menu.getClass().getSimpleName() + " #" + menu.containerId + ", listing "
                + screen.entries().stream().map(entry -> entry.stored() + " " + entry.item()).toList());
        // Button 0 is the left button and 2 the middle, as the report labels say; each click is
        // followed by a report of the state it left.
        click(screen, Items.DIAMOND, 0, false);
        report(server, node, menu, "left-click on the diamond entry");
        click(screen, Items.STONE, 0, false);
        report(server, node, menu, "left-click on the stone entry while carrying");
        click(screen, Items.STICK, 0, true);
        report(server, node, menu, "shift+left-click on the stick entry");
        click(screen, Items.DIAMOND, 2, false);
        report(server, node, menu, "middle-click on the diamond entry (not craftable)");

        // Both recipes are registered only after the entry clicks, so those clicks ran without
        // them.
        server.getRecipeManager().add(WET_GLASS);
        server.getRecipeManager().add(WET_BOOK);
        // WET_BOOK is picked before WET_GLASS is filled, so the printed result shows which of the
        // two matching recipes the grid resolves to.
        PolymorphCompatibility.selectPlayerRecipe(carol, WET_BOOK);
        RecipeTransfers.fill(menu, WET_GLASS.value().getId(), 1);
        System.out.println("grid: carol picked " + WET_BOOK.value().getId() + " in Polymorph; filling " + WET_GLASS.value().getId()
                + " put " + grid(menu) + " in the grid, whose result shows " + menu.slots.get(0).getItem() + " (glass matches too)");
        // Slot 0 is the slot printed as the grid's result.
        clickSlot(screen, menu.slots.get(0), 0, false);
        System.out.println("grid: a click on the result: cursor " + menu.getCarried() + ", grid " + grid(menu) + ", result "
                + menu.slots.get(0).getItem() + ", saved workspace " + NexusCraftingData.get(server).workspace(carol.getUUID()).items.stream()
                        .filter(stack -> !stack.isEmpty()).toList());

        // Forty client ticks run before the stick click, and the loop counts its times from that
        // click.
        tick(40);
        click(screen, Items.STICK, 0, false);
        // Taken once so every frame uses the same camera, which centre adds back to the
        // camera-relative poses.
        Vec3 camera = carol.position();
        // Frames at 0.5, 7.5 and 13.9 ticks: the flight lands in the chest under the other node at 14.
        int[] ticks = {0, 7, 6};
        float[] partial = {0.5f, 0.5f, 0.9f};
        // at is summed before rendering, so each printed time includes that frame's own ticks plus
        // its partial tick.
        for (int frame = 0, at = 0; frame < ticks.length; frame++) {
            tick(ticks[frame]);
            at += ticks[frame];
            GameRenderer renderer = Minecraft.getInstance().gameRenderer;
            // The camera is placed before renderLevel on every frame.
            renderer.getMainCamera().setPosition(camera);
            renderer.renderLevel(partial[frame], 0L, new PoseStack());
            List<GameRenderer.Drawn> drawn = renderer.drawn();
            // A scale above 0.3 counts as a flight and 0.3 or below as a trail, so every drawn
            // cube falls in exactly one of the two lists.
            List<GameRenderer.Drawn> flights = drawn.stream().filter(quad -> size(quad) > 0.3).toList();
            List<GameRenderer.Drawn> trails = drawn.stream().filter(quad -> size(quad) <= 0.3).toList();
            System.out.printf("visuals: frame %.1f ticks after depositing the book drew %s; trails: %d, size %s, alpha %s%n", at + partial[frame],
                    flights.stream().map(quad -> String.format("%s at %s, size %.2f, alpha %.2f", quad.quad(), centre(quad, camera), size(quad), quad.alpha()))
                            .collect(Collectors.joining("; ")),
                    trails.size(), trails.stream().map(quad -> String.format("%.2f", size(quad))).distinct().toList(),
                    trails.stream().map(quad -> String.format("%.2f", quad.alpha())).toList());
        }
    }

    private static void report(MinecraftServer server, GlobalPos node, NexusMenu menu, String click) {
        // Network stock is read from the server's manager at the node and formatted as count then
        // key in braces.
        System.out.println("nexus click: " + click + ": cursor " + menu.getCarried() + ", inventory " + inventory() + ", network "
                + NetworkManager.get(server).networkAt(node).snapshot().entrySet().stream()
                        .map(entry -> entry.getValue() + " " + entry.getKey()).collect(Collectors.joining(", ", "{", "}")));
    }

    /** The player clicks on the entry of the item as the screen last drew it. */
    public static void click(NexusScreen screen, Item item, int button, boolean shift) {
        // The first decorations call whose text starts with the item and a space marks the entry;
        // orElseThrow fails if the item was not drawn. The pointer goes eight pixels in from the
        // entry's drawn corner.
        GuiGraphicsExtractor.Drawn entry = frame(screen).stream()
                .filter(drawn -> drawn.call().equals("decorations") && drawn.what().startsWith(item + " ")).findFirst().orElseThrow();
        Minecraft.getInstance().mouseHandler.moveTo(entry.x() + 8, entry.y() + 8);
        Minecraft.getInstance().mouseHandler.press(button, shift);
    }

    /** The player clicks on the stack's entry, found among the entry counts the screen last drew, in the entries' order. */
    public static void click(NexusScreen screen, ItemStack item, int button, boolean shift) {
        // Relies on the decorations calls being drawn in entries order; an item not listed gives
        // index -1, and get then throws IndexOutOfBoundsException.
        int index = screen.entries().stream().map(NexusScreen.Entry::item).toList().indexOf(new ItemKey(item));
        GuiGraphicsExtractor.Drawn entry = frame(screen).stream().filter(drawn -> drawn.call().equals("decorations")).toList().get(index);
        Minecraft.getInstance().mouseHandler.moveTo(entry.x() + 8, entry.y() + 8);
        Minecraft.getInstance().mouseHandler.press(button, shift);
    }

    /** The player clicks on a slot of the screen's menu. */
    public static void clickSlot(NexusScreen screen, Slot slot, int button, boolean shift) {
        // Slot coordinates are relative to the screen's GUI origin, so its left and top are added.
        Minecraft.getInstance().mouseHandler.moveTo(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
        Minecraft.getInstance().mouseHandler.press(button, shift);
    }

    /** The game draws a frame of the screen, the pointer where it is; returns what was drawn. */
    public static List<GuiGraphicsExtractor.Drawn> frame(NexusScreen screen) {
        // A new extractor per call means the returned list holds only this frame's draws; the
        // pointer position is truncated to whole pixels.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.render(graphics, (int) Minecraft.getInstance().mouseHandler.xpos(), (int) Minecraft.getInstance().mouseHandler.ypos(), 0f);
        return graphics.drawn();
    }

    private static List<ItemStack> inventory() {
        Inventory inventory = Minecraft.getInstance().player.getInventory();
        // Non-empty stacks of the client player's inventory, in slot order.
        return IntStream.range(0, inventory.getContainerSize()).mapToObj(inventory::getItem).filter(stack -> !stack.isEmpty()).toList();
    }

    private static List<ItemStack> grid(NexusMenu menu) {
        // Unlike the grid helper in NetworkRuns, empty slots are dropped, so only placed stacks
        // print.
        return menu.slots.subList(NexusMenu.GRID_START, NexusMenu.GRID_START + NexusMenu.GRID_SIZE).stream()
                .map(Slot::getItem).filter(stack -> !stack.isEmpty()).toList();
    }

    private static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }

    /** The size of a drawn item cube, from its pose's scale. */
    private static double size(GameRenderer.Drawn quad) {
        // Reads the x scale only, treating the cube's scale as the same on every axis.
        return quad.pose().getScale(new Vector3f()).x;
    }

    private static String centre(GameRenderer.Drawn quad, Vec3 camera) {
        // The unit cube's middle, (0.5, 0.5, 0.5), goes through the pose, and the camera position
        // is added to give world coordinates.
        Vector3f centre = quad.pose().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
        return String.format("(%.2f, %.2f, %.2f)", centre.x + camera.x, centre.y + camera.y, centre.z + camera.z);
    }

    private static RecipeHolder<CraftingRecipe> wetStoneInto(String path, Item result) {
        // Both recipes share the astral_repository namespace and differ only in path and result.
        Identifier id = Identifier.fromNamespaceAndPath("astral_repository", path);
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id),
                new ShapelessRecipe(id, new ItemStack(result), List.of(Ingredient.of(Items.WATER_BUCKET), Ingredient.of(Items.STONE))));
    }

    private NexusRuns() {}
}
