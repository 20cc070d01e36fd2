// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty ByteBuf (delegating to its source) with the game's read/write helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;
    public FriendlyByteBuf(ByteBuf source) { this.source = source; }
    public ByteBuf getSource() { return source; }
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        writeByte(value);
        return this;
    }
    public int readVarInt() {
        int value = 0, shift = 0; byte b;
        do { b = readByte(); value |= (b & 127) << shift; shift += 7; if (shift > 35) throw new RuntimeException("VarInt too big"); } while ((b & 128) != 0);
        return value;
    }
    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) { writeByte((int) (value & 127L) | 128); value >>>= 7; }
        writeByte((int) value);
        return this;
    }
    public long readVarLong() {
        long value = 0L; int shift = 0; byte b;
        do { b = readByte(); value |= (long) (b & 127) << shift; shift += 7; if (shift > 70) throw new RuntimeException("VarLong too big"); } while ((b & 128) != 0);
        return value;
    }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // An over-long string raises IllegalArgumentException here, whereas Minecraft's
        // FriendlyByteBuf throws netty's EncoderException, so a handler that catches by type sees
        // a different exception.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) {
        int len = readVarInt();
        // A bad length raises IllegalArgumentException in this stub, where Minecraft throws
        // netty's DecoderException. The bound is the same: three UTF-8 bytes per allowed
        // character, so a limit of 32767 admits up to 98301 bytes.
        if (len > maxLength * 3 || len < 0) throw new IllegalArgumentException("The received encoded string buffer length is not valid: " + len);
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + len);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeByteArray(byte[] bytes) { writeVarInt(bytes.length); writeBytes(bytes); return this; }
    public byte[] readByteArray() { return readByteArray(readableBytes()); }
    public byte[] readByteArray(int maxLength) {
        int len = readVarInt();
        // An oversized array gives IllegalArgumentException here, while Minecraft throws netty's
        // DecoderException.
        if (len > maxLength) throw new IllegalArgumentException("ByteArray with size " + len + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[len];
        readBytes(bytes);
        return bytes;
    }
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) { writeByte(0); return this; }
        // A write failure surfaces as UncheckedIOException in this stub, whereas Minecraft wraps
        // it in netty's EncoderException.
        try { NbtIo.write(tag, new io.netty.buffer.ByteBufOutputStream(this)); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        return this;
    }
    public CompoundTag readNbt() {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try { return NbtIo.read(new io.netty.buffer.ByteBufInputStream(this), NbtAccounter.create(2097152L)); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    public <K, V> void writeMap(Map<K, V> map, StreamEncoder<? super FriendlyByteBuf, K> keys, StreamEncoder<? super FriendlyByteBuf, V> values) {
        writeVarInt(map.size());
        map.forEach((k, v) -> { keys.encode(this, k); values.encode(this, v); });
    }
    public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> keys, StreamDecoder<? super FriendlyByteBuf, V> values) {
        int n = readVarInt(); Map<K, V> map = new HashMap<>();
        for (int i = 0; i < n; i++) map.put(keys.decode(this), values.decode(this));
        return map;
    }
    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> encoder.encode(this, v));
    }
    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> decoder) { return readBoolean() ? Optional.of(decoder.decode(this)) : Optional.empty(); }
    private ByteBuf self(ByteBuf r) { return r == source ? this : r; }
    @Override public boolean equals(java.lang.Object a0) { return source.equals(a0); }
    @Override public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a0) { return source.isReadable(a0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a0) { return source.isWritable(a0); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int a0) { return source.release(a0); }
    @Override public byte getByte(int a0) { return source.getByte(a0); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public byte[] array() { return source.array(); }
    @Override public char getChar(int a0) { return source.getChar(a0); }
    @Override public char readChar() { return source.readChar(); }
    @Override public double getDouble(int a0) { return source.getDouble(a0); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public float getFloat(int a0) { return source.getFloat(a0); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    @Override public int capacity() { return source.capacity(); }
    @Override public int compareTo(ByteBuf a0) { return source.compareTo(a0); }
    @Override public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    @Override public int getInt(int a0) { return source.getInt(a0); }
    @Override public int getIntLE(int a0) { return source.getIntLE(a0); }
    @Override public int getMedium(int a0) { return source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    @Override public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf asReadOnly() { return self(source.asReadOnly()); }
    @Override public ByteBuf capacity(int a0) { source.capacity(a0); return this; }
    @Override public ByteBuf clear() { source.clear(); return this; }
    @Override public ByteBuf copy() { return self(source.copy()); }
    @Override public ByteBuf copy(int a0, int a1) { return self(source.copy(a0, a1)); }
    @Override public ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public ByteBuf duplicate() { return self(source.duplicate()); }
    @Override public ByteBuf ensureWritable(int a0) { source.ensureWritable(a0); return this; }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { source.getBytes(a0, a1); return this; }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { source.getBytes(a0, a1); return this; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { source.getBytes(a0, a1, a2); return this; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { source.getBytes(a0, a1, a2); return this; }
    @Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { source.getBytes(a0, a1); return this; }
    @Override public ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public ByteBuf order(java.nio.ByteOrder a0) { return self(source.order(a0)); }
    @Override public ByteBuf readBytes(byte[] a0) { return self(source.readBytes(a0)); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return self(source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(int a0) { return self(source.readBytes(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0) { return self(source.readBytes(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return self(source.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return self(source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { return self(source.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { return self(source.readBytes(a0)); }
    @Override public ByteBuf readRetainedSlice(int a0) { return self(source.readRetainedSlice(a0)); }
    @Override public ByteBuf readSlice(int a0) { return self(source.readSlice(a0)); }
    @Override public ByteBuf readerIndex(int a0) { source.readerIndex(a0); return this; }
    @Override public ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public ByteBuf retain() { source.retain(); return this; }
    @Override public ByteBuf retain(int a0) { source.retain(a0); return this; }
    @Override public ByteBuf retainedDuplicate() { return self(source.retainedDuplicate()); }
    @Override public ByteBuf retainedSlice() { return self(source.retainedSlice()); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return self(source.retainedSlice(a0, a1)); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { source.setBoolean(a0, a1); return this; }
    @Override public ByteBuf setByte(int a0, int a1) { source.setByte(a0, a1); return this; }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { source.setBytes(a0, a1); return this; }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { source.setBytes(a0, a1); return this; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { source.setBytes(a0, a1, a2); return this; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { source.setBytes(a0, a1); return this; }
    @Override public ByteBuf setChar(int a0, int a1) { source.setChar(a0, a1); return this; }
    @Override public ByteBuf setDouble(int a0, double a1) { source.setDouble(a0, a1); return this; }
    @Override public ByteBuf setFloat(int a0, float a1) { source.setFloat(a0, a1); return this; }
    @Override public ByteBuf setIndex(int a0, int a1) { source.setIndex(a0, a1); return this; }
    @Override public ByteBuf setInt(int a0, int a1) { source.setInt(a0, a1); return this; }
    @Override public ByteBuf setIntLE(int a0, int a1) { source.setIntLE(a0, a1); return this; }
    @Override public ByteBuf setLong(int a0, long a1) { source.setLong(a0, a1); return this; }
    @Override public ByteBuf setLongLE(int a0, long a1) { source.setLongLE(a0, a1); return this; }
    @Override public ByteBuf setMedium(int a0, int a1) { source.setMedium(a0, a1); return this; }
    @Override public ByteBuf setMediumLE(int a0, int a1) { source.setMediumLE(a0, a1); return this; }
    @Override public ByteBuf setShort(int a0, int a1) { source.setShort(a0, a1); return this; }
    @Override public ByteBuf setShortLE(int a0, int a1) { source.setShortLE(a0, a1); return this; }
    @Override public ByteBuf setZero(int a0, int a1) { source.setZero(a0, a1); return this; }
    @Override public ByteBuf skipBytes(int a0) { source.skipBytes(a0); return this; }
    @Override public ByteBuf slice() { return self(source.slice()); }
    @Override public ByteBuf slice(int a0, int a1) { return self(source.slice(a0, a1)); }
    @Override public ByteBuf touch() { source.touch(); return this; }
    @Override public ByteBuf touch(java.lang.Object a0) { source.touch(a0); return this; }
    @Override public ByteBuf unwrap() { return self(source.unwrap()); }
    @Override public ByteBuf writeBoolean(boolean a0) { source.writeBoolean(a0); return this; }
    @Override public ByteBuf writeByte(int a0) { source.writeByte(a0); return this; }
    @Override public ByteBuf writeBytes(byte[] a0) { source.writeBytes(a0); return this; }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a0) { source.writeBytes(a0); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { source.writeBytes(a0, a1); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { source.writeBytes(a0); return this; }
    @Override public ByteBuf writeChar(int a0) { source.writeChar(a0); return this; }
    @Override public ByteBuf writeDouble(double a0) { source.writeDouble(a0); return this; }
    @Override public ByteBuf writeFloat(float a0) { source.writeFloat(a0); return this; }
    @Override public ByteBuf writeInt(int a0) { source.writeInt(a0); return this; }
    @Override public ByteBuf writeIntLE(int a0) { source.writeIntLE(a0); return this; }
    @Override public ByteBuf writeLong(long a0) { source.writeLong(a0); return this; }
    @Override public ByteBuf writeLongLE(long a0) { source.writeLongLE(a0); return this; }
    @Override public ByteBuf writeMedium(int a0) { source.writeMedium(a0); return this; }
    @Override public ByteBuf writeMediumLE(int a0) { source.writeMediumLE(a0); return this; }
    @Override public ByteBuf writeShort(int a0) { source.writeShort(a0); return this; }
    @Override public ByteBuf writeShortLE(int a0) { source.writeShortLE(a0); return this; }
    @Override public ByteBuf writeZero(int a0) { source.writeZero(a0); return this; }
    @Override public ByteBuf writerIndex(int a0) { source.writerIndex(a0); return this; }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    @Override public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    @Override public java.lang.String toString() { return source.toString(); }
    @Override public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    @Override public java.lang.String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public long getLong(int a0) { return source.getLong(a0); }
    @Override public long getLongLE(int a0) { return source.getLongLE(a0); }
    @Override public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public short getShort(int a0) { return source.getShort(a0); }
    @Override public short getShortLE(int a0) { return source.getShortLE(a0); }
    @Override public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
}
