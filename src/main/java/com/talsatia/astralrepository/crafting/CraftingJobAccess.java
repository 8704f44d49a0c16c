/*
 * Wraps another NetworkAccess for one crafting job and forwards every call to it unchanged, except
 * that fuel eligibility also rejects the job's own target item. Items, resources, routing, visuals
 * and payment therefore behave exactly as on the wrapped network, and any state lives in the
 * delegate.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.CraftingProvider;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Package-private decorator: it can be passed wherever a NetworkAccess is expected, so the fuel
 * rule applies without changing the shared network object.
 */
final class CraftingJobAccess implements CraftingService.NetworkAccess {
	/**
	 * The wrapped network that receives every forwarded call.
	 */
	private final CraftingService.NetworkAccess delegate;
	/**
	 * Key of the item the job produces, compared with equals in mayUseFuel.
	 */
	private final ItemKey target;

	/**
	 * Both arguments are stored as given, with no checks.
	 */
	CraftingJobAccess(CraftingService.NetworkAccess delegate, ItemKey target) {
		this.delegate = delegate;
		this.target = target;
	}

	// The item this job is crafting is never consumed as fuel.
	@Override
	public boolean mayUseFuel(ItemKey key) {
		// The target test runs first, so the delegate is never asked about the target key. With
		// target X, mayUseFuel(X) is false, while mayUseFuel(Y) returns whatever the delegate
		// answers.
		return !target.equals(key) && delegate.mayUseFuel(key);
	}

	@Override
	public ServerLevel level() {
		return delegate.level();
	}

	@Override
	public Map<ItemKey, Long> snapshot() {
		return delegate.snapshot();
	}

	@Override
	public Map<ResourceKey, Long> resourceSnapshot() {
		return delegate.resourceSnapshot();
	}

	@Override
	public long reserveResource(ResourceKey key, long amount, BiConsumer<GlobalPos, Long> receipt) {
		return delegate.reserveResource(key, amount, receipt);
	}

	@Override
	public long insertResourceFrom(ResourceKey key, long amount, GlobalPos source) {
		return delegate.insertResourceFrom(key, amount, source);
	}

	@Override
	public void visualResource(GlobalPos from, GlobalPos to, ResourceKey key, long amount, int duration) {
		delegate.visualResource(from, to, key, amount, duration);
	}

	@Override
	public ItemStack extract(ItemKey key, int max) {
		return delegate.extract(key, max);
	}

	@Override
	public ItemStack reserve(ItemKey key, int max, BiConsumer<GlobalPos, ItemStack> receipt) {
		return delegate.reserve(key, max, receipt);
	}

	@Override
	public int travelTicks(GlobalPos from, GlobalPos to) {
		return delegate.travelTicks(from, to);
	}

	@Override
	public ItemStack extractForDelivery(
			ItemKey key,
			int max,
			GlobalPos owner,
			BiConsumer<GlobalPos, ItemStack> receipt
	) {
		return delegate.extractForDelivery(key, max, owner, receipt);
	}

	@Override
	public void stagingVisual(GlobalPos tablePos, List<ItemStack> slots, int duration) {
		delegate.stagingVisual(tablePos, slots, duration);
	}

	@Override
	public ItemStack extractTo(ItemKey key, int amount, GlobalPos destination) {
		return delegate.extractTo(key, amount, destination);
	}

	@Override
	public ItemStack insertFrom(ItemStack stack, GlobalPos source) {
		return delegate.insertFrom(stack, source);
	}

	@Override
	public boolean canRoute(GlobalPos source, GlobalPos target) {
		// Here target is the route's destination parameter, which shadows the field, so the job's
		// item plays no part in routing.
		return delegate.canRoute(source, target);
	}

	@Override
	public ItemStack insert(ItemStack stack) {
		return delegate.insert(stack);
	}

	@Override
	public List<GlobalPos> workstations() {
		return delegate.workstations();
	}

	@Override
	public List<ItemStack> exposedProducts() {
		return delegate.exposedProducts();
	}

	/**
	 * The target parameter is the stack passed in, not the job's item key, and exclusions come
	 * solely from the delegate.
	 */
	@Override
	public Set<String> excludedRecipes(ItemStack target) {
		return delegate.excludedRecipes(target);
	}

	@Override
	public GlobalPos origin() {
		return delegate.origin();
	}

	@Override
	public void visual(GlobalPos from, GlobalPos to, ItemStack stack, int duration) {
		delegate.visual(from, to, stack, duration);
	}

	@Override
	public void craftingVisual(GlobalPos tablePos, List<ItemStack> input, ItemStack output, int duration) {
		delegate.craftingVisual(tablePos, input, output, duration);
	}

	@Override
	public void processorChanged(GlobalPos pos) {
		delegate.processorChanged(pos);
	}

	@Override
	public boolean payCrafting(long complexity) {
		// Payment is handled entirely by the delegate, and its result is returned as is.
		return delegate.payCrafting(complexity);
	}

	@Override
	public List<CraftingProvider> craftingProviders() {
		return delegate.craftingProviders();
	}
}
