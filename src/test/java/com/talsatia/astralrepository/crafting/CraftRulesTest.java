/*
 * Checks the crafting rules, first on plain strings and then on a running server. The string tests
 * plan runs of a recipe that returns its own seed, and the missing list when that seed is absent.
 * The server test covers the recovery log, which sums uncertain amounts per origin and survives a
 * save and load.
 */
package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKinds;

import example.Host;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules crafting jobs rest on: plans from recipes, exclusions, and the recovery log. */
class CraftRulesTest {
    /**
     * One unit of the given key, to keep the recipe lines short.
     */
    private static CraftRecipe.Ingredient<String> one(String key) {
        return CraftRecipe.Ingredient.of(key);
    }

    @Test
    void aSeedComesBackWithTheNetOutputAndFeedsTheNextRun() {
        // Four x from one x and one y: three are yield, one is the seed.
        CraftRecipe<String> grow = new CraftRecipe<>("mod:grow", "x", 3, "p", List.of(one("x"), one("y")), 0, 1, 1);
        // The gross output of 4 is the 3 of net yield plus the 1 seed that comes back.
        assertEquals(4, grow.grossOutputCount());
        // Six x at 3 net per run needs two runs; the second run waits on the first for its seed,
        // so it lists node 0 as its dependency.
        CraftPlan<String> plan = CraftPlan.plan(List.of(grow), Map.of("x", 1L, "y", 5L), "x", 6, Set.of(), Set::of);
        assertEquals(2, plan.nodes().size());
        assertEquals(List.of(0), plan.nodes().get(1).dependencies());
        // This is what the plan takes from stock: the one x that seeds the first run and one y for
        // each run, not all 5 y on hand.
        assertEquals(Map.of("x", 1L, "y", 2L), plan.stock());
        // With one x on hand, nothing is missing.
        assertEquals(List.of(), plan.missing());
        // The recipe cannot make its own first seed.
        assertEquals(List.of(new MissingIngredients.Missing<>(List.of("x"), "", 1)),
                CraftPlan.plan(List.of(grow), Map.of("y", 5L), "x", 6, Set.of(), Set::of).missing());
    }

    @Test
    void recoveryLogAddsUpAndIsSavedAndLoaded() {
        MinecraftServer server = Host.startServer();
        GlobalPos origin = GlobalPos.of(server.overworld().dimension(), new BlockPos(1, 2, 3));
        ItemKey log = new ItemKey(new ItemStack(Items.OAK_LOG));
        CraftRecoveryData.get(server).uncertain(origin, Map.of(log, 2L));
        // A second entry for the same origin and key adds up, 2 + 3 = 5, while FE is kept as a
        // separate resource.
        CraftRecoveryData.get(server).uncertain(origin, Map.of(log, 3L));
        CraftRecoveryData.get(server).uncertain(origin, Map.of(ResourceKinds.FE, 100L));
        CompoundTag saved = server.overworld().getDataStorage().saveAll().get("astral_repository_craft_recovery");
        // 10 is the NBT type id of compound tags, so both lists are read as lists of compounds.
        ListTag resources = saved.getList("Origins", 10).getCompound(0).getList("Resources", 10);
        assertEquals(List.of(5L, 100L), List.of(resources.getCompound(0).getLong("Amount"), resources.getCompound(1).getLong("Amount")));
        // Loading a copy and saving it again gives back an equal tag, so nothing is lost in the
        // round trip.
        assertEquals(saved, CraftRecoveryData.load(saved.copy(), RegistryAccess.BUILT_IN).save(new CompoundTag()));
    }
}
