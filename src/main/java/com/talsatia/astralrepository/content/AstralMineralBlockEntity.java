package com.talsatia.astralrepository.content;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

public final class AstralMineralBlockEntity extends class_2586 {
	public AstralMineralBlockEntity(class_2338 pos, class_2680 state) {
		// MINERAL_ENTITY must be registered before any instance is built.
		super(AstralContent.MINERAL_ENTITY.get(), pos, state);
	}
}
