// Stand-in for Minecraft's net.minecraft.core.Registry: a real map of ids to values, filled by register (DeferredRegister calls it).
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public class Registry<T> implements IdMap<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    // NeoForge's registry aliases: an old id that looks up another entry (get, getHolder and containsKey follow them).
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }
    public ResourceKey<? extends Registry<T>> key() { return key; }
    public static <V, T extends V> T register(Registry<V> registry, String id, T value) { return register(registry, ResourceLocation.parse(id), value); }
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return register(registry, ResourceKey.create(registry.key, id), value); }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { registry.add(key, value); return value; }
    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) { return registry.add(key, value); }
    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) { return registry.add(ResourceKey.create(registry.key, id), value); }
    /**
     * Adding an id that is already present rebinds its holder and keeps its index, while
     * Minecraft's registries throw on a duplicate key.
     */
    public synchronized Holder.Reference<T> add(ResourceKey<T> key, T value) {
        Holder.Reference<T> ref = byLocation.get(key.location());
        if (ref == null) { ref = new Holder.Reference<>(key, value); byLocation.put(key.location(), ref); byId.add(ref); }
        else { byValue.remove(ref.isBound() ? ref.value() : null); ref.bindValue(value); }
        if (value != null) byValue.put(value, ref);
        return ref;
    }
    public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r.key().location() : defaultKey; }
    public void addAlias(ResourceLocation from, ResourceLocation to) { if (!from.equals(to)) aliases.put(from, to); }
    private ResourceLocation resolve(ResourceLocation id) {
        for (int hops = 0; id != null && !byLocation.containsKey(id) && aliases.containsKey(id) && hops < aliases.size(); hops++) id = aliases.get(id);
        return id;
    }
    public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(resolve(id));
        if (r == null && defaultKey != null) r = byLocation.get(defaultKey);
        return r == null || !r.isBound() ? null : r.value();
    }
    public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }
    public Optional<T> getOptional(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(resolve(id)); return r == null || !r.isBound() ? Optional.empty() : Optional.of(r.value()); }
    public Optional<T> getOptional(ResourceKey<T> key) { return key == null ? Optional.empty() : getOptional(key.location()); }
    public T getOrThrow(ResourceKey<T> key) { return getOptional(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key)); }
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(resolve(id)); }
    public boolean containsKey(ResourceKey<T> key) { return containsKey(key.location()); }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> s = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId) if (r.isBound()) s.add(Map.entry(r.key(), r.value()));
        return s;
    }
    public Stream<T> stream() { return byId.stream().filter(Holder.Reference::isBound).map(Holder.Reference::value); }
    public Stream<Holder.Reference<T>> holders() { return byId.stream(); }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(resolve(id))); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }
    public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) { return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key)); }
    public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    public Optional<Holder.Reference<T>> getRandom(RandomSource random) { return byId.isEmpty() ? Optional.empty() : Optional.of(byId.get(random.nextInt(byId.size()))); }
    public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }
    /**
     * Appends to the tag's current members, so repeat calls keep old entries and may list a holder
     * twice, and an unregistered value throws NullPointerException, while Minecraft's bindTags
     * replaces all tag bindings at once.
     */
    public synchronized void bindTag(TagKey<T> tag, List<? extends T> values) {
        List<Holder<T>> members = new ArrayList<>(getOrCreateTag(tag).contents());
        for (T value : values) { Holder.Reference<T> r = byValue.get(value); r.bindTag(tag); members.add(r); }
        tags.get(tag).bind(members);
    }
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }
    public HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<T>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }
            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
            @Override public Stream<HolderSet.Named<T>> listTags() { return self.tags.values().stream(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> t) { return self.getTag(t); }
        };
    }
    public IdMap<Holder<T>> asHolderIdMap() {
        Registry<T> self = this;
        return new IdMap<Holder<T>>() {
            @Override public int getId(Holder<T> h) { return h instanceof Holder.Reference<T> r ? self.byId.indexOf(r) : self.getId(h.value()); }
            @Override public Holder<T> byId(int id) { return self.getHolder(id).orElse(null); }
            @Override public int size() { return self.size(); }
            @Override public Iterator<Holder<T>> iterator() { return self.byId.stream().map(r -> (Holder<T>) r).iterator(); }
        };
    }
    @Override public int getId(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? -1 : byId.indexOf(r); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() && byId.get(id).isBound() ? byId.get(id).value() : null; }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
