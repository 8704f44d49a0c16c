/*
 * Keeps each player's Nexus crafting grid and chosen recipe across server restarts as saved data
 * held in the overworld's storage. A workspace is created lazily for any player the first time it
 * is asked for, and callers change its public fields directly. Saving writes only workspaces that
 * hold a recipe or at least one item. Loading rebuilds them slot by slot, skipping any entry whose
 * owner cannot be parsed.
 */
package com.talsatia.astralrepository.network;

import com.talsatia.astralrepository.menu.NexusMenu;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;

public final class NexusCraftingData extends SavedData {
    private final Map<UUID, Workspace> players = new HashMap<>();

    public static NexusCraftingData get(MinecraftServer server) {
        // The overworld storage is used on every call, so the data is shared by all dimensions;
        // the lambda loads with no registry lookup.
        return server.overworld().getDataStorage().computeIfAbsent(
                tag -> load(tag, null), NexusCraftingData::new, "astral_repository_nexus_crafting"
        );
    }

    public Workspace workspace(UUID player) {
        // Never returns null: an unknown player gets a fresh, empty workspace added to the map.
        return this.players.computeIfAbsent(player, ignored -> new Workspace());
    }

    public static NexusCraftingData load(CompoundTag tag, HolderLookup.Provider registries) {
        NexusCraftingData data = new NexusCraftingData();
        for (Tag value : tag.getList("Players", Tag.TAG_COMPOUND)) {
            if (!(value instanceof CompoundTag entry)) continue;
            try {
                // A malformed owner string makes fromString throw IllegalArgumentException before
                // any workspace is created, so the catch below skips just that entry.
                UUID owner = UUID.fromString(entry.getString("Owner"));
                // If the same owner appears twice, the later entry reuses the first workspace,
                // replacing its recipe and overwriting only the non-empty slots.
                Workspace state = data.workspace(owner);
                state.recipe = entry.getString("Recipe");
                ListTag items = entry.getList("Items", Tag.TAG_COMPOUND);
                // Reading stops at the smaller of the grid size and the saved list, so extra saved
                // entries are ignored and missing ones stay EMPTY.
                for (int slot = 0; slot < Math.min(NexusMenu.GRID_SIZE, items.size()); slot++) {
                    CompoundTag item = items.getCompound(slot);
                    // An empty compound is the placeholder for an empty slot, so it is skipped
                    // rather than read as an item.
                    if (!item.isEmpty()) state.items.set(slot, ItemStack.of(item));
                }
            } catch (IllegalArgumentException invalid) {
                LogUtils.getLogger().warn("Invalid saved Nexus crafting workspace", invalid);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag entries = new ListTag();
        this.players.forEach((owner, state) -> {
            // A workspace with no recipe and only empty slots is dropped from the file and comes
            // back as a fresh workspace when next asked for.
            if (state.recipe.isEmpty() && state.items.stream().allMatch(ItemStack::isEmpty)) return;
            CompoundTag entry = new CompoundTag();
            entry.putString("Owner", owner.toString());
            entry.putString("Recipe", state.recipe);
            ListTag items = new ListTag();
            // Empty slots are written as empty compounds so each list index still matches its grid
            // slot when the data is loaded.
            for (ItemStack stack : state.items) items.add(stack.isEmpty() ? new CompoundTag() : stack.save(new CompoundTag()));
            entry.put("Items", items);
            entries.add(entry);
        });
        tag.put("Players", entries);
        return tag;
    }

    public static final class Workspace {
        /**
         * Its size is fixed at GRID_SIZE and slots hold EMPTY rather than null.
         */
        public final NonNullList<ItemStack> items = NonNullList.withSize(NexusMenu.GRID_SIZE, ItemStack.EMPTY);
        public String recipe = "";
    }
}
