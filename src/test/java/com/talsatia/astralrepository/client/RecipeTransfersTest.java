/*
 * Opens a Nexus on a node over a chest of 5 diamonds and 3 sticks, with the sword recipe
 * registered, and tests RecipeTransfers against that menu. canFill triggers the inventory request,
 * after which the menu's committed inventory holds the chest's stock. fill moves only as many
 * whole crafts as the stock covers from the chest into the grid. Custom ingredients are tested on
 * each stack, including the carried one. Only a client-side tag sync clears the cached inventory
 * and advances the recipe epoch.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;

import example.Host;
import example.NetworkRuns;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredient;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class RecipeTransfersTest {
	/**
	 * JUnit makes a new instance for each test by default, so each test calls Host.startServer
	 * again for its own server and level.
	 */
	private final MinecraftServer server = Host.startServer();
	private final ServerLevel level = server.overworld();
	private final BlockPos chest = new BlockPos(0, 64, 0);

	/** A chest of 5 diamonds and 3 sticks under a node; a player opens the Nexus on it. */
	private NexusMenu open() {
		NetworkRuns.setBlock(level, chest, Blocks.CHEST);
		((ChestBlockEntity) level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 5));
		((ChestBlockEntity) level.getBlockEntity(chest)).setItem(1, new ItemStack(Items.STICK, 3));
		NetworkRuns.setBlock(level, chest.above(), AstralContent.CRYSTAL_NODE);
		// The sword is registered under a key built from its own id, so fill can find it by that
		// id.
		server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, NetworkRuns.SWORD.getId()), NetworkRuns.SWORD));
		return NetworkRuns.use(level, NetworkRuns.join(server, UUID.randomUUID(), chest.above()), chest.above());
	}

	@Test
	void theRequestBringsTheStockAndCanFillFollowsIt() {
		NexusMenu menu = open();
		// Nothing is committed before the first request.
		assertEquals(Map.of(), menu.committedRecipeInventory());
		// The first canFill call brings the stock in; afterwards the committed inventory reads 5
		// diamonds and 3 sticks.
		assertTrue(RecipeTransfers.canFill(menu, NetworkRuns.SWORD));
		assertEquals(Map.of(new ItemKey(new ItemStack(Items.DIAMOND)), 5L, new ItemKey(new ItemStack(Items.STICK)), 3L),
				menu.committedRecipeInventory());
		// The book and glass recipes cannot be filled from this stock.
		assertFalse(RecipeTransfers.canFill(menu, NetworkRuns.BOOK));
		assertFalse(RecipeTransfers.canFill(menu, NetworkRuns.GLASS));
	}

	@Test
	void fillPutsTheMostCoveredCraftsIntoTheGridAndTakesThemFromTheChest() {
		NexusMenu menu = open();
		// Three swords would need six diamonds: two are filled.
		RecipeTransfers.fill(menu, NetworkRuns.SWORD.getId(), 3);
		List<ItemStack> grid = menu.slots.stream().map(slot -> slot.getItem()).toList();
		// Each sword takes 2 diamonds and 1 stick. 5 diamonds cover 2 crafts and 3 sticks cover 3,
		// so 2 crafts are filled: 2 diamonds each in slots 1 and 4, and 2 sticks in slot 7.
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 2), grid.get(1)));
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 2), grid.get(4)));
		assertTrue(ItemStack.matches(new ItemStack(Items.STICK, 2), grid.get(7)));
		ChestBlockEntity storage = (ChestBlockEntity) level.getBlockEntity(chest);
		// The chest keeps 1 diamond and 1 stick, and the committed inventory is updated to match.
		assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 1), storage.getItem(0)));
		assertTrue(ItemStack.matches(new ItemStack(Items.STICK, 1), storage.getItem(1)));
		assertEquals(Map.of(new ItemKey(new ItemStack(Items.DIAMOND)), 1L, new ItemKey(new ItemStack(Items.STICK)), 1L),
				menu.committedRecipeInventory());
	}

	@Test
	void aCustomIngredientIsTestedOnEachStackAndTheCarriedStackCounts() {
		NexusMenu menu = open();
		// The ingredient matches only a stick named rune. requiresTesting returning true makes
		// every stack go through test, not only a check of the item type.
		CustomIngredient rune = new CustomIngredient() {
			@Override
			public boolean test(ItemStack stack) {
				return stack.is(Items.STICK) && net.minecraft.network.chat.Component.literal("rune").equals(stack.get(DataComponents.CUSTOM_NAME));
			}

			@Override
			public Stream<Holder<Item>> getMatchingItems() {
				return Stream.of(BuiltInRegistries.ITEM.wrapAsHolder(Items.STICK));
			}

			@Override
			public boolean requiresTesting() {
				return true;
			}
		};
		ShapelessRecipe recipe = new ShapelessRecipe(Identifier.withDefaultNamespace("rune"), new ItemStack(Items.BOOK), List.of(rune.toVanilla()));
		// The chest's sticks have no name, so the recipe cannot be filled until a named stick is
		// carried.
		assertFalse(RecipeTransfers.canFill(menu, recipe));
		ItemStack named = new ItemStack(Items.STICK);
		named.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("rune"));
		menu.setCarried(named);
		assertTrue(RecipeTransfers.canFill(menu, recipe));
	}

	@Test
	void onlyTheClientsTagSyncClearsTheCaches() {
		NexusMenu menu = open();
		AtomicInteger built = new AtomicInteger();
		// The second call reuses the cached inventory instead of building it again.
		RecipeTransfers.cachedInventory(menu, inventory -> built.incrementAndGet());
		RecipeTransfers.cachedInventory(menu, inventory -> built.incrementAndGet());
		// A tag load with the client flag false leaves the cache in place, so the builder has
		// still run only once.
		CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(RegistryAccess.BUILT_IN, false);
		RecipeTransfers.cachedInventory(menu, inventory -> built.incrementAndGet());
		assertEquals(1, built.get());
		long epoch = RecipeTransfers.recipeEpoch();
		// A client tag sync clears the cache, so the next call builds again, and the recipe epoch
		// goes up by exactly 1.
		CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(RegistryAccess.BUILT_IN, true);
		RecipeTransfers.cachedInventory(menu, inventory -> built.incrementAndGet());
		assertEquals(2, built.get());
		assertEquals(epoch + 1, RecipeTransfers.recipeEpoch());
	}
}
