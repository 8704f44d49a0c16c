/*
 * RecipeProcessLabels.describe turns a recipe type id into a label. Known ids have a fixed label;
 * any other id has its namespace and path title-cased, with underscores, doubled underscores and
 * slashes each becoming one space. An id with no namespace yields only the cased path.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RecipeProcessLabelsTest {
	@Test
	void knownTypesHaveTheirLabelAndUnknownOnesAreTitleCased() {
		assertEquals("Smelting / Furnace", RecipeProcessLabels.describe("minecraft:smelting"));
		assertEquals("Mymod / Rock Crushing", RecipeProcessLabels.describe("mymod:rock_crushing"));
		assertEquals("Mod / Deep Dust Mill", RecipeProcessLabels.describe("mod:deep__dust/mill"));
		assertEquals("Plain", RecipeProcessLabels.describe("plain"));
	}
}
