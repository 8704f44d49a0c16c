package com.talsatia.astralrepository.api;

import net.minecraft.resources.Identifier;

/** Identity of a resource: its type plus an id within that type. */
public interface ResourceKey {
    /**
     * Resource type. An id only identifies a resource together with this type.
     */
    Identifier type();

    /** Identity within its type. */
    Identifier id();
}
