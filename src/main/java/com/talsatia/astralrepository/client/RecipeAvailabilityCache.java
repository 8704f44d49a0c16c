package com.talsatia.astralrepository.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

/// Recipe-picker stock index with answers built once per stock snapshot.
public final class RecipeAvailabilityCache<K, B, R> {
	private final Map<K, Long> stock;
	private final Map<B, List<K>> index;
	/**
	 * Keyed by identity, so equal but distinct recipe objects get separate answers.
	 */
	private final Map<R, Boolean> answers = new IdentityHashMap<>();

	public RecipeAvailabilityCache(Map<K, Long> stock, Function<K, B> bucket) {
		Map<K, Long> positive = new LinkedHashMap<>();
		stock.forEach((key, count) -> {
			// Zero and negative counts are dropped, so candidates() and stock() never hold an
			// empty key.
			if (count > 0) {
				positive.put(key, count);
			}
		});
		this.stock = Collections.unmodifiableMap(positive);
		Map<B, List<K>> indexed = new HashMap<>();
		positive.keySet().forEach(key ->
				indexed.computeIfAbsent(bucket.apply(key), ignored -> new ArrayList<>()).add(key));
		// Each bucket list is frozen and keeps its keys in stock order.
		indexed.replaceAll((key, values) -> List.copyOf(values));
		index = Collections.unmodifiableMap(indexed);
	}

	public Map<K, Long> stock() {
		return stock;
	}

	/// Stored keys with the requested bucket survive in first-insertion order.
	/// A null bucket list is an intentional full scan for custom ingredients.
	public List<K> candidates(Collection<B> buckets, Predicate<K> predicate) {
		Collection<K> candidates;
		if (buckets == null) {
			candidates = stock.keySet();
		} else {
			// Repeated buckets add no key twice, and first-seen order is kept.
			Set<K> selected = new LinkedHashSet<>();
			for (B bucket : buckets) {
				selected.addAll(index.getOrDefault(bucket, List.of()));
			}
			candidates = selected;
		}
		return candidates.stream().filter(predicate).toList();
	}

	/// Computes on first request; stock movement rebuilds the whole cache.
	public boolean available(R recipe, BooleanSupplier compute) {
		Boolean answer = answers.get(recipe);
		// Stored answers are never null, so null means only "not computed yet".
		if (answer == null) {
			answer = compute.getAsBoolean();
			answers.put(recipe, answer);
		}
		return answer;
	}
}
