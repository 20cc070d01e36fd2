/*
 * Checks that every hull from the part catalog, on every boat kind, carries its deck fittings on a
 * real floor, and that cannon mounts stay on deck as hull material and heading change. The first
 * test reads each hull's model file directly and builds its water mask. It then looks for faces
 * lying flat at the layout deck height, and checks that those faces and the core fitting positions
 * fall inside the mask. The second test spawns each boat entity, upgrades its hull by
 * right-clicking with part items, turns it, and checks every cannon mount against the layout deck
 * and the hull size. The `inside` helper is a convex polygon test shared by the mask checks.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.client.map.OsrsObjectAsset;
import com.alsavia.anotherscape.client.map.SailingHullWaterMask;

import java.io.DataInputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies Sailing deck fittings are carried by every model-driven hull shape. */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SailingLayoutGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void cacheDecksAndWaterMasks(GameTestHelper h) throws Exception {
        // Only hull parts have a model for each boat kind, so other facilities are skipped;
        // `object(kind)` picks that kind's model id.
        for (SailingPart hull : SailingPart.all()) {
            if (hull.facility() != SailingFacility.HULL) continue;
            for (SailingBoatKind kind : SailingBoatKind.values()) {
                OsrsObjectAsset.Geometry mesh = readHull(hull.object(kind));
                OsrsObjectAsset.Bounds bounds = mesh.bounds();
                var mask = SailingHullWaterMask.outline(mesh);
                // Fewer than four points could not form the outline that the `inside` checks below
                // assume.
                h.assertTrue(mask.size() >= 4, "nonempty hull water mask " + hull.id() + "/" + kind);
                double deck = SailingBoatLayout.deck(kind, hull.tier());
                // Deck height in the cache model's own units; faces at this height form the
                // hull floor, which must lie inside the water mask.
                double nativeDeck = bounds.minY() + deck * 4;
                double deckArea = 0;
                for (OsrsObjectAsset.Face f : mesh.faces()) {
                    // Faces with alpha 0 are skipped, so invisible geometry does not count as
                    // floor.
                    if (f.alpha() == 0) continue;
                    // Face indices are vertex numbers, so times three they give x, y, z offsets
                    // into the flat positions array.
                    float[] p = mesh.positions(); int a = f.first() * 3, b = f.second() * 3, c = f.third() * 3;
                    // A face counts as deck only when all three corners lie within 0.04 model
                    // units of the deck height; faces that slope up to the gunwale are left out.
                    if (Math.abs(p[a + 1] - nativeDeck) <= 0.04 && Math.abs(p[b + 1] - nativeDeck) <= 0.04
                            && Math.abs(p[c + 1] - nativeDeck) <= 0.04) {
                        // The x/z cross product is twice the triangle's area; dividing by 18
                        // halves it and removes the factor 3 per block used below to map layout
                        // positions into model units. So a right triangle with legs of 3 and 3
                        // units adds 9/18 = 0.5 block².
                        deckArea += Math.abs((p[b] - p[a]) * (p[c + 2] - p[a + 2]) - (p[b + 2] - p[a + 2]) * (p[c] - p[a])) / 18F;
                        for (int v : new int[]{a, b, c}) h.assertTrue(inside(mask, p[v], p[v + 2]), "mask covers deck");
                    }
                }
                // More than 1.5 block² of flat floor must exist at the deck height, or the height
                // is hitting only thin rims rather than the hull bottom.
                h.assertTrue(deckArea > 1.5D, "facilities rest on cache floor, not gunwale: " + hull.id() + "/" + kind);
                if (kind != SailingBoatKind.RAFT) {
                    // The bounding box corner at max x and max z must lie outside the mask, so a
                    // pointed hull is not treated as its full rectangle; rafts are exempt because
                    // their mask can fill the box.
                    h.assertFalse(inside(mask, bounds.maxX(), bounds.maxZ()), "mask preserves sea outside the pointed bow instead of cutting a rectangle");
                }
                for (SailingFacility core : List.of(SailingFacility.MAST, SailingFacility.CARGO,
                        SailingFacility.HELM, SailingFacility.FLAG, SailingFacility.BRAZIER)) {
                    Vec3 at = SailingBoatLayout.modelPosition(SailingBoatLayout.core(kind, core, deck));
                    // Compared with exact equality, so the layout must return the deck value
                    // unchanged as the y coordinate.
                    h.assertTrue(at.y == deck, "core fitting rests on deck");
                    // Layout x/z are in blocks around the hull centre; multiplying by 3 and adding
                    // the bounds' midpoint turns them into the model's own coordinates, where the
                    // mask lives.
                    h.assertTrue(inside(mask, (float) (at.x * 3D + (bounds.minX() + bounds.maxX()) / 2F), (float) (at.z * 3D + (bounds.minZ() + bounds.maxZ()) / 2F)), "core mount stays on hull: " + kind + "/" + core);
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void hullUpgradesKeepCannonMountsOnDeck(GameTestHelper h) {
        Player player = h.makeMockPlayer(GameType.CREATIVE);
        for (SailingBoatKind kind : SailingBoatKind.values()) {
            // This switch over the enum has no default, so every new boat kind needs its own
            // entity case here before the test will compile.
            SailingBoatEntity boat = (switch (kind) {
                case RAFT -> ModEntities.RAFT.get();
                case SKIFF -> ModEntities.SKIFF.get();
                case SLOOP -> ModEntities.SLOOP.get();
            }).create(h.getLevel());
            try {
                boat.setPos(h.absoluteVec(new Vec3(16, 8, 16)));
                // Hulls are applied in this order on one boat, so each pass also checks that a
                // later material replaces the earlier deck height.
                for (String wood : new String[]{"wooden", "mahogany", "rosewood"}) {
                    SailingPart hull = SailingPart.byId(wood + "_boat_hull");
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.sailingPart(hull)));
                    // Right-clicking with the hull part item is the upgrade path under test; the
                    // hit position does not matter here.
                    boat.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
                    h.assertTrue(Math.abs(boat.deckY() - SailingBoatLayout.deck(kind, hull.tier())) < 0.0001D,
                            "hull deck follows material");
                    for (int yaw : new int[]{0, 45, 90, 180, 270}) {
                        boat.setYRot(yaw);
                        for (int slot = 0; slot < boat.cannonMountCount(); slot++) {
                            // The mount offset from the boat's origin is rotated by the same yaw,
                            // so each assertion sees every heading in one shared frame.
                            Vec3 mount = boat.cannonMountPosition(slot).subtract(boat.position())
                                    .yRot((float) Math.toRadians(yaw));
                            h.assertTrue(Math.abs(mount.y - boat.deckY()) < 0.0001D,
                                    "cannon rests on deck after turning");
                            // Even slots must lie on positive x and odd slots on negative x after
                            // rotation.
                            h.assertTrue((slot % 2 == 0) == (mount.x > 0D),
                                    "cannon remains on its selected side");
                            h.assertTrue(Math.abs(mount.x) < kind.width / 2F
                                            && Math.abs(mount.z) < kind.length / 2F,
                                    "mount stays within hull");
                        }
                    }
                }
            } finally {
                // Discarding in `finally` removes the boat even when an assertion throws, so no
                // entity is left behind in the test level.
                boat.discard();
            }
        }
        player.discard();
        h.succeed();
    }

    /**
     * The point is inside when it lies on the left of, or on, every edge taken in order, with a
     * 0.002 tolerance. This holds only for a convex outline wound in the direction the sign
     * expects. An empty list returns true.
     */
    private static boolean inside(List<SailingHullWaterMask.Point> hull, float x, float z) {
        for (int i = 0; i < hull.size(); i++) {
            // The modulo wraps the last point back to the first, closing the polygon.
            var a = hull.get(i); var b = hull.get((i + 1) % hull.size());
            if ((b.x() - a.x()) * (z - a.z()) - (b.z() - a.z()) * (x - a.x()) < -0.002D) return false;
        }
        return true;
    }

    private static OsrsObjectAsset.Geometry readHull(int object) throws Exception {
        // Files are grouped into folders by object id shifted right by 8, so object 1234 is read
        // from folder 4 as o1234.bin.gz.
        String resource = "/assets/anotherscape/osrs_map/objects/" + (object >> 8)
                + "/o" + object + ".bin.gz";
        try (var in = new DataInputStream(new GZIPInputStream(
                SailingLayoutGameTests.class.getResourceAsStream(resource)))) {
            // The header must match fixed values and the requested object id exactly; any mismatch
            // fails with the resource path.
            if (in.readInt() != 0x41534F41 || in.readInt() != 4 || in.readInt() != object
                    || in.readUnsignedShort() != 1 || in.readUnsignedByte() != 10) {
                throw new IllegalStateException(resource);
            }
            // The count is of vertices, so the array holds three floats per vertex.
            float[] vertices = new float[in.readInt() * 3];
            for (int i = 0; i < vertices.length; i++) vertices[i] = in.readFloat();
            OsrsObjectAsset.Face[] faces = new OsrsObjectAsset.Face[in.readInt()];
            for (int i = 0; i < faces.length; i++) {
                int a = in.readInt(), b = in.readInt(), c = in.readInt(), rgb = in.readInt();
                int alpha = in.readUnsignedByte(), texture = in.readInt();
                // Textured faces carry 24 more bytes, which this reader skips; the geometry test
                // does not use them.
                if (texture >= 0) in.skipNBytes(24);
                faces[i] = new OsrsObjectAsset.Face(
                        a, b, c, rgb, alpha, texture, 0F, 0F, 0F, 0F, 0F, 0F);
            }
            // The geometry has no animation frames, which is enough for the static floor and mask
            // checks.
            return new OsrsObjectAsset.Geometry(vertices, faces, new OsrsObjectAsset.AnimationFrame[0]);
        }
    }
}
