package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;

import example.Host;
import example.NetworkRuns;
import example.NexusRuns;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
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
		NetworkRuns.setBlock(level, pos, Blocks.CHEST);
		ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(pos);
		chest.setItem(0, new ItemStack(Items.DIAMOND, 64));
		chest.setItem(1, new ItemStack(Items.DIAMOND, 6));
		chest.setItem(2, new ItemStack(Items.STICK, 5));
		NetworkRuns.setBlock(level, pos.above(), AstralContent.CRYSTAL_NODE);
		NexusMenu menu = NetworkRuns.use(level, NetworkRuns.join(server, UUID.randomUUID(), pos.above()), pos.above());
		NexusScreen screen = (NexusScreen) Minecraft.getInstance().screen;

		// A left click puts a stack on the cursor; a click while carrying puts it back.
		NexusRuns.click(screen, Items.DIAMOND, 0, false);
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 64), menu.getCarried()));
		assertTrue(chest.getItem(0).isEmpty());
		NexusRuns.click(screen, Items.STICK, 0, false);
		assertTrue(menu.getCarried().isEmpty());
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 64), chest.getItem(0)));
		// Shift moves the sticks into the inventory; a middle click on an entry that cannot be crafted does nothing.
		NexusRuns.click(screen, Items.STICK, 0, true);
		assertTrue(ItemStack.matches(new ItemStack(Items.STICK, 5), Minecraft.getInstance().player.getInventory().getItem(0)));
		assertTrue(chest.getItem(2).isEmpty());
		NexusRuns.click(screen, Items.DIAMOND, 2, false);
		assertTrue(menu.getCarried().isEmpty());
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 64), chest.getItem(0)));
	}
}
