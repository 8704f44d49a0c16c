/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.network.codec;

import java.util.Collection;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.network.FriendlyByteBuf;

/** Codecs of numbers, of text and of collections of other codecs' values. */
public final class ByteBufCodecs {
    /**
     * Writes a VarLong, unlike the game's VAR_INT: a negative int takes ten bytes, not five, and
     * reading truncates an overlong number to int instead of throwing.
     */
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of((buffer, value) -> buffer.writeVarLong(value), buffer -> (int) buffer.readVarLong());
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    public static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, values) -> {
            buffer.writeVarLong(values.size());
            values.forEach(value -> codec.encode(buffer, value));
        }, buffer -> {
            int size = (int) buffer.readVarLong();
            C values = factory.apply(size);
            for (int i = 0; i < size; i++) values.add(codec.decode(buffer));
            return values;
        });
    }

    public static <B extends FriendlyByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buffer, values) -> {
            buffer.writeVarLong(values.size());
            values.forEach((key, value) -> {
                keyCodec.encode(buffer, key);
                valueCodec.encode(buffer, value);
            });
        }, buffer -> {
            int size = (int) buffer.readVarLong();
            M values = factory.apply(size);
            for (int i = 0; i < size; i++) values.put(keyCodec.decode(buffer), valueCodec.decode(buffer));
            return values;
        });
    }

    private ByteBufCodecs() {}
}
