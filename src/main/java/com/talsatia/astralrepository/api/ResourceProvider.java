package com.talsatia.astralrepository.api;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** Adapter exposing a resource store through ResourceKey identities and long amounts. */
public interface ResourceProvider {
    /** Diagnostic identifier. */
    String id();

    /** Stable owner identity. */
    Object identity();

    /** Primary resource type. */
    Identifier resourceType();

    /** Current identities and amounts of the managed resources. */
    Map<ResourceKey, Long> snapshot();

    /** Returns accepted amount; modifies storage only when simulate is false. */
    long insert(ResourceKey key, long amount, boolean simulate);

    /** Returns moved amount; modifies storage only when simulate is false. */
    long extract(ResourceKey key, long amount, boolean simulate);

    long capacity();

    boolean valid();

    /** Provider-local change token, or -1 when unsupported. */
    default long version() { return -1L; }

    /**
     * Display unit label. It defaults to the generic "units".
     */
    default String unit() { return "units"; }

    /**
     * Defaults to the primary resource type.
     */
    default Identifier visualization() { return resourceType(); }
}
