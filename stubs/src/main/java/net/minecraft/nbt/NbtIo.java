// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: reads and writes the binary NBT file format (optionally gzip'd).
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, accounter); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) { writeCompressed(tag, out); }
    }
    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) { write(tag, out); }
    }
    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) { return read(in); }
    }
    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter, 0);
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }
    private static Tag readPayload(DataInput in, byte type, NbtAccounter acc, int depth) throws IOException {
        // Fails with a checked IOException; Minecraft stops at the same depth of 512 with an
        // unchecked exception.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        // Charges a flat 8 per tag plus string and array lengths; Minecraft charges each tag type
        // its own size, so a quota runs out at other points.
        acc.accountBytes(8);
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; acc.accountBytes(a.length); in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_STRING: { String s = in.readUTF(); acc.accountBytes(2L * s.length()); return StringTag.valueOf(s); }
            case Tag.TAG_LIST: {
                // Element type 0 with a nonzero count reads as EndTag elements here; Minecraft
                // rejects such a list.
                byte elem = in.readByte(); int n = in.readInt(); ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readPayload(in, elem, acc, depth + 1));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) { String k = in.readUTF(); acc.accountBytes(2L * k.length()); c.put(k, readPayload(in, t, acc, depth + 1)); }
                return c;
            }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; acc.accountBytes(4L * a.length); for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; acc.accountBytes(8L * a.length); for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag b -> out.writeByte(b.getAsByte());
            case ShortTag s -> out.writeShort(s.getAsShort());
            case IntTag i -> out.writeInt(i.getAsInt());
            case LongTag l -> out.writeLong(l.getAsLong());
            case FloatTag f -> out.writeFloat(f.getAsFloat());
            case DoubleTag d -> out.writeDouble(d.getAsDouble());
            case ByteArrayTag a -> { out.writeInt(a.size()); out.write(a.getAsArray()); }
            case StringTag s -> out.writeUTF(s.getAsString());
            case ListTag l -> { out.writeByte(l.isEmpty() ? 0 : l.getElementType()); out.writeInt(l.size()); for (Tag t : l) writePayload(t, out); }
            case CompoundTag c -> {
                for (String k : c.getAllKeys()) { Tag t = c.get(k); out.writeByte(t.getId()); out.writeUTF(k); writePayload(t, out); }
                out.writeByte(Tag.TAG_END);
            }
            case IntArrayTag a -> { out.writeInt(a.size()); for (int v : a.getAsArray()) out.writeInt(v); }
            case LongArrayTag a -> { out.writeInt(a.size()); for (long v : a.getAsArray()) out.writeLong(v); }
            default -> { }
        }
    }
}
