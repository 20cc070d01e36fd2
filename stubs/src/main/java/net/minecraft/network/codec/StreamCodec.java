// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: a paired buffer encoder and decoder.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function3;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buffer) { return decoder.decode(buffer); }
            @Override public void encode(B buffer, V value) { encoder.encode(buffer, value); }
        };
    }
    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) { return of((b, v) -> encoder.encode(v, b), decoder); }
    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((b, v) -> { if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'"); }, b -> value);
    }
    /**
     * The factory runs at once with a placeholder codec and its result is returned; Minecraft
     * returns a wrapper that runs the factory lazily, once, on first use.
     */
    static <B, V> StreamCodec<B, V> recursive(Function<StreamCodec<B, V>, StreamCodec<B, V>> factory) {
        @SuppressWarnings("unchecked") StreamCodec<B, V>[] self = new StreamCodec[1];
        self[0] = factory.apply(of((b, v) -> self[0].encode(b, v), b -> self[0].decode(b)));
        return self[0];
    }
    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) { return operation.apply(this); }
    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((b, o) -> self.encode(b, from.apply(o)), b -> to.apply(self.decode(b)));
    }
    default <O> StreamCodec<O, V> mapStream(Function<O, ? extends B> f) {
        StreamCodec<B, V> self = this;
        return of((o, v) -> self.encode(f.apply(o), v), o -> self.decode(f.apply(o)));
    }
    @SuppressWarnings("unchecked") default <S extends B> StreamCodec<S, V> cast() { return (StreamCodec<S, V>) this; }
    default <U> StreamCodec<B, U> dispatch(Function<? super U, ? extends V> typeOf, Function<? super V, ? extends StreamCodec<? super B, ? extends U>> codecOf) {
        StreamCodec<B, V> self = this;
        return of((b, u) -> {
            V type = typeOf.apply(u);
            self.encode(b, type);
            @SuppressWarnings("unchecked") StreamCodec<B, U> c = (StreamCodec<B, U>) codecOf.apply(type);
            c.encode(b, u);
        }, b -> codecOf.apply(self.decode(b)).decode(b));
    }
    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> f) {
        return of((b, v) -> c1.encode(b, g1.apply(v)), b -> f.apply(c1.decode(b)));
    }
    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, BiFunction<T1, T2, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); }, b -> f.apply(c1.decode(b), c2.decode(b)));
    }
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3, Function3<T1, T2, T3, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); },
                b -> { T1 a = c1.decode(b); T2 x = c2.decode(b); return f.apply(a, x, c3.decode(b)); });
    }
    /**
     * Composites here go up to four fields; Minecraft's StreamCodec has overloads for more.
     */
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, Function4<T1, T2, T3, T4, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); },
                b -> { T1 a = c1.decode(b); T2 x = c2.decode(b); T3 y = c3.decode(b); return f.apply(a, x, y, c4.decode(b)); });
    }
    /**
     * Minecraft's four-field composite takes com.mojang.datafixers.util.Function4; this stub
     * declares its own interface instead.
     */
    @FunctionalInterface interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    @FunctionalInterface interface CodecOperation<B, S, T> { StreamCodec<B, T> apply(StreamCodec<B, S> codec); }
}
