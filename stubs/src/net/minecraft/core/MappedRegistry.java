/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Maps ids to values both ways. A default value, if given, answers for unknown ids. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> values = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Identifier defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public Identifier getKey(T value) {
        Identifier id = ids.get(value);
        return id != null ? id : defaultId;
    }

    @Override public T getValue(Identifier id) {
        T value = id == null ? null : values.get(id);
        return value != null || defaultId == null ? value : values.get(defaultId);
    }

    @Override public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(values.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return getOptional(id).map(holders::get); }
    @Override public boolean containsKey(Identifier id) { return values.containsKey(id); }
    @Override public Set<Identifier> keySet() { return values.keySet(); }
    @Override public Iterator<T> iterator() { return values.values().iterator(); }

    @Override public <V extends T> V add(Identifier id, V value) {
        // Only a repeated id is refused here, and nothing ever freezes the registry; the game also
        // refuses a value registered twice and rejects additions once the registry is frozen.
        if (values.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        values.put(id, value);
        ids.put(value, id);
        holders.put(value, new Holder.Reference<>(ResourceKey.create(key, id), value));
        return value;
    }

    @Override public Holder.Reference<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = holders.get(value);
        if (holder == null) throw new IllegalStateException("Unregistered value " + value);
        return holder;
    }

    @Override public Stream<Holder.Reference<T>> listElements() { return values.values().stream().map(holders::get); }

    @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    /** The set of a tag, empty until the tag is bound. */
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }

    /** Binds a tag to its members, as the game does when it loads tags from data. */
    public HolderSet.Named<T> bindTag(TagKey<T> tag, List<T> members) {
        List<Holder<T>> contents = members.stream().<Holder<T>>map(this::wrapAsHolder).toList();
        contents.forEach(holder -> ((Holder.Reference<T>) holder).bindTag(tag));
        HolderSet.Named<T> named = getOrCreateTag(tag);
        named.bind(contents);
        return named;
    }
}
