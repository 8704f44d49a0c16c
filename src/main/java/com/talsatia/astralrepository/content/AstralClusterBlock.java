package com.talsatia.astralrepository.content;

import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_4970;
import net.minecraft.class_5542;

public final class AstralClusterBlock extends class_5542 implements class_2343 {
	public AstralClusterBlock(float height, float inset, class_4970.class_2251 properties) {
		// The floats are truncated toward zero, so 3.9f becomes 3.
		super((int) height, (int) inset, properties);
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11456;
	}

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		// Uses the same entity type as AstralMineralBlock.
		return new AstralMineralBlockEntity(pos, state);
	}
}
