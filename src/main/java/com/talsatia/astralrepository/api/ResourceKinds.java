package com.talsatia.astralrepository.api;

import net.minecraft.resources.Identifier;

/** The resource types a ResourceKey can have, and the keys of resources that are only an amount. */
public final class ResourceKinds {
    private ResourceKinds() {}

    public static final Identifier ITEM = kind("item");
    public static final Identifier FLUID = kind("fluid");
    public static final Identifier CHEMICAL = kind("chemical");
    public static final Identifier GAS = kind("gas");
    public static final Identifier INFUSION = kind("infusion");
    public static final Identifier PIGMENT = kind("pigment");
    public static final Identifier SLURRY = kind("slurry");
    public static final Identifier ENERGY = kind("energy");
    public static final Identifier SOURCE = kind("source");
    public static final Identifier STRESS = kind("stress");

    /** Energy in FE. */
    public static final ScalarKey FE = new ScalarKey(ENERGY, kind("fe"));

    /** A resource with no identity beyond its type and id, such as energy. */
    public record ScalarKey(Identifier type, Identifier id) implements ResourceKey {
        @Override public String toString() { return type + "/" + id; }
    }

    private static Identifier kind(String path) {
        return Identifier.fromNamespaceAndPath("astral_repository", path);
    }
}
