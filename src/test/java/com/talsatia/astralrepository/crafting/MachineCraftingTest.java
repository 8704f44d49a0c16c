/*
 * Runs crafting jobs through the Nexus on machines from Mekanism, Powah and Create, then checks
 * the rules those jobs rest on. Before each test the machine recipes are added, and a chest, a
 * sawmill, an orb and the upper of two stacked crafters are linked. A charged rod is placed beside
 * the orb, both crafters are set turning, and a player opens the Nexus above the chest. Each test
 * stocks the chest, requests an item, ticks, and compares stock, missing lists and output claims.
 * The later tests cover drop claims, stale recipe ids, blocked orb slots, short by-products and
 * stalled machines.
 */
package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.client.NexusScreen;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkManager;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.platform.network.PacketDistributor;

import example.Host;
import example.MachineRuns;
import example.NetworkRuns;
import example.NexusRuns;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;
import mekanism.common.tile.machine.TileEntityPrecisionSawmill;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import owmii.powah.block.energizing.EnergizingOrbTile;
import owmii.powah.block.energizing.EnergizingRodTile;

/**
 * Crafting jobs on other mods' machines, asked for from the Nexus (a Mekanism sawmill, a Powah
 * orb with a rod beside it, two Create crafters one above the other), then the rules they rest on.
 */
class MachineCraftingTest {
    private final MinecraftServer server = Host.startServer();
    private final ServerLevel level = server.overworld();
    private final BlockPos chest = new BlockPos(0, 64, 0), sawmill = new BlockPos(4, 64, 0), orb = new BlockPos(8, 64, 0);
    /**
     * Only the upper crafter is linked; the lower one sits directly beneath it.
     */
    private final BlockPos crafter = new BlockPos(12, 64, 0), lowerCrafter = new BlockPos(12, 63, 0);
    private NexusMenu menu;

    @BeforeEach
    void network() {
        MachineRuns.addRecipes(server);
        NetworkRuns.link(level, chest, Blocks.CHEST);
        NetworkRuns.link(level, sawmill, MachineRuns.SAWMILL);
        NetworkRuns.link(level, orb, MachineRuns.ORB);
        // The rod is placed beside the orb but is not linked into the network.
        NetworkRuns.setBlock(level, new BlockPos(8, 64, 2), MachineRuns.ROD);
        NetworkRuns.setBlock(level, lowerCrafter, MachineRuns.CRAFTER);
        NetworkRuns.link(level, crafter, MachineRuns.CRAFTER);
        // The rod's energy is filled inside a Fabric transaction, and the insert only holds
        // because the transaction is committed before it closes.
        try (Transaction transaction = Transaction.openOuter()) {
            ((EnergizingRodTile) level.getBlockEntity(new BlockPos(8, 64, 2))).energy.insert(20000, transaction);
            transaction.commit();
        }
        // Both crafters get rotation speed 32, so they can run.
        List.of(crafter, lowerCrafter).forEach(pos -> ((MechanicalCrafterBlockEntity) level.getBlockEntity(pos)).setSpeed(32));
        menu = NetworkRuns.use(level, NetworkRuns.join(server, new UUID(9, 9), chest.above()), chest.above());
    }

    private void stock(ItemStack... stacks) {
        for (int slot = 0; slot < stacks.length; slot++) ((ChestBlockEntity) level.getBlockEntity(chest)).setItem(slot, stacks[slot]);
    }

    private Map<ItemKey, Long> stock() {
        return NetworkManager.get(server).networkAt(GlobalPos.of(level.dimension(), chest.above())).snapshot();
    }

    /**
     * Inserts the energy for real, not as a simulation, into the sawmill's first energy container;
     * tests that skip this leave the sawmill unpowered.
     */
    private void power(long joules) {
        ((TileEntityPrecisionSawmill) level.getBlockEntity(sawmill)).getEnergyContainers(null).getFirst().insert(joules, Action.EXECUTE, AutomationType.EXTERNAL);
    }

    /** The player asks the Nexus screen for one of the item, with a middle click on its entry. */
    private void request(ItemStack item, int ticks) {
        // Button 2 without shift asks for a single item.
        NexusRuns.click((NexusScreen) Minecraft.getInstance().screen, item, 2, false);
        tick(ticks);
    }

