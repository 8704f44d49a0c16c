package com.talsatia.astralrepository.api;

/** A source of crafting for a network, beside its own workstations; nothing registers one yet. */
public interface CraftingProvider {
}
