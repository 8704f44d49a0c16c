/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;
    private final E fill;

    private NonNullList(List<E> items, E fill) { this.items = items; this.fill = fill; }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    /**
     * The list here can grow and shrink; the game's withSize list has a fixed size, so add and
     * remove on it throw.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, Objects.requireNonNull(fill))), fill);
    }

    @Override public E get(int index) { return items.get(index); }
    @Override public E set(int index, E value) { return items.set(index, Objects.requireNonNull(value)); }
    @Override public void add(int index, E value) { items.add(index, Objects.requireNonNull(value)); }
    @Override public E remove(int index) { return items.remove(index); }
    @Override public int size() { return items.size(); }
    @Override public void clear() { if (fill == null) items.clear(); else Collections.fill(items, fill); }
}