    private void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) server.tickServer();
    }

    private void add(Recipe<?> recipe) {
        // Registers an extra recipe under a key built from its own id, for tests that need recipes
        // beyond the standard set.
        server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, recipe.getId()), recipe));
    }

    private static ItemKey key(Item item) {
        return new ItemKey(new ItemStack(item));
    }

    @Test
    void planksAreSawnInTheMekanismSawmill() {
        stock(new ItemStack(Items.OAK_LOG, 2));
        power(5000);
        request(new ItemStack(Items.OAK_PLANKS), 150);
        // Of the two logs, one is sawn: six planks come out and one log stays in storage.
        assertEquals(Map.of(key(Items.OAK_LOG), 1L, key(Items.OAK_PLANKS), 6L), stock());
        // The sawmill's output claim is gone once the job is done.
        assertNull(CraftingService.nativeOutputClaim(level, sawmill));
    }

    @Test
    void aCrystalIsEnergizedInThePowahOrb() {
        stock(new ItemStack(Items.DIAMOND), new ItemStack(Items.GLASS));
        // Diamond and glass go into the orb, and 60 ticks is enough for it to finish.
        request(new ItemStack(MachineRuns.NIOTIC_CRYSTAL), 60);
        assertEquals(Map.of(key(MachineRuns.NIOTIC_CRYSTAL), 1L), stock());
    }

    @Test
    void theCraftersDropIsClaimedAcrossTheGridAndCollected() {
        stock(new ItemStack(Items.OAK_PLANKS, 2));
        // Two planks make four sticks; after 20 ticks the result is claimed but not yet collected.
        request(new ItemStack(Items.STICK), 20);
        // The lower crafter, which drops the result, answers the claim of the step at the upper one.
        NativeWorldOutputs.Claim claim = CraftingService.nativeOutputClaim(level, crafter);
        assertNotNull(claim);
        // The lookup at the lower crafter gives the very same claim, so a drop there is matched to
        // the upper crafter's step.
        assertEquals(claim, CraftingService.nativeOutputClaim(level, lowerCrafter));
        // The claim names the upper crafter, where the step was started, as its processor.
        assertEquals(GlobalPos.of(level.dimension(), crafter), claim.processor());
        tick(40);
        assertEquals(Map.of(key(Items.STICK), 4L), stock());
        // No item entity is left within two blocks of the lower crafter, so the dropped sticks
        // were picked up.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(lowerCrafter).inflate(2)).isEmpty());
    }

    @Test
    void theClaimedDropKeepsApartFromAPlainDropOfTheSameItemBesideIt() {
        stock(new ItemStack(Items.OAK_PLANKS, 2));
        var beside = lowerCrafter.getCenter().add(0.25, 0, 0);
        // A plain drop of four sticks, a quarter block off the lower crafter's centre, close to
        // where the crafted sticks land.
        ItemEntity thrown = new ItemEntity(level, beside.x, beside.y, beside.z, new ItemStack(Items.STICK, 4));
        level.addFreshEntity(thrown);
        request(new ItemStack(Items.STICK), 60);
        // Only the crafted four sticks are stored.
        assertEquals(Map.of(key(Items.STICK), 4L), stock());
        // The thrown stack is still alive with all four sticks, so collection took only the
        // claimed drop.
        assertEquals(List.of(true, 4), List.of(thrown.isAlive(), thrown.getItem().getCount()));
    }

    @Test
    void theNexusListsMachineRecipesNearThePlayerAndRefusesOneNoLongerListed() {
        // Finds the crystal's entry among those the screen lists.
        NexusScreen.Entry crystal = ((NexusScreen) Minecraft.getInstance().screen).entries().stream()
                .filter(entry -> entry.item().equals(key(MachineRuns.NIOTIC_CRYSTAL))).findFirst().orElseThrow();
        // The entry carries the process label, the recipe id and the ingredients in order.
        assertEquals(List.of("Powah / Energizing Orb", "powah:energizing/niotic_crystal", List.of(key(Items.DIAMOND), key(Items.GLASS))),
                List.of(crystal.process(), crystal.recipe(), crystal.ingredients().stream().map(ItemKey::new).toList()));
        stock(new ItemStack(Items.DIAMOND), new ItemStack(Items.GLASS));
        // Sends the request directly with a recipe id that is no longer listed, bypassing the
        // screen.
        PacketDistributor.sendToServer(new NetworkPackets.CraftRequest(menu.containerId, new ItemStack(MachineRuns.NIOTIC_CRYSTAL), 1, "powah:energizing/gone"));
        // The refused request lists the requested item itself as missing, with count 1.
        assertEquals(List.of(new MissingIngredients.Missing<>(List.of(key(MachineRuns.NIOTIC_CRYSTAL)), "", 1)), menu.committedMissingIngredients());
        tick(20);
        // Nothing was started at the orb, even after 20 ticks.
        assertNull(CraftingService.nativeOutputClaim(level, orb));
    }

    @Test
    void eachIngredientGetsAnOrbSlotOfItsOwnOnceNoForeignItemIsLeftInOne() {
        EnergizingOrbTile energizing = (EnergizingOrbTile) level.getBlockEntity(orb);
        // The stone in slot 3 is foreign to the job.
        energizing.getInventory().insertItem(3, new ItemStack(Items.STONE), false);
        stock(new ItemStack(Items.DIAMOND), new ItemStack(Items.GLASS));
        request(new ItemStack(MachineRuns.NIOTIC_CRYSTAL), 60);
        // The job holds the ingredients and waits while a slot holds something that is not its own.
        assertEquals(Map.of(), stock());
        // Storage is empty yet the orb holds a claim: the job has taken both ingredients and is
        // waiting.
        assertNotNull(CraftingService.nativeOutputClaim(level, orb));
        // Taking the stone out frees the slot, and the job then goes on to finish.
        energizing.getInventory().extractItem(3, 1, false);
        tick(60);
        assertEquals(Map.of(key(MachineRuns.NIOTIC_CRYSTAL), 1L), stock());
    }

    @Test
    void aShortByProductIsMadeUpFromStorage() {
        // The sawmill's stick comes out every other log; torches need one from the crafters.
        add(new SawmillRecipe(Identifier.fromNamespaceAndPath("mekanism", "sawing/oak_planks"), MekanismRecipeType.SAWING,
                new ItemStackIngredient(Ingredient.of(Items.OAK_LOG), 1), new ItemStack(Items.OAK_PLANKS, 6), new ItemStack(Items.STICK), 0.5));
        // Shaped 1 wide and 2 high: coal over stick gives four torches.
        add(new ShapedRecipe(Identifier.withDefaultNamespace("torch"), 1, 2,
                List.of(Optional.of(Ingredient.of(Items.COAL)), Optional.of(Ingredient.of(Items.STICK))), new ItemStack(Items.TORCH, 4)));
        // Only one log and one coal, so the sawmill may or may not give the stick the torch needs.
        stock(new ItemStack(Items.OAK_LOG), new ItemStack(Items.COAL));
        power(5000);
        request(new ItemStack(Items.TORCH), 50);
        // Midway through, slots 0 and 1 are cleared and a stick is put in slot 2, a stick in
        // storage that the job can draw on.
        stock(ItemStack.EMPTY, ItemStack.EMPTY, new ItemStack(Items.STICK));
        tick(150);
        // Six planks from the log and four torches remain; the log, the coal and the stick are all
        // used up.
        assertEquals(Map.of(key(Items.OAK_PLANKS), 6L, key(Items.TORCH), 4L), stock());
    }

    @Test
    void aStalledMachineGivesItsInputsBackAndAMissingOneStartsNothing() {
        stock(new ItemStack(Items.OAK_LOG, 2));
        // No power is given this time, so the sawmill cannot run.
        request(new ItemStack(Items.OAK_PLANKS), 100);
        // While the machine stalls, the job holds one log.
        assertEquals(Map.of(key(Items.OAK_LOG), 1L), stock());
        // After 7200 ticks, the stalled job has given its log back and dropped its claim.
        tick(7200);
        assertEquals(Map.of(key(Items.OAK_LOG), 2L), stock());
        assertNull(CraftingService.nativeOutputClaim(level, sawmill));
        // Neither diamond nor glass is in storage, so the request lists both as missing and
        // nothing starts at the orb.
        request(new ItemStack(MachineRuns.NIOTIC_CRYSTAL), 1);
        assertEquals(List.of(new MissingIngredients.Missing<>(List.of(key(Items.DIAMOND)), "", 1),
                new MissingIngredients.Missing<>(List.of(key(Items.GLASS)), "", 1)), menu.committedMissingIngredients());
        assertNull(CraftingService.nativeOutputClaim(level, orb));
    }
}
