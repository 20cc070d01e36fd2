// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: limb swing position and speed.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed, position;
    public void setSpeed(float speed) { this.speed = speed; }
    public void update(float target, float factor) { speed += (target - speed) * factor; position += speed; }
    public float speed() { return speed; }
    /**
     * partialTick is ignored; the game interpolates from the previous tick.
     */
    public float speed(float partialTick) { return speed; }
    public float position() { return position; }
    public float position(float partialTick) { return position; }
}
