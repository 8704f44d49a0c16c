/*
 * Opens a NexusScreen on a crystal node placed above chests, clicks entries as a player would, and
 * checks what the server then holds in the menu's carried stack, the chest slots and the player's
 * inventory. The first test covers taking, depositing, shift-moving and a middle click on an entry
 * that cannot be crafted. The second fills two chests with 30 distinct kinds, scrolls, and clicks
 * an entry from the rows shown after scrolling.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;

import example.Host;
import example.NetworkRuns;
import example.NexusRuns;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class NexusScreenTest {
	@Test
	void entryClicksTakeAndDepositThroughTheServer() {
		MinecraftServer server = Host.startServer();
		ServerLevel level = server.overworld();
		BlockPos pos = new BlockPos(0, 64, 0);
		// The chest holds 64 and 6 diamonds in two slots and 5 sticks; the node placed above it
		// links it into the network.
		NetworkRuns.setBlock(level, pos, Blocks.CHEST);
		ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(pos);
		chest.setItem(0, new ItemStack(Items.DIAMOND, 64));
		chest.setItem(1, new ItemStack(Items.DIAMOND, 6));
		chest.setItem(2, new ItemStack(Items.STICK, 5));
		NetworkRuns.setBlock(level, pos.above(), AstralContent.CRYSTAL_NODE);
		// A fresh player joins at the node and uses it, which opens the menu on the server and the
		// screen on the client.
		NexusMenu menu = NetworkRuns.use(level, NetworkRuns.join(server, UUID.randomUUID(), pos.above()), pos.above());
		NexusScreen screen = (NexusScreen) Minecraft.getInstance().screen;

		// A left click puts a stack on the cursor; a click while carrying puts it back.
		NexusRuns.click(screen, Items.DIAMOND, 0, false);
		// A left click takes one full stack of 64 from slot 0 and leaves the 6 in slot 1.
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 64), menu.getCarried()));
		assertTrue(chest.getItem(0).isEmpty());
		// Clicking the stick entry while carrying diamonds deposits them, back into the emptied
		// slot 0, instead of taking sticks.
		NexusRuns.click(screen, Items.STICK, 0, false);
		assertTrue(menu.getCarried().isEmpty());
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 64), chest.getItem(0)));
		// Shift moves the sticks into the inventory; a middle click on an entry that cannot be crafted does nothing.
		NexusRuns.click(screen, Items.STICK, 0, true);
		// All 5 sticks land in the first inventory slot and chest slot 2 is emptied.
		assertTrue(ItemStack.matches(new ItemStack(Items.STICK, 5), Minecraft.getInstance().player.getInventory().getItem(0)));
		assertTrue(chest.getItem(2).isEmpty());
		// Diamonds have no recipe here, so button 2 leaves the cursor empty and the chest as it
		// was.
		NexusRuns.click(screen, Items.DIAMOND, 2, false);
		assertTrue(menu.getCarried().isEmpty());
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 64), chest.getItem(0)));
	}

	@Test
	void theWheelScrollsTheEntriesAndClicksTakeFromTheRowsShown() {
		MinecraftServer server = Host.startServer();
		ServerLevel level = server.overworld();
		BlockPos first = new BlockPos(0, 64, 0), second = new BlockPos(2, 64, 0);
		NetworkRuns.link(level, first, Blocks.CHEST);
		NetworkRuns.link(level, second, Blocks.CHEST);
		// 30 kinds of paper, the nth kind n sheets.
		for (int kind = 1; kind <= 30; kind++) {
			ItemStack paper = new ItemStack(Items.PAPER, kind);
			paper.set(DataComponents.CUSTOM_NAME, Component.literal("kind " + kind));
			((ChestBlockEntity) level.getBlockEntity(kind <= 27 ? first : second)).setItem((kind - 1) % 27, paper);
		}
		NexusMenu menu = NetworkRuns.use(level, NetworkRuns.join(server, UUID.randomUUID(), first.above()), first.above());
		NexusScreen screen = (NexusScreen) Minecraft.getInstance().screen;

		// One wheel step down scrolls the list. The next frame's drawn entries are then searched
		// for the paper stack of 30, which only kind 30 has.
		Minecraft.getInstance().mouseHandler.scroll(-1);
		GuiGraphicsExtractor.Drawn last = NexusRuns.frame(screen).stream().filter(drawn -> drawn.what().equals("minecraft:paper 30")).findFirst().orElseThrow();
		// The offset of 8 on each axis aims the click inside the drawn entry rather than at its
		// corner.
		Minecraft.getInstance().mouseHandler.moveTo(last.x() + 8, last.y() + 8);
		Minecraft.getInstance().mouseHandler.press(0, false);
		// The carried stack's name shows the click took kind 30 from the rows shown after
		// scrolling.
		assertEquals(Component.literal("kind 30"), menu.getCarried().get(DataComponents.CUSTOM_NAME));
	}
}
