package com.talsatia.astralrepository.port;

import com.talsatia.astralrepository.platform.fluids.FluidStack;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Item and fluid stacks to and from tags. */
public final class NbtCodecs {
    private NbtCodecs() {}

    public static CompoundTag save(ItemStack stack, HolderLookup.Provider registries) {
        return stack.save(new CompoundTag());
    }

    /** Writes the fluid's id, its amount in mB and its components, as an item stack is written. */
    public static CompoundTag save(FluidStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString());
        tag.putInt("amount", stack.getAmount());
        if (!stack.getTag().isEmpty()) tag.put("components", stack.getTag().save());
        return tag;
    }

    /** An unknown item gives the empty stack. */
    public static ItemStack item(HolderLookup.Provider registries, CompoundTag tag) {
        return ItemStack.of(tag);
    }

    /** An unknown fluid gives the empty stack. */
    public static FluidStack fluid(HolderLookup.Provider registries, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null || !BuiltInRegistries.FLUID.containsKey(id)) return FluidStack.EMPTY;
        FluidVariant variant = FluidVariant.of(BuiltInRegistries.FLUID.getValue(id), DataComponentPatch.load(tag.getCompoundOrEmpty("components")));
        return new FluidStack(variant, tag.getIntOr("amount", 0));
    }
}
