/*
 * Keeps a per-menu snapshot of the stock a crafting recipe may draw on, made of the
 * server-committed recipe inventory plus the menu's slots, and answers whether a recipe can be
 * filled from it. The first lookup for a menu asks the server for that inventory. Later lookups
 * reuse the snapshot until the committed inventory object, a slot or the carried stack changes.
 * canFill maps each ingredient to stocked candidates per grid cell and hands them to the transfer
 * planner, while fill asks the server to perform the move.
 */
package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.menu.RecipeTransferPlan;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.platform.network.PacketDistributor;
import com.talsatia.astralrepository.port.RecipeCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/// Client recipe-transfer cache.
public final class RecipeTransfers {
	/**
	 * Menus that have already sent their inventory request; weak keys let an entry vanish once its
	 * menu is no longer referenced.
	 */
	private static final Set<NexusMenu> subscribed =
			Collections.newSetFromMap(new WeakHashMap<>());
	private static final Map<NexusMenu, Cache> caches = new WeakHashMap<>();
	private static long recipeEpoch;

	private RecipeTransfers() {
	}

	/**
	 * Dropping every snapshot means availability answers memoized against the old recipes are
	 * never reused; subscriptions are kept.
	 */
	public static void recipesReloaded() {
		recipeEpoch++;
		caches.clear();
	}

	public static long recipeEpoch() {
		return recipeEpoch;
	}

	public static Map<ItemKey, Long> inventory(NexusMenu menu) {
		return cache(menu).inventory;
	}

	/**
	 * The factory runs once per snapshot, since each new snapshot starts with no viewer inventory;
	 * callers must produce the same type because the stored object is cast unchecked.
	 */
	public static <T> T cachedInventory(NexusMenu menu, Function<Map<ItemKey, Long>, T> factory) {
		Cache cache = cache(menu);
		if (cache.viewerInventory == null) {
			cache.viewerInventory = factory.apply(cache.inventory);
		}
		@SuppressWarnings("unchecked")
		T viewerInventory = (T) cache.viewerInventory;
		return viewerInventory;
	}

	public static boolean supports(CraftingRecipe recipe) {
		return !recipe.isSpecial()
				&& (!(recipe instanceof ShapedRecipe shaped) || shaped.getWidth() <= 3 && shaped.getHeight() <= 3)
				&& !RecipeCompat.ingredients(recipe).isEmpty();
	}

	public static boolean canFill(NexusMenu menu, CraftingRecipe recipe) {
		if (!supports(recipe)) {
			return false;
		}
		Cache cache = cache(menu);
		var ingredients = RecipeCompat.ingredients(recipe);
		// Answers are memoized by recipe identity only for plain shaped or shapeless recipes whose
		// ingredients are plain vanilla ones; anything else is recomputed on every call.
		boolean stable = recipe.getClass() == ShapedRecipe.class || recipe.getClass() == ShapelessRecipe.class;
		if (stable) {
			for (Optional<Ingredient> entry : ingredients) {
				Ingredient ingredient = entry.orElse(null);
				if (ingredient != null && !memoizable(ingredient)) {
					stable = false;
					break;
				}
			}
		}
		if (stable) {
			return cache.availability.available(recipe, () -> matches(cache, recipe));
		}
		return matches(cache, recipe);
	}

	private static boolean itemOnly(Ingredient ingredient) {
		return !ingredient.requiresTesting();
	}

	private static boolean memoizable(Ingredient ingredient) {
		return ingredient.getClass() == Ingredient.class
				&& ingredient.getCustomIngredient() == null;
	}

	private static boolean matches(Cache cache, CraftingRecipe recipe) {
		// Plans a single craft against stock that includes the carried stack, using each key's
		// sample max stack size; a null plan or null cells means the recipe cannot be filled.
		List<List<ItemKey>> cells = cells(recipe, cache.availability, cache.samples);
		return cells != null && RecipeTransferPlan.assign(cells, cache.availability.stock(), 1,
				key -> cache.samples.computeIfAbsent(key, ItemKey::sample).getMaxStackSize()) != null;
	}

