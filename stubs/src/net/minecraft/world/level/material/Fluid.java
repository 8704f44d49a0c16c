/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    public boolean isSame(Fluid other) { return this == other; }
    public FluidState defaultFluidState() { return new FluidState(this); }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }

    @Override public String toString() { return BuiltInRegistries.FLUID.getKey(this).toString(); }
}
