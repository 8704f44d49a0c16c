package com.talsatia.astralrepository.network;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * One instance per server holds every player's workspace under the key
 * "astral_repository_nexus_crafting".
 */
public final class NexusCraftingData extends class_18 {
    private final Map<UUID, Workspace> players = new HashMap<>();

    public static NexusCraftingData get(MinecraftServer server) {
        // Loading passes null registries, which load never reads.
        return (NexusCraftingData) server.method_30002().method_17983().method_17924(
                tag -> load(tag, null), NexusCraftingData::new, "astral_repository_nexus_crafting"
        );
    }

    public Workspace workspace(UUID player) {
        // The first access creates an empty workspace, so callers never get null.
        return this.players.computeIfAbsent(player, ignored -> new Workspace());
    }

    public static NexusCraftingData load(class_2487 tag, class_7225.class_7874 registries) {
        NexusCraftingData data = new NexusCraftingData();
        // 10 is the compound tag type id
        for (class_2520 value : tag.method_10554("Players", 10)) {
            if (!(value instanceof class_2487 entry)) continue;
            // UUID.fromString throws IllegalArgumentException on a bad owner; that entry is
            // skipped with a warning and the others still load.
            try {
                UUID owner = UUID.fromString(entry.method_10558("Owner"));
                Workspace state = data.workspace(owner);
                state.recipe = entry.method_10558("Recipe");
                class_2499 items = entry.method_10554("Items", 10);
                // At most nine slots are read. Extra saved entries are ignored, and a short list
                // leaves the later slots empty.
                for (int slot = 0; slot < Math.min(9, items.size()); slot++) {
                    class_2487 item = items.method_10602(slot);
                    // Empty compounds are the markers save writes for empty slots.
                    if (!item.method_33133()) state.items.set(slot, class_1799.method_7915(item));
                }
            } catch (IllegalArgumentException invalid) {
                LogUtils.getLogger().warn("Invalid saved Nexus crafting workspace", invalid);
            }
        }
        return data;
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 entries = new class_2499();
        this.players.forEach((owner, state) -> {
            // A workspace with no recipe and only empty slots is not written, so it is gone after
            // a reload.
            if (state.recipe.isEmpty() && state.items.stream().allMatch(class_1799::method_7960)) return;
            class_2487 entry = new class_2487();
            entry.method_10582("Owner", owner.toString());
            entry.method_10582("Recipe", state.recipe);
            class_2499 items = new class_2499();
            // Empty stacks are written as empty compounds so that list position stays equal to
            // slot index.
            for (class_1799 stack : state.items) items.add(stack.method_7960() ? new class_2487() : stack.method_7953(new class_2487()));
            entry.method_10566("Items", items);
            entries.add(entry);
        });
        tag.method_10566("Players", entries);
        return tag;
    }

    public static final class Workspace {
        /**
         * Fixed at nine slots, all starting empty, which is the count load reads back.
         */
        public final class_2371<class_1799> items = class_2371.method_10213(9, class_1799.field_8037);
        /**
         * An empty string means no recipe is selected.
         */
        public String recipe = "";
    }
}
