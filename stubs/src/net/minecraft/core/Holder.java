/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value as a registry or a data file holds it. */
public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    /** Whether this is the registry entry under the given key. */
    boolean is(ResourceKey<T> key);

    /** The registry key of the entry, or empty for a value outside any registry. */
    default java.util.Optional<ResourceKey<T>> unwrapKey() { return this instanceof Reference<T> reference ? java.util.Optional.of(reference.key()) : java.util.Optional.empty(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A value outside any registry: it is in no tag. */
    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
    }

    /** A registry's own entry, one per value, with the tags its registry binds to it. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public boolean is(ResourceKey<T> other) { return key.equals(other); }

        void bindTag(TagKey<T> tag) { tags.add(tag); }

        @Override public String toString() { return "Reference{" + key.location() + "}"; }
    }
}
