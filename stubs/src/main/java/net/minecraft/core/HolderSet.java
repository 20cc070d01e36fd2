// Stand-in for Minecraft's net.minecraft.core.HolderSet: a fixed or tag-named set of holders.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default Stream<Holder<T>> stream() { return contents().stream(); }
    default boolean contains(Holder<T> holder) { return contents().contains(holder); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }
    @SafeVarargs static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        @Override public List<Holder<T>> contents() { return contents; }
    }
    /**
     * Named inherits contains, which searches the bound list; Minecraft's Named.contains instead
     * asks whether the holder itself is in the tag.
     */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();
        public Named(TagKey<T> key) { this.key = key; }
        public TagKey<T> key() { return key; }
        public void bind(List<Holder<T>> holders) { contents.clear(); contents.addAll(holders); }
        @Override public List<Holder<T>> contents() { return contents; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
