package com.talsatia.astralrepository.content;

import com.talsatia.astralrepository.AstralRepository;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;

/** Astral trims: armour trims of the astral trim material, which data packs define under this id. */
public final class AstralTrims {
	public static final ResourceKey<TrimMaterial> MATERIAL = ResourceKey.create(Registries.TRIM_MATERIAL,
			Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, "astral"));

	private AstralTrims() {
	}

	/** Whether the trim is astral; a stack without a trim gives null, which is not. */
	public static boolean isAstral(ArmorTrim trim) {
		return trim != null && trim.material().is(MATERIAL);
	}
}
