// Stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder: the byte memory behind a buffer builder.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int initialCapacity;
    private boolean closed;
    public ByteBufferBuilder(int initialCapacity) { this.initialCapacity = initialCapacity; }
    public int capacity() { return initialCapacity; }
    @Override public void close() { closed = true; }
}
