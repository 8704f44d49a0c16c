/*
 * Checks that NexusCraftingData, which keeps a recipe id and grid items for each player, survives
 * saveAll and a load by a new server. Touching a workspace without filling it writes no entry. An
 * entry whose Owner is not a UUID is skipped, and the entries after it still load.
 */
package com.talsatia.astralrepository.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class NexusCraftingDataTest {
    @Test
    void workspacesSurviveASaveAndLoadAndABadOwnerIsSkipped() {
        MinecraftServer server = Host.startServer();
        UUID alice = new UUID(1, 1), bob = new UUID(2, 2), idle = new UUID(3, 3);
        NexusCraftingData data = NexusCraftingData.get(server);
        data.workspace(alice).recipe = "minecraft:diamond_sword";
        data.workspace(alice).items.set(4, new ItemStack(Items.STICK, 3));
        data.workspace(bob).items.set(8, new ItemStack(Items.DIAMOND, 2));
        // Only asks for idle's workspace, creating an empty one that the save must leave out.
        data.workspace(idle);
        // Marks the data dirty so that saveAll writes it.
        data.setDirty();
        // The world is saved, a bad entry stands first among the saved workspaces, and a new server loads it.
        CompoundTag saved = server.overworld().getDataStorage().saveAll().get("astral_repository_nexus_crafting");
        CompoundTag bad = new CompoundTag();
        bad.putString("Owner", "not-a-uuid");
        bad.put("Items", new ListTag());
        ((ListTag) saved.get("Players")).add(0, bad);

        NexusCraftingData loaded = NexusCraftingData.get(new MinecraftServer(server));
        assertEquals("minecraft:diamond_sword", loaded.workspace(alice).recipe);
        assertTrue(ItemStack.matches(new ItemStack(Items.STICK, 3), loaded.workspace(alice).items.get(4)));
        // Bob's recipe was never set and reads back as the empty string.
        assertEquals("", loaded.workspace(bob).recipe);
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 2), loaded.workspace(bob).items.get(8)));
        // The idle workspace was not written and the bad entry was skipped: two entries come back.
        assertEquals(2, loaded.save(new CompoundTag()).getList("Players", 10).size());
    }
}
