// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: a byte budget for reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long used;
    private NbtAccounter(long quota) { this.quota = quota; }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }
    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }
    /**
     * Nested here; Minecraft throws the separate top-level NbtAccounterException.
     */
    public static class NbtException extends RuntimeException { public NbtException(String m) { super(m); } }
}
