/*
 * Runs one Nexus crafting round end to end. A chest under a crystal node holds a water bucket and
 * stone, and two recipes match those items. The player's picked recipe decides what the result
 * slot shows. After two stones are added from the hotbar, a shift-click on the result must do
 * three things. It must craft into the inventory, leave the bucket remainder in the grid, and
 * leave the same remainder in the workspace stored in NexusCraftingData.
 */
package com.talsatia.astralrepository.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.client.NexusScreen;
import com.talsatia.astralrepository.client.RecipeTransfers;
import com.talsatia.astralrepository.compat.PolymorphCompatibility;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.network.NexusCraftingData;

import example.Host;
import example.NetworkRuns;
import example.NexusRuns;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class NexusMenuTest {
    @Test
    void theGridShowsThePickedRecipeAndTakingItLeavesRemainders() {
        MinecraftServer server = Host.startServer();
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        // The chest sits directly under the node, which places it on the node's network so its
        // items can be drawn into the grid.
        NetworkRuns.setBlock(level, pos, Blocks.CHEST);
        ((ChestBlockEntity) level.getBlockEntity(pos)).setItem(0, new ItemStack(Items.WATER_BUCKET));
        ((ChestBlockEntity) level.getBlockEntity(pos)).setItem(1, new ItemStack(Items.STONE, 3));
        NetworkRuns.setBlock(level, pos.above(), AstralContent.CRYSTAL_NODE);
        // Both recipes match a water bucket and a stone; the player picked the second.
        server.getRecipeManager().add(NexusRuns.WET_GLASS);
        server.getRecipeManager().add(NexusRuns.WET_BOOK);
        ServerPlayer player = NetworkRuns.join(server, UUID.randomUUID(), pos.above());
        // The pick is set before the menu opens; fill then asks for WET_GLASS, yet the result
        // shows a book, so the player's pick rather than the requested id decides the result.
        PolymorphCompatibility.selectPlayerRecipe(player, NexusRuns.WET_BOOK);
        NexusMenu menu = NetworkRuns.use(level, player, pos.above());
        RecipeTransfers.fill(menu, NexusRuns.WET_GLASS.value().getId(), 1);
        assertTrue(ItemStack.matches(new ItemStack(Items.BOOK), menu.slots.get(0).getItem()));
        // Two more stones from the hotbar onto the grid's stone.
        NexusScreen screen = (NexusScreen) Minecraft.getInstance().screen;
        player.getInventory().add(new ItemStack(Items.STONE, 2));
        // Sends the new hotbar stack to the open menu's slots before the click reads them.
        player.containerMenu.broadcastChanges();
        // The menu lists the 27 main inventory slots after the grid, so this index is the first
        // hotbar slot; the first click picks up the two stones and the second drops them onto grid
        // cell 1.
        NexusRuns.clickSlot(screen, menu.slots.get(NexusMenu.GRID_START + NexusMenu.GRID_SIZE + 27), 0, false);
        NexusRuns.clickSlot(screen, menu.slots.get(NexusMenu.GRID_START + 1), 0, false);

        // A shift-click on the result crafts into the inventory, the hotbar's end first.
        NexusRuns.clickSlot(screen, menu.slots.get(0), 0, true);
        assertTrue(ItemStack.matches(new ItemStack(Items.BOOK), player.getInventory().getItem(8)));
        // One of each is used: the water bucket leaves a bucket in its cell; nothing matches what is left.
        assertTrue(ItemStack.matches(new ItemStack(Items.BUCKET), menu.slots.get(NexusMenu.GRID_START).getItem()));
        // One stone placed by fill, plus two from the hotbar, minus the one used by the craft,
        // leaves 2.
        assertTrue(ItemStack.matches(new ItemStack(Items.STONE, 2), menu.slots.get(NexusMenu.GRID_START + 1).getItem()));
        assertTrue(menu.slots.get(0).getItem().isEmpty());
        // Workspace item 0 mirrors grid cell GRID_START, so the stored workspace holds the same
        // bucket the menu shows.
        assertEquals(Items.BUCKET, NexusCraftingData.get(server).workspace(player.getUUID()).items.get(0).getItem());
    }
}
