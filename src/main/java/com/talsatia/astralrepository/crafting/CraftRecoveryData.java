/*
 * Keeps, with the overworld's saved data, per origin position a running total of resource amounts;
 * get loads or creates the one instance, uncertain adds to it and marks it dirty, and save and
 * load turn it to and from an NBT list under "Origins". Each origin compound holds its dimension,
 * X, Y and Z and a "Resources" list of Key and Amount pairs.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKeyCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Amounts whose fate a job could not tell (a world insert or extract threw, so what it committed is
 * unknown), by the origin of the job, kept with the world under "astral_repository_craft_recovery"
 * so that they can be recovered.
 */
public final class CraftRecoveryData extends SavedData {
    private static final String NAME = "astral_repository_craft_recovery";
    private final Map<GlobalPos, Map<ResourceKey, Long>> logged = new LinkedHashMap<>();
    /**
     * Kept because save needs the registries to encode each key through ResourceKeyCodec.
     */
    private final HolderLookup.Provider registries;

    private CraftRecoveryData(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public static CraftRecoveryData get(MinecraftServer server) {
        // Every dimension's origins share this one instance in the overworld's storage; both the
        // loader and the factory take the server's registry access.
        return server.overworld().getDataStorage().computeIfAbsent(tag -> load(tag, server.registryAccess()),
                () -> new CraftRecoveryData(server.registryAccess()), NAME);
    }

    /** Logs the amounts for the origin's job, adding to what it logged before. */
    public void uncertain(GlobalPos origin, Map<ResourceKey, Long> amounts) {
        Map<ResourceKey, Long> entry = logged.computeIfAbsent(origin, ignored -> new LinkedHashMap<>());
        // Amounts add to earlier logs: logging 5 and then 3 of one key at one origin leaves 8.
        amounts.forEach((key, amount) -> entry.merge(key, amount, Long::sum));
        // Without setDirty the storage would not know to write the new amounts.
        setDirty();
    }

    public static CraftRecoveryData load(CompoundTag tag, HolderLookup.Provider registries) {
        CraftRecoveryData data = new CraftRecoveryData(registries);
        for (Tag value : tag.getList("Origins", Tag.TAG_COMPOUND)) {
            if (!(value instanceof CompoundTag origin)) continue;
            Identifier dimension = Identifier.tryParse(origin.getString("Dimension"));
            // An origin whose dimension does not parse is skipped, and its amounts are dropped.
            if (dimension == null) continue;
            GlobalPos at = GlobalPos.of(net.minecraft.resources.ResourceKey.create(Registries.DIMENSION, dimension),
                    new BlockPos(origin.getInt("X"), origin.getInt("Y"), origin.getInt("Z")));
            Map<ResourceKey, Long> amounts = new LinkedHashMap<>();
            for (Tag resource : origin.getList("Resources", Tag.TAG_COMPOUND)) {
                if (resource instanceof CompoundTag entry) {
                    // Repeated keys within one origin's list are summed rather than overwritten.
                    amounts.merge(ResourceKeyCodec.load(entry.getCompound("Key"), registries), entry.getLong("Amount"), Long::sum);
                }
            }
            // If the same position appears twice in the tag, the later entry replaces the earlier.
            data.logged.put(at, amounts);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag origins = new ListTag();
        logged.forEach((at, amounts) -> {
            CompoundTag origin = new CompoundTag();
            // Written as the identifier string that load reads back with tryParse.
            origin.putString("Dimension", at.dimension().identifier().toString());
            origin.putInt("X", at.pos().getX());
            origin.putInt("Y", at.pos().getY());
            origin.putInt("Z", at.pos().getZ());
            ListTag resources = new ListTag();
            amounts.forEach((key, amount) -> {
                CompoundTag entry = new CompoundTag();
                entry.put("Key", ResourceKeyCodec.save(key, registries));
                entry.putLong("Amount", amount);
                resources.add(entry);
            });
            origin.put("Resources", resources);
            origins.add(origin);
        });
        tag.put("Origins", origins);
        return tag;
    }
}
