/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    /** The registry's holder for an id, if the id is registered. */
    Optional<Holder.Reference<T>> get(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();


    <V extends T> V add(Identifier id, V value);

    /** The registry's own holder of a registered value. */
    Holder.Reference<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> listElements();

    /** The members of a tag, when the tag is bound. */
    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key.location(), value);
    }
}
