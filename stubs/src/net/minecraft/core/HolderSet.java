/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

/** An ordered set of holders: listed directly, or the members of a named tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default boolean contains(Holder<T> holder) { return contents().contains(holder); }
    /** The tag it is, or empty for a listed set. */
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default java.util.Iterator<Holder<T>> iterator() { return contents().iterator(); }

    default Optional<Holder<T>> getRandomElement(RandomSource random) {
        List<Holder<T>> contents = contents();
        return contents.isEmpty() ? Optional.empty() : Optional.of(contents.get(random.nextInt(contents.size())));
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    /** A tag's members; its registry binds them, and until then it is empty. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();

        Named(TagKey<T> key) { this.key = key; }

        void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public List<Holder<T>> contents() { return contents; }
    }
}
