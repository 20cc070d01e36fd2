// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key for an item stack's data components.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class DataComponentType<T> {
    private final String name;
    private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    protected DataComponentType(String name, Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.name = name; this.codec = codec; this.streamCodec = streamCodec; }
    public static <T> Builder<T> builder() { return new Builder<>(); }
    public Codec<T> codec() { return codec; }
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
    public boolean isTransient() { return codec == null; }
    @Override public String toString() { return name; }
    public static class Builder<T> {
        private String name = "anonymous";
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        public Builder<T> named(String name) { this.name = name; return this; }
        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        /**
         * Minecraft's builder derives a stream codec from the codec and throws when neither is
         * given; this stub leaves streamCodec null and accepts a null codec.
         */
        public DataComponentType<T> build() { return new DataComponentType<>(name, codec, streamCodec); }
    }
}
