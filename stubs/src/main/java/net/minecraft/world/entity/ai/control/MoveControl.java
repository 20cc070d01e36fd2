// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: the wanted position and speed of a mob.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl implements Control {
    public enum Operation { WAIT, MOVE_TO, JUMPING }
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected Operation operation = Operation.WAIT;
    public MoveControl(Mob mob) { this.mob = mob; }
    public void setWantedPosition(double x, double y, double z, double speed) { wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed; if (operation != Operation.JUMPING) operation = Operation.MOVE_TO; }
    /**
     * Only WAIT acts here, zeroing forward input; in Minecraft MOVE_TO and JUMPING also turn and
     * drive the mob.
     */
    public void tick() { if (operation == Operation.WAIT) mob.setZza(0.0F); }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
    protected float rotlerp(float from, float to, float maxStep) {
        float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        diff = Math.max(-maxStep, Math.min(maxStep, diff));
        float result = from + diff;
        if (result < 0.0F) result += 360.0F; else if (result > 360.0F) result -= 360.0F;
        return result;
    }
}
