/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** The server's recipes by id; the host adds the ones its data packs would load. */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
    private final Map<ResourceKey<RecipePropertySet>, RecipePropertySet> propertySets = new LinkedHashMap<>();

    public void add(RecipeHolder<?> holder) {
        byKey.put(holder.id(), holder);
        propertySets.clear();
    }

    public java.util.Collection<RecipeHolder<?>> getRecipes() { return java.util.List.copyOf(byKey.values()); }

    /** The items that fit a part of some recipe; one set per key until the recipes change. */
    public RecipePropertySet propertySet(ResourceKey<RecipePropertySet> key) {
        return propertySets.computeIfAbsent(key, ignored -> RecipePropertySet.of(key, byKey.values().stream().<Recipe<?>>map(RecipeHolder::value).toList()));
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return Optional.ofNullable(byKey.get(key)); }

    /** The first recipe of the type, in the order added, that matches the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, net.minecraft.world.level.Level level) {
        return byKey.values().stream().filter(holder -> holder.value().getType() == type)
                .map(holder -> (RecipeHolder<T>) holder).filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}
