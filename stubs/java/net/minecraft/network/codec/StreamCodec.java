// Stand-in for Minecraft StreamCodec: only the members this mod calls.
package net.minecraft.network.codec;

import java.util.function.Function;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(final StreamEncoder<B, V> encoder, final StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }
        };
    }

    static <B, V> StreamCodec<B, V> unit(final V instance) {
        return new StreamCodec<>() {
            @Override public V decode(B buffer) {
                return instance;
            }

            @Override public void encode(B buffer, V value) {
                if (!value.equals(instance)) throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
            }
        };
    }

    default <O> StreamCodec<B, O> map(final Function<? super V, ? extends O> to, final Function<? super O, ? extends V> from) {
        final StreamCodec<B, V> codec = this;
        return new StreamCodec<>() {
            @Override public O decode(B buffer) {
                return to.apply(codec.decode(buffer));
            }

            @Override public void encode(B buffer, O value) {
                codec.encode(buffer, from.apply(value));
            }
        };
    }

    @SuppressWarnings("unchecked")
    default <S extends B> StreamCodec<S, V> cast() {
        return (StreamCodec<S, V>) this;
    }
}
