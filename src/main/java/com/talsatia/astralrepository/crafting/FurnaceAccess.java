/*
 * Pairs a furnace-like block entity's container with the cooking recipe type it actually runs, so
 * items are moved only after the block is confirmed to match the requested process. find resolves
 * vanilla furnaces by block class and Iron Furnaces blocks through reflection cached in IRON,
 * returning null on any mismatch or failure; the remaining methods delegate to the container or
 * read the lit state.
 */
package com.talsatia.astralrepository.crafting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

record FurnaceAccess(BlockEntity entity,Container inventory,RecipeType<?> recipeType){
	private record IronContract(Field recipeType,Method isFurnace){}
	/**
	 * Walks the superclass chain for the Iron Furnaces base class. If its field or method is
	 * missing, a warning is logged and empty is cached, so that class is treated as a
	 * non-candidate.
	 */
	private static final ClassValue<Optional<IronContract>>IRON=new ClassValue<>(){protected Optional<IronContract>computeValue(Class<?>type){
		for(Class<?>parent=type;parent!=null;parent=parent.getSuperclass())if(parent.getName().equals("ironfurnaces.tileentity.furnaces.BlockIronFurnaceTileBase"))try{return Optional.of(new IronContract(parent.getField("recipeType"),parent.getMethod("isFurnace")));}catch(ReflectiveOperationException failure){CraftingService.LOGGER.warn("Unsupported Iron Furnaces cooking API: {}",type.getName());return Optional.empty();}
		return Optional.empty();
	}};

	/**
	 * This is a quick filter only; find still checks the slots, the block and the process.
	 */
	static boolean isCandidate(BlockEntity entity){return entity instanceof AbstractFurnaceBlockEntity||entity!=null&&IRON.get(entity.getClass()).isPresent();}

	static FurnaceAccess find(ServerLevel level,BlockPos position,String process){
		// Fewer than three slots cannot cover input, fuel and output.
		BlockEntity entity=level.getBlockEntity(position);if(!(entity instanceof Container inventory)||inventory.getContainerSize()<3)return null;
		RecipeType<?>actual=null;BlockState state=level.getBlockState(position);
		if(entity instanceof AbstractFurnaceBlockEntity){
			if(state.getBlock()instanceof FurnaceBlock)actual=RecipeType.SMELTING;
			else if(state.getBlock()instanceof BlastFurnaceBlock)actual=RecipeType.BLASTING;
			else if(state.getBlock()instanceof SmokerBlock)actual=RecipeType.SMOKING;
		}
		else{
			// An Iron Furnaces block is used only if it has at least six slots and slot 5 is
			// empty.
			Optional<IronContract>contract=IRON.get(entity.getClass());if(contract.isEmpty()||inventory.getContainerSize()<6||!inventory.getItem(5).isEmpty())return null;
			try{if(!Boolean.TRUE.equals(contract.get().isFurnace().invoke(entity)))return null;Object value=contract.get().recipeType().get(entity);if(value instanceof RecipeType<?>type)actual=type;
				// The augment in slot 3 decides the expected type, and the recipeType field must
				// agree with it: a blasting augment with a smelting field returns null.
				String augment=inventory.getItem(3).getItem().getClass().getName();RecipeType<?>selected=switch(augment){case "ironfurnaces.items.augments.ItemAugmentBlasting" -> RecipeType.BLASTING;case "ironfurnaces.items.augments.ItemAugmentSmoking" -> RecipeType.SMOKING;default -> RecipeType.SMELTING;};if(actual!=selected)return null;
			}catch(ReflectiveOperationException|RuntimeException failure){return null;}
		}
		// An unrecognised process name gives null, and null never matches.
		RecipeType<?>requested=switch(process){case "smelting" -> RecipeType.SMELTING;case "blasting" -> RecipeType.BLASTING;case "smoking" -> RecipeType.SMOKING;default -> null;};
		// LIT is required here because lit reads that property without checking for it.
		return actual!=null&&actual==requested&&state.hasProperty(BlockStateProperties.LIT)?new FurnaceAccess(entity,inventory,actual):null;
	}

	boolean lit(ServerLevel level){return level.getBlockState(entity.getBlockPos()).getValue(BlockStateProperties.LIT);}
	ItemStack getItem(int slot){return inventory.getItem(slot);}void setItem(int slot,ItemStack stack){inventory.setItem(slot,stack);}
	ItemStack removeItem(int slot,int count){return inventory.removeItem(slot,count);}
	boolean canPlaceItem(int slot,ItemStack stack){return inventory.canPlaceItem(slot,stack);}void setChanged(){inventory.setChanged();}
}
