// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: a real stack of pose and normal matrices (joml).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();
    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) { return normal.transform(x, y, z, out).normalize(); }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { poses.peek().pose.translate(x, y, z); }
    public void scale(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) { if (x < 0) pose.normal.scale(-1); return; }
        float ix = 1 / x, iy = 1 / y, iz = 1 / z, cbrt = (float) Math.cbrt(ix * iy * iz);
        pose.normal.scale(cbrt * ix, cbrt * iy, cbrt * iz);
    }
    public void mulPose(Quaternionf rotation) { Pose pose = poses.peek(); pose.pose.rotate(rotation); pose.normal.rotate(rotation); }
    public void mulPose(Matrix4f matrix) { Pose pose = poses.peek(); pose.pose.mul(matrix); pose.normal.mul(new Matrix3f(matrix).invert().transpose()); }
    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        Pose pose = poses.peek(); pose.pose.rotateAround(rotation, x, y, z); pose.normal.rotate(rotation);
    }
    public void pushPose() { poses.push(poses.peek().copy()); }
    public void popPose() { poses.pop(); }
    public Pose last() { return poses.peek(); }
    public boolean clear() { return poses.size() == 1; }
}
