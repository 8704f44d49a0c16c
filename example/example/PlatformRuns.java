/*
 * Registers through each platform event shim and reads the host's registry back: a reload
 * listener, a datapack sync event, a tooltip component factory and a block tint source. It then
 * registers two recipes that each turn one diamond into something and asks Polymorph's
 * compatibility layer for the player's recipe before and after a pick. Last, it tests native
 * enchanting targets for a sword at sharpness 1 and 3. Each step prints what it observed.
 */
package example;

import com.talsatia.astralrepository.compat.PolymorphCompatibility;
import com.talsatia.astralrepository.crafting.NativeEnchantmentTargets;
import com.talsatia.astralrepository.platform.client.event.RegisterClientTooltipComponentFactoriesEvent;
import com.talsatia.astralrepository.platform.client.event.RegisterColorHandlersEvent;
import com.talsatia.astralrepository.platform.event.AddReloadListenerEvent;
import com.talsatia.astralrepository.platform.event.OnDatapackSyncEvent;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

/** Jobs 14 and 15: the platform shims hand the mod's registrations to the host; Polymorph's pick; native enchanting targets. */
public final class PlatformRuns {
    /** Tooltip data and its drawn line, as a mod item would have them. */
    record StockTooltip(long count) implements TooltipComponent {}
    /**
     * The drawn line that the tooltip factory below builds from StockTooltip's count.
     */
    record StockLine(String text) implements ClientTooltipComponent {}

    public static void run(MinecraftServer server) {
        Identifier listener = Identifier.fromNamespaceAndPath("astral_repository", "example_listener");
        // An anonymous listener with no overrides, registered under a fixed id that both pack
        // types are then checked for.
        new AddReloadListenerEvent().addListener(listener, new PreparableReloadListener() {});
        System.out.println("reload listener: server data = " + ResourceLoader.get(PackType.SERVER_DATA).listeners().containsKey(listener)
                + ", client resources = " + ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().containsKey(listener));
        // Built from the server's player list alone; the printout compares the list by identity
        // and shows the player it reports.
        OnDatapackSyncEvent sync = new OnDatapackSyncEvent(server.getPlayerList());
        System.out.println("datapack sync: server's list = " + (sync.getPlayerList() == server.getPlayerList()) + ", player = " + sync.getPlayer());

        // The factory turns a count of 12 into the text "12 stored"; the second lookup passes
        // tooltip data of another class.
        new RegisterClientTooltipComponentFactoriesEvent().register(StockTooltip.class, stock -> new StockLine(stock.count() + " stored"));
        ClientTooltipComponentCallback tooltips = ClientTooltipComponentCallback.EVENT.invoker();
        System.out.println("tooltip: stock 12 -> " + tooltips.getComponent(new StockTooltip(12)) + ", other data -> " + tooltips.getComponent(new TooltipComponent() {}));
        // Glass gets one tint source; printf's %06X prints its colour as six uppercase hex digits,
        // and stone's source count is printed beside it.
        new RegisterColorHandlersEvent.BlockTintSources().register(List.of(state -> state.is(Blocks.GLASS) ? 0x88CCFF : 0xFFFFFF), Blocks.GLASS);
        System.out.printf("block tint: glass = #%06X, stone has %d tint sources%n",
                BlockColorRegistry.get(Blocks.GLASS).getFirst().color(Blocks.GLASS.defaultBlockState()), BlockColorRegistry.get(Blocks.STONE).size());

        // A fresh player with a random UUID, not added to the player list.
        ServerPlayer player = new ServerPlayer(server.overworld(), UUID.randomUUID());
        RecipeHolder<CraftingRecipe> stone = diamondInto("example_diamond_to_stone", Items.STONE);
        RecipeHolder<CraftingRecipe> glass = diamondInto("example_diamond_to_glass", Items.GLASS);
        server.getRecipeManager().add(stone);
        server.getRecipeManager().add(glass);
        // A grid two wide and one tall: an empty cell, then a diamond, which both recipes take.
        CraftingInput grid = CraftingInput.of(2, 1, List.of(ItemStack.EMPTY, new ItemStack(Items.DIAMOND)));
        // print, not println, so both lookups share one line.
        System.out.print("polymorph: before a pick -> " + PolymorphCompatibility.playerRecipe(null, grid, player).map(RecipeHolder::id).orElse(null));
        PolymorphCompatibility.selectPlayerRecipe(player, glass);
        System.out.println(", after picking glass -> " + PolymorphCompatibility.playerRecipe(null, grid, player).map(RecipeHolder::id).orElse(null));

        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // The enchantability component is set on the base sword before any copy is taken.
        sword.set(DataComponents.ENCHANTABLE, new Enchantable(10));
        for (int level : new int[]{1, 3}) {
            // Each level works on its own copy, so the target carries only that sharpness level
            // while the base sword stays unenchanted; test gets the base, level 30 and the target.
            ItemStack target = sword.copy();
            target.enchant(Enchantments.REGISTRY.wrapAsHolder(Enchantments.REGISTRY.getValue(Enchantments.SHARPNESS.location())), level);
            NativeEnchantmentTargets.Match match = NativeEnchantmentTargets.test(server.overworld(), sword, 30, target);
            System.out.println("enchanting at level 30 for sharpness " + level + ": possible = " + match.possible() + " (" + match.reason() + ")");
        }
    }

    private static RecipeHolder<CraftingRecipe> diamondInto(String path, Item result) {
        // Shapeless, one diamond to the given result, under the astral_repository namespace.
        Identifier id = Identifier.fromNamespaceAndPath("astral_repository", path);
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id),
                new ShapelessRecipe(id, new ItemStack(result), List.of(Ingredient.of(Items.DIAMOND))));
    }

    private PlatformRuns() {}
}
