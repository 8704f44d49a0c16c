/*
 * Turns a recipe type id into a readable label. Listed ids get fixed text. Any other id is
 * title-cased, and when it has a colon the namespace and path are joined with a slash.
 */
package com.talsatia.astralrepository.client;

import java.util.Locale;

public final class RecipeProcessLabels {
	private RecipeProcessLabels() {
	}

	public static String describe(String type) {
		return switch (type) {
			case "minecraft:crafting" -> "Crafting table";
			case "minecraft:smelting" -> "Smelting / Furnace";
			case "minecraft:blasting" -> "Blasting / Blast furnace";
			case "minecraft:smoking" -> "Smoking / Smoker";
			case "minecraft:campfire_cooking" -> "Campfire cooking";
			case "minecraft:stonecutting" -> "Stonecutter";
			case "minecraft:smithing" -> "Smithing table";
			case "minecraft:brewing" -> "Brewing stand";
			case "create:crushing" -> "Create / Crushing wheels";
			case "create:milling" -> "Create / Millstone";
			case "create:pressing" -> "Create / Mechanical press";
			case "immersiveengineering:alloy" -> "Immersive Engineering / Alloy Kiln";
			case "oritech:foundry" -> "Oritech / Foundry";
			default -> {
				int colon = type.indexOf(':');
				// Only the first colon splits, so "mymod:ore_washing" becomes "Mymod / Ore
				// Washing" and any later colons stay inside the path.
				yield colon < 0
						? title(type)
						: title(type.substring(0, colon)) + " / " + title(type.substring(colon + 1));
			}
		};
	}

	private static String title(String id) {
		String[] words = id.replace('_', ' ').replace('/', ' ').split(" ");
		StringBuilder result = new StringBuilder();
		for (String word : words) {
			// Leading or doubled separators leave empty pieces after the split; skipping them
			// avoids doubled spaces and a failing substring on an empty word.
			if (word.isEmpty()) {
				continue;
			}
			if (!result.isEmpty()) {
				result.append(' ');
			}
			result.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
		}
		return result.toString();
	}
}
