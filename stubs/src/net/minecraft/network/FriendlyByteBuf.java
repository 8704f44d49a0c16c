/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** The bytes of one packet, over a netty buffer: variable-length numbers, strings and tags. */
public class FriendlyByteBuf {
    private static final byte BOOLEAN = 1, INT = 3, LONG = 4, DOUBLE = 6;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
    }

    /**
     * No length cap here: the game throws once a VarLong runs past ten bytes, while this loop
     * reads on until a byte without the high bit.
     */
    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte next = source.readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public void writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarLong(bytes.length);
        source.writeBytes(bytes);
    }

    /**
     * No maximum length is checked; the game's readUtf refuses strings beyond its limit, 32767 by
     * default.
     */
    public String readUtf() {
        byte[] bytes = new byte[(int) readVarLong()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A compound tag, each value led by its type id, as the game writes tags. */
    public void writeNbt(CompoundTag tag) {
        // This layout, with varlong counts and lengths and one-byte type marks, is the stub's own;
        // the game writes its binary NBT format instead.
        writeVarLong(tag.size());
        for (String key : tag.keySet()) {
            writeUtf(key);
            writeValue(tag.getRaw(key));
        }
    }

    public CompoundTag readNbt() {
        CompoundTag tag = new CompoundTag();
        for (long left = readVarLong(); left > 0; left--) {
            String key = readUtf();
            Object value = readValue();
            if (value instanceof Tag nested) tag.put(key, nested);
            else if (value instanceof String text) tag.putString(key, text);
            else if (value instanceof Integer number) tag.putInt(key, number);
            else if (value instanceof Long number) tag.putLong(key, number);
            else if (value instanceof Double number) tag.putDouble(key, number);
            else tag.putBoolean(key, (Boolean) value);
        }
        return tag;
    }

    private void writeValue(Object value) {
        switch (value) {
            case CompoundTag compound -> { source.writeByte(Tag.TAG_COMPOUND); writeNbt(compound); }
            case ListTag list -> {
                source.writeByte(Tag.TAG_LIST);
                writeVarLong(list.size());
                list.forEach(this::writeValue);
            }
            case StringTag text -> { source.writeByte(Tag.TAG_STRING); writeUtf(text.value()); }
            case String text -> { source.writeByte(-Tag.TAG_STRING); writeUtf(text); }
            case Integer number -> { source.writeByte(INT); writeVarLong(number); }
            case Long number -> { source.writeByte(LONG); writeVarLong(number); }
            case Double number -> { source.writeByte(DOUBLE); source.writeDouble(number); }
            case Boolean flag -> { source.writeByte(BOOLEAN); source.writeBoolean(flag); }
            default -> throw new IllegalArgumentException("No tag form for " + value);
        }
    }

    private Object readValue() {
        byte type = source.readByte();
        return switch (type) {
            case Tag.TAG_COMPOUND -> readNbt();
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (long left = readVarLong(); left > 0; left--) list.add((Tag) readValue());
                yield list;
            }
            case Tag.TAG_STRING -> StringTag.valueOf(readUtf());
            case -Tag.TAG_STRING -> readUtf();
            case INT -> (int) readVarLong();
            case LONG -> readVarLong();
            case DOUBLE -> source.readDouble();
            case BOOLEAN -> source.readBoolean();
            default -> throw new IllegalStateException("Unknown tag type " + type);
        };
    }
}
