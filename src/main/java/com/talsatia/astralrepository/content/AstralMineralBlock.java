package com.talsatia.astralrepository.content;

import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_4970;
import net.minecraft.class_5541;

public class AstralMineralBlock extends class_5541 implements class_2343 {
	public AstralMineralBlock(class_4970.class_2251 properties) {
		super(properties);
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11456;
	}

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		// Every placed block gets an AstralMineralBlockEntity, as AstralClusterBlock does.
		return new AstralMineralBlockEntity(pos, state);
	}
}
