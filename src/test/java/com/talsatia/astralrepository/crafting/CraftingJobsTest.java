/*
 * Runs crafting jobs end to end on a test server. Before each test the recipes are registered, a
 * chest, crafting table, furnace and brewing stand are linked into one network, and a player opens
 * the Nexus at the position above the chest. Each test fills the chest, asks for an item through
 * the Nexus screen, ticks the server, and then compares the network's stock, the
 * missing-ingredient list and the processor claims. Several tests remove a block mid-job to check
 * that held inputs come back exactly once, including after the server stops and a new one loads
 * its state.
 */
package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.client.NexusScreen;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkManager;

import example.CraftingRuns;
import example.Host;
import example.NetworkRuns;
import example.NexusRuns;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Crafting jobs asked for from the Nexus, on a chest, a crafting table, a furnace and a brewing stand, each under a node. */
class CraftingJobsTest {
    private final MinecraftServer server = Host.startServer();
    private final ServerLevel level = server.overworld();
    private final BlockPos chest = new BlockPos(0, 64, 0), table = new BlockPos(4, 64, 0), furnace = new BlockPos(8, 64, 0);
    private NexusMenu menu;

    @BeforeEach
    void network() {
        // Each recipe is wrapped under a recipe key made from its own id before it goes into the
        // manager.
        CraftingRuns.RECIPES.forEach(recipe -> server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, recipe.getId()), recipe)));
        NetworkRuns.link(level, chest, Blocks.CHEST);
        NetworkRuns.link(level, table, Blocks.CRAFTING_TABLE);
        NetworkRuns.link(level, furnace, Blocks.FURNACE);
        NetworkRuns.link(level, new BlockPos(12, 64, 0), Blocks.BREWING_STAND);
        // chest.above() is both where the player joins and the position the network is read from
        // in stock().
        menu = NetworkRuns.use(level, NetworkRuns.join(server, new UUID(7, 7), chest.above()), chest.above());
    }

    private void stock(ItemStack... stacks) {
        // Fills chest slots in order from slot 0; slots beyond the array are left as they were.
        for (int slot = 0; slot < stacks.length; slot++) ((ChestBlockEntity) level.getBlockEntity(chest)).setItem(slot, stacks[slot]);
    }

    private Map<ItemKey, Long> stock() {
        // The network is looked up by the position above the chest, where the menu was opened.
        return NetworkManager.get(server).networkAt(GlobalPos.of(level.dimension(), chest.above())).snapshot();
    }

    /** The player asks the Nexus screen for one of the item (a middle click) or, with shift and the right button, a stack. */
    private void request(ItemStack item, boolean stack, int ticks) {
        NexusRuns.click((NexusScreen) Minecraft.getInstance().screen, item, stack ? 1 : 2, stack);
        tick(ticks);
    }

    private void tick(int ticks) {
        // Each pass runs one full server tick, so a job advances only as far as the ticks given.
        for (int tick = 0; tick < ticks; tick++) server.tickServer();
    }

    private static ItemKey key(net.minecraft.world.item.Item item) {
        return new ItemKey(new ItemStack(item));
    }

    @Test
    void torchesAreCraftedThroughTheTableAndTheFurnaceAndTheJobOutlivesARebuild() {
        stock(new ItemStack(Items.OAK_LOG, 6));
        // 100 ticks is enough for the table steps but not for the smelt, as the next two checks
        // show.
        request(new ItemStack(Items.TORCH), false, 100);
        // Planks and sticks are done at the table; the furnace still smelts the charcoal.
        assertNotNull(CraftingService.nativeOutputClaim(level, furnace));
        assertNull(CraftingService.nativeOutputClaim(level, table));
        // Placing a crystal node mid-job changes the network, and the job has to carry on through
        // that change.
        NetworkRuns.setBlock(level, new BlockPos(0, 65, 8), AstralContent.CRYSTAL_NODE);
        tick(200);
        // Two logs crafted, one burnt; the planks and sticks the torch did not need are stored.
        assertEquals(Map.of(key(Items.OAK_LOG), 3L, key(Items.OAK_PLANKS), 2L, key(Items.STICK), 3L, key(Items.TORCH), 4L), stock());
        // Once the job ends, no processor claims remain anywhere and the furnace's claim has been
        // released.
        assertFalse(CraftingService.hasProcessorClaims());
        assertNull(CraftingService.nativeOutputClaim(level, furnace));
    }

    @Test
    void aPotionIsBrewedAtTheStand() {
        // A water bottle, two nether wart and one blaze powder, in slots 0 to 2.
        stock(PotionContents.createItemStack(Items.POTION, Potions.WATER), new ItemStack(Items.NETHER_WART, 2), new ItemStack(Items.BLAZE_POWDER));
        request(PotionContents.createItemStack(Items.POTION, Potions.AWKWARD), false, 500);
        // One wart is used and one remains; the blaze powder no longer appears in stock.
        assertEquals(Map.of(new ItemKey(PotionContents.createItemStack(Items.POTION, Potions.AWKWARD)), 1L, key(Items.NETHER_WART), 1L), stock());
    }

    @Test
    void aShortStockListsWhatIsMissingAndTakesNothing() {
        stock(new ItemStack(Items.OAK_LOG, 6));
        // The screen lists what the catalog can craft, with the label of its recipe type.
        assertTrue(((NexusScreen) Minecraft.getInstance().screen).entries().contains(new NexusScreen.Entry(key(Items.TORCH), 0, true, "Crafting table")));
        // A whole stack of torches is asked for, more than six logs can make.
        request(new ItemStack(Items.TORCH), true, 5);
        // The first entry offers coal or charcoal as alternatives, either of which would do; the
        // counts are what is still lacking.
        assertEquals(List.of(new MissingIngredients.Missing<>(List.of(key(Items.COAL), key(Items.CHARCOAL)), "", 11),
                new MissingIngredients.Missing<>(List.of(key(Items.OAK_LOG)), "", 1)), menu.committedMissingIngredients());
        // All six logs are still in storage, because a plan that is short takes nothing.
        assertEquals(Map.of(key(Items.OAK_LOG), 6L), stock());
        assertFalse(CraftingService.hasProcessorClaims());
    }

    @Test
    void aStepCancelledBeforeItsInputsArriveReturnsThemOnce() {
        stock(new ItemStack(Items.OAK_LOG, 6));
        request(new ItemStack(Items.OAK_PLANKS), false, 2);
        // Within two ticks, one log has left storage for the job.
        assertEquals(Map.of(key(Items.OAK_LOG), 5L), stock());
        // Removing the table cancels the step before the log reaches it.
        NetworkRuns.setBlock(level, table, Blocks.AIR);
        tick(5);
        // Storage is back to six logs, not seven, so the held log was returned exactly once.
        assertEquals(Map.of(key(Items.OAK_LOG), 6L), stock());
        assertFalse(CraftingService.hasProcessorClaims());
    }

    @Test
    void fuelTakenForAFurnaceWhoseRouteWentComesBack() {
        stock(new ItemStack(Items.OAK_LOG, 2));
        request(new ItemStack(Items.CHARCOAL), false, 4);
        // Clearing the block above the furnace cuts the furnace's route into the network.
        NetworkRuns.setBlock(level, furnace.above(), Blocks.AIR);
        tick(40);
        // Both logs are back: the one taken to smelt and the one taken as fuel.
        assertEquals(Map.of(key(Items.OAK_LOG), 2L), stock());
    }

    @Test
    void aJobWhoseWorkstationIsGoneBeforeItsStepStartsFails() {
        stock(new ItemStack(Items.OAK_LOG, 2));
        // With zero ticks, the job has been asked for but has not run a step when the furnace is
        // removed.
        request(new ItemStack(Items.CHARCOAL), false, 0);
        NetworkRuns.setBlock(level, furnace, Blocks.AIR);
        tick(5);
        // The failed job keeps no log.
        assertEquals(Map.of(key(Items.OAK_LOG), 2L), stock());
    }

    @Test
    void whatAJobHoldsIsBackInStorageAfterTheServerStops() {
        stock(new ItemStack(Items.COAL), new ItemStack(Items.OAK_LOG, 2));
        request(new ItemStack(Items.CHARCOAL), false, 3);
        // After three ticks the job holds one log, the one to smelt, while the coal is still in
        // storage.
        assertEquals(Map.of(key(Items.COAL), 1L, key(Items.OAK_LOG), 1L), stock());
        server.stopServer();
        // A new server is built from the stopped one and loads its saved state.
        MinecraftServer loaded = new MinecraftServer(server);
        // The held log is back in the reloaded network's storage, giving two logs and the coal.
        assertEquals(Map.of(key(Items.COAL), 1L, key(Items.OAK_LOG), 2L),
                NetworkManager.get(loaded).networkAt(GlobalPos.of(level.dimension(), chest.above())).snapshot());
    }
}
