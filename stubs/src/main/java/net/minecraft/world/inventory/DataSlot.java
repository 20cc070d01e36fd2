// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot: one int a menu shares with its screen.
package net.minecraft.world.inventory;

/**
 * Unlike vanilla's DataSlot, no previous value is kept here, so changes are not flagged for
 * syncing.
 */
public abstract class DataSlot {
    public abstract int get();
    public abstract void set(int value);
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() { public int get() { return data.get(index); } public void set(int value) { data.set(index, value); } };
    }
    public static DataSlot shared(int[] values, int index) {
        return new DataSlot() { public int get() { return values[index]; } public void set(int value) { values[index] = value; } };
    }
    public static DataSlot standalone() {
        return new DataSlot() { private int value; public int get() { return value; } public void set(int value) { this.value = value; } };
    }
}
