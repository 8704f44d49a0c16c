/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package com.mojang.blaze3d.vertex;

/** Memory that buffer builders write into; the stand-in holds no bytes. */
public final class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    @Override public void close() { closed = true; }

    @Override public String toString() { return "ByteBufferBuilder[" + capacity + (closed ? ", closed]" : "]"); }
}
