/*
 * Tests RecipeAvailabilityCache, which is built from a stock map and a function that buckets keys.
 * It drops amounts of zero or less, returns candidates from the asked-for buckets in stock order,
 * scans every key when the bucket list is null, and computes each recipe's availability at most
 * once, keyed by object identity.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RecipeAvailabilityCacheTest {
	private static RecipeAvailabilityCache<String, Character, Object> cache() {
		// Insertion order is stone, stick, sand, iron, slab; stick (0) and iron (-1) are dropped.
		Map<String, Long> stock = new LinkedHashMap<>();
		stock.put("stone", 4L);
		stock.put("stick", 0L);
		stock.put("sand", 2L);
		stock.put("iron", -1L);
		stock.put("slab", 1L);
		// Bucketed by first letter.
		return new RecipeAvailabilityCache<>(stock, key -> key.charAt(0));
	}

	@Test
	void emptyAndNegativeStockIsDroppedFromStockAndCandidates() {
		RecipeAvailabilityCache<String, Character, Object> cache = cache();
		assertEquals(List.of("stone", "sand", "slab"), List.copyOf(cache.stock().keySet()));
		// Iron was the only key in bucket 'i', and it was dropped, so nothing is found.
		assertEquals(List.of(), cache.candidates(List.of('i'), key -> true));
	}

	@Test
	void bucketsKeepStockOrderAndANullBucketListScansEverything() {
		RecipeAvailabilityCache<String, Character, Object> cache = cache();
		// Bucket 's' asked twice still yields each key once, in stock order, and the empty bucket
		// 'x' adds nothing.
		assertEquals(List.of("stone", "sand", "slab"), cache.candidates(List.of('s', 's', 'x'), key -> true));
		// A null list scans every key; the length filter keeps only sand and slab.
		assertEquals(List.of("sand", "slab"), cache.candidates(null, key -> key.length() == 4));
	}

	@Test
	void eachRecipeIsAnsweredOnceByIdentity() {
		RecipeAvailabilityCache<String, Character, Object> cache = cache();
		AtomicInteger computed = new AtomicInteger();
		Object recipe = new Object();
		assertTrue(cache.available(recipe, () -> computed.incrementAndGet() == 1));
		// A recompute would answer false (2 == 1), so true here shows the stored answer was
		// reused.
		assertTrue(cache.available(recipe, () -> computed.incrementAndGet() == 1));
		assertEquals(1, computed.get());
		// A distinct recipe object runs its supplier anew, bringing the count to 2.
		cache.available(new Object(), () -> computed.incrementAndGet() > 0);
		assertEquals(2, computed.get());
	}
}
