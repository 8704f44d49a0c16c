/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.fluid;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A fluid and its components, without an amount; the blank variant is the empty fluid. */
public final class FluidVariant {
    private static final FluidVariant BLANK = new FluidVariant(Fluids.EMPTY, DataComponentPatch.EMPTY);

    private final Fluid fluid;
    private final DataComponentPatch components;

    private FluidVariant(Fluid fluid, DataComponentPatch components) {
        this.fluid = fluid;
        this.components = components;
    }

    public static FluidVariant blank() { return BLANK; }
    public static FluidVariant of(Fluid fluid) { return of(fluid, DataComponentPatch.EMPTY); }

    public static FluidVariant of(Fluid fluid, DataComponentPatch components) {
        return fluid == Fluids.EMPTY ? BLANK : new FluidVariant(fluid, components);
    }

    public Fluid getFluid() { return fluid; }
    public DataComponentPatch getComponents() { return components; }
    public boolean isBlank() { return fluid == Fluids.EMPTY; }

    @Override public boolean equals(Object other) {
        return other instanceof FluidVariant variant && fluid == variant.fluid && components.equals(variant.components);
    }

    @Override public int hashCode() { return Objects.hash(fluid, components); }
    @Override public String toString() { return fluid + (components.isEmpty() ? "" : components.values().toString()); }
}
