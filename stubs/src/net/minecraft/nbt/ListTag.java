/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        values.forEach(value -> copy.values.add(value.copy()));
        return copy;
    }

    @Override public Tag get(int index) { return values.get(index); }
    @Override public Tag set(int index, Tag value) { return values.set(index, value); }
    @Override public void add(int index, Tag value) { values.add(index, value); }
    @Override public Tag remove(int index) { return values.remove(index); }
    @Override public int size() { return values.size(); }

    public CompoundTag getCompound(int index) {
        return index < values.size() && values.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
