/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Maps ids to values both ways. A default value, if given, answers for unknown ids. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> values = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();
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
    @Override public boolean containsKey(Identifier id) { return values.containsKey(id); }
    @Override public Set<Identifier> keySet() { return values.keySet(); }
    @Override public Stream<T> stream() { return values.values().stream(); }
    @Override public Iterator<T> iterator() { return values.values().iterator(); }

    @Override public <V extends T> V add(Identifier id, V value) {
        if (values.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        values.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** Registers under the vanilla namespace; used while the stand-in fills its built-in registries. */
    public <V extends T> V vanilla(String path, Function<Identifier, V> factory) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return add(id, factory.apply(id));
    }
}