	/**
	 * For each of the grid's nine cells, the stocked keys the recipe's ingredient there accepts;
	 * null when an ingredient accepts none or the recipe needs more cells. The Nexus menu's fill on
	 * the server lays out its grid with it too. Samples are built into the given map as needed.
	 */
	public static List<List<ItemKey>> cells(CraftingRecipe recipe, RecipeAvailabilityCache<ItemKey, Item, ?> availability,
			Map<ItemKey, ItemStack> samples) {
		List<List<ItemKey>> result = new ArrayList<>(Collections.nCopies(NexusMenu.GRID_SIZE, List.<ItemKey>of()));
		List<Optional<Ingredient>> ingredients = RecipeCompat.ingredients(recipe);
		// Shapeless ingredients go to cell i directly, while shaped ones are remapped row by row
		// from the recipe width onto the 3-wide grid.
		int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
		for (int i = 0; i < ingredients.size(); i++) {
			Ingredient ingredient = ingredients.get(i).orElse(null);
			if (ingredient == null) {
				continue;
			}
			// For a 2-wide recipe, index 3 (row 1, column 1) lands in 3 % 2 + 3 / 2 * 3 = 4.
			int target = recipe instanceof ShapedRecipe ? i % width + i / width * 3 : i;
			if (target >= NexusMenu.GRID_SIZE) {
				return null;
			}
			List<ItemKey> candidates;
			// Ingredients that need no per-stack test look up their items in the index; the others
			// scan every stocked key, testing a cached sample stack.
			if (itemOnly(ingredient)) {
				candidates = availability.candidates(
						ingredient.items().map(holder -> holder.value()).toList(), key -> true);
			} else {
				candidates = availability.candidates(null,
						key -> ingredient.test(samples.computeIfAbsent(key, ItemKey::sample)));
			}
			if (candidates.isEmpty()) {
				return null;
			}
			result.set(target, candidates);
		}
		return result;
	}

	private static Cache cache(NexusMenu menu) {
		// add returns true only the first time for a menu, so the request goes out once per menu.
		if (subscribed.add(menu)) {
			PacketDistributor.sendToServer(
					new NetworkPackets.RecipeInventoryRequest(menu.containerId));
		}
		Cache cached = caches.get(menu);
		// The snapshot is rebuilt when the committed inventory or any recorded stack differs.
		if (cached == null || !cached.matches(menu)) {
			cached = new Cache(menu);
			caches.put(menu, cached);
		}
		return cached;
	}

	/**
	 * Snapshot of one menu's stock, where local and counts record contents by slot index and index
	 * 0 holds the carried stack in place of slot 0.
	 */
	private static final class Cache {
		private final Map<ItemKey, Long> network;
		private final Map<ItemKey, Long> inventory;
		private final ItemKey[] local;
		private final int[] counts;
		private final RecipeAvailabilityCache<ItemKey, Item, CraftingRecipe> availability;
		private final Map<ItemKey, ItemStack> samples = new HashMap<>();
		private Object viewerInventory;

		private Cache(NexusMenu menu) {
			network = menu.committedRecipeInventory();
			local = new ItemKey[menu.slots.size()];
			counts = new int[local.length];
			Map<ItemKey, Long> stock = new LinkedHashMap<>(network);
			for (int i = 0; i < local.length; i++) {
				ItemStack stack = i == 0 ? menu.getCarried() : menu.slots.get(i).getItem();
				if (!stack.isEmpty()) {
					local[i] = new ItemKey(stack);
					counts[i] = stack.getCount();
					// The carried stack is left out of inventory but added to the availability
					// stock below, so canFill counts it while inventory() does not.
					if (i != 0) {
						stock.merge(local[i], (long) counts[i], Long::sum);
					}
				}
			}
			inventory = Collections.unmodifiableMap(stock);
			// When something is carried, the map is copied before merging so that inventory stays
			// free of the carried count.
			Map<ItemKey, Long> withCursor = stock;
			if (local[0] != null) {
				withCursor = new LinkedHashMap<>(stock);
				withCursor.merge(local[0], (long) counts[0], Long::sum);
			}
			availability = new RecipeAvailabilityCache<>(withCursor, ItemKey::item);
		}

		private boolean matches(NexusMenu menu) {
			// The committed map is compared by identity, so a newly supplied map invalidates the
			// snapshot even when its contents are equal.
			if (network != menu.committedRecipeInventory() || local.length != menu.slots.size()) {
				return false;
			}
			for (int i = 0; i < local.length; i++) {
				ItemStack stack = i == 0 ? menu.getCarried() : menu.slots.get(i).getItem();
				if (local[i] == null) {
					if (!stack.isEmpty()) {
						return false;
					}
				} else if (stack.getCount() != counts[i] || !local[i].matches(stack)) {
					return false;
				}
			}
			return true;
		}
	}

	public static void fill(NexusMenu menu, Identifier recipe, int amount) {
		// The amount is clamped to 1..64, so 0 is sent as 1 and 100 as 64.
		PacketDistributor.sendToServer(
				new NetworkPackets.FillRecipe(menu.containerId, recipe, Math.clamp(amount, 1, 64)));
	}
}
