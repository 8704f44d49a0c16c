/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named values: nested tags, or boxed strings, numbers and booleans. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof Tag tag ? tag.copy() : value));
        return copy;
    }

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public Set<String> keySet() { return values.keySet(); }
    public int size() { return values.size(); }
    public Object getRaw(String key) { return values.get(key); }

    public Tag put(String key, Tag value) { values.put(key, value); return value; }
    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }

    /** Every key gives a tag: a nested tag as it is, a string as a StringTag, a number or boolean as a tag of it. */
    public Tag get(String key) {
        Object value = values.get(key);
        return value == null || value instanceof Tag ? (Tag) value : value instanceof String text ? StringTag.valueOf(text) : new PlainTag(value);
    }

    /** A number or boolean as a tag; it writes as its value. */
    private record PlainTag(Object value) implements Tag {
        @Override public byte getId() { return (byte) (value instanceof Boolean ? 1 : value instanceof Long ? 4 : value instanceof Double ? 6 : 3); }
        @Override public Tag copy() { return this; }
        @Override public String toString() { return String.valueOf(value); }
    }

    public String getString(String key) { return getStringOr(key, ""); }
    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String s ? s : fallback; }
    public int getInt(String key) { return getIntOr(key, 0); }
    public int getIntOr(String key, int fallback) { return values.get(key) instanceof Number n ? n.intValue() : fallback; }
    public long getLong(String key) { return getLongOr(key, 0L); }
    public long getLongOr(String key, long fallback) { return values.get(key) instanceof Number n ? n.longValue() : fallback; }
    public boolean getBoolean(String key) { return getBooleanOr(key, false); }
    public boolean getBooleanOr(String key, boolean fallback) { return values.get(key) instanceof Boolean b ? b : fallback; }

    public CompoundTag getCompound(String key) { return getCompoundOrEmpty(key); }
    public CompoundTag getCompoundOrEmpty(String key) { return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); }

    /** The old form: a list whose elements are not of the given type id reads as empty. */
    public ListTag getList(String key, int type) {
        ListTag list = getListOrEmpty(key);
        return list.isEmpty() || list.get(0).getId() == type ? list : new ListTag();
    }

    public ListTag getListOrEmpty(String key) { return values.get(key) instanceof ListTag list ? list : new ListTag(); }

    @Override public boolean equals(Object other) { return other instanceof CompoundTag tag && values.equals(tag.values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
