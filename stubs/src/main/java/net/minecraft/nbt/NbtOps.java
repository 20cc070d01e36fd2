// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: the NBT form for codecs (DynamicOps over Tag).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    protected NbtOps() {}
    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public <U> U convertTo(DynamicOps<U> out, Tag input) {
        return switch (input) {
            case EndTag e -> out.empty();
            case ByteTag b -> out.createByte(b.getAsByte());
            case ShortTag s -> out.createShort(s.getAsShort());
            case IntTag i -> out.createInt(i.getAsInt());
            case LongTag l -> out.createLong(l.getAsLong());
            case FloatTag f -> out.createFloat(f.getAsFloat());
            case DoubleTag d -> out.createDouble(d.getAsDouble());
            case StringTag s -> out.createString(s.getAsString());
            case CompoundTag c -> convertMap(out, c);
            // Array tags also fall through to convertList as plain lists; Minecraft hands them to
            // createByteList, createIntList and createLongList.
            default -> convertList(out, input);
        };
    }
    @Override public DataResult<Number> getNumberValue(Tag input) { return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input); }
    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public DataResult<String> getStringValue(Tag input) { return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public DataResult<Tag> mergeToList(Tag list, Tag value) {
        // Array tags are refused here; Minecraft's NbtOps also appends to byte, int and long
        // arrays.
        if (!(list instanceof ListTag) && list != EndTag.INSTANCE) return DataResult.error(() -> "mergeToList called with not a list: " + list);
        List<Tag> items = new ArrayList<>();
        if (list instanceof ListTag l) items.addAll(l);
        items.add(value);
        return DataResult.success(createList(items.stream()));
    }
    @Override public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }
    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }
    @Override public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        // A non-string key is stored under its getAsString text; Minecraft's createMap throws
        // instead.
        map.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }
    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag l -> DataResult.success(new ArrayList<Tag>(l).stream());
            case ByteArrayTag a -> { byte[] v = a.getAsArray(); yield DataResult.success(IntStream.range(0, v.length).mapToObj(i -> (Tag) ByteTag.valueOf(v[i]))); }
            case IntArrayTag a -> DataResult.success(IntStream.of(a.getAsArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag a -> DataResult.success(java.util.stream.LongStream.of(a.getAsArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }
    /**
     * Always yields a ListTag; Minecraft's createList turns a stream of only byte, int or long
     * tags into the matching array tag.
     */
    @Override public Tag createList(Stream<Tag> input) {
        List<Tag> items = input.toList();
        ListTag out = new ListTag();
        boolean mixed = items.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag t : items) {
            if (mixed && !(t instanceof CompoundTag)) { CompoundTag wrap = new CompoundTag(); wrap.put("", t); out.add(wrap); }
            else out.add(t);
        }
        return out;
    }
    @Override public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag c)) return input;
        CompoundTag out = c.copy();
        out.remove(key);
        return out;
    }
    @Override public String toString() { return "NBT"; }
}
