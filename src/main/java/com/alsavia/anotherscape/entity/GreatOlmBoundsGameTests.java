/*
 * GameTests for the three Great Olm part entities (head, left hand, right hand), each run in the
 * empty pvm_empty template. The first test checks that parts buried in stone are not harmed by
 * suffocation but still lose health to generic damage. The other two check that the head's boxes
 * stay clear of both hands across a yaw sweep and a full idle cycle, and that ray hits aimed at a
 * hand's inner edge pick that hand rather than the head. The npc, placeHands and idleCycleTicks
 * helpers build and position the fixtures. Each test discards its entities in finally blocks, so a
 * failed assertion does not leave entities behind.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the class-name prefix turned off, the template names are used exactly as written.
 */
@GameTestHolder("anotherscape_olm_bounds")
@PrefixGameTestTemplate(false)
public final class GreatOlmBoundsGameTests {
    @GameTest(template = "pvm_empty")
    public static void embeddedPartsIgnoreSuffocationButStillTakeNormalDamage(GameTestHelper h) {
        for (String id : new String[] {"great_olm_head", "great_olm_left_hand", "great_olm_right_hand"}) {
            // Each part runs in both placement modes, six cases in all.
            for (boolean mapPlacement : new boolean[] {false, true}) {
                OsrsNpcEntity part = npc(h, id);
                // A vanilla pig in the same block proves the stone really suffocates an ordinary
                // entity, so a passing check on the part cannot come from a fixture that never
                // buried anything.
                Pig control = EntityType.PIG.create(h.getLevel());
                h.assertTrue(control != null, "Vanilla suffocation control must exist");
                part.setOsrsMapPlacement(mapPlacement);
                part.moveTo(h.absoluteVec(new Vec3(4.5, 3, 4.5)));

                // The wall block is the one that contains the part's eye, which is the point
                // vanilla isInWall tests.
                BlockPos wall = BlockPos.containing(part.getEyePosition());
                net.minecraft.world.level.block.state.BlockState previous = h.getLevel().getBlockState(wall);
                try {
                    // Flag 3 notifies neighbours and sends the change to clients.
                    h.getLevel().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
                    control.setNoAi(true);
                    control.setNoGravity(true);
                    // Subtracting the eye height puts the pig's eye at the block's centre; for
                    // example, wall y 10 with eye height 0.6 gives feet at 9.9.
                    control.setPos(wall.getX() + 0.5, wall.getY() + 0.5 - control.getEyeHeight(), wall.getZ() + 0.5);
                    h.assertTrue(control.isInWall(), "The fixture must really cause vanilla suffocation");

                    String context = id + (mapPlacement ? " in a map socket" : " from a spawn egg");
                    h.assertFalse(part.isInWall(), "Embedded Olm parts must not suffocate: " + context);
                    float health = part.getHealth();
                    h.assertFalse(part.hurt(part.damageSources().inWall(), 4), "Direct suffocation damage must also be rejected: " + context);
                    h.assertTrue(part.getHealth() == health, "Suffocation cannot remove Olm health: " + context);

                    // The part must not carry raid phase protection, so the last assertion
                    // measures only the suffocation exemption.
                    h.assertFalse(GreatOlmEncounter.isMarkedPart(part),
                            "Normal damage control must be outside raid phase protection");
                    h.assertTrue(part.hurt(part.damageSources().generic(), 4) && part.getHealth() < health,
                            "Suffocation protection must retain ordinary damage: " + context);
                } finally {
                    // The original block is restored before the next case, and this happens even
                    // when an assertion throws.
                    h.getLevel().setBlock(wall, previous, 3);
                    part.discard();
                    control.discard();
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void headTurnsAndIdleAnimationKeepHandTargetsSeparate(GameTestHelper h) {
        OsrsNpcEntity head = npc(h, "great_olm_head");
        OsrsNpcEntity left = npc(h, "great_olm_left_hand");
        OsrsNpcEntity right = npc(h, "great_olm_right_hand");
        try {
            NpcModelBounds.Model headModel = NpcModelBounds.model(NpcModelVisuals.meshAssetName(head));
            h.assertTrue(headModel != null, "The real Olm head model must be available");
            // Both scales must equal 1 within 1e-6.
            h.assertTrue(Math.abs(NpcModelVisuals.scale(head, headModel.renderHeight()) - 1 ) < 1e-6
                            && Math.abs(NpcModelVisuals.footprintScale(head) - 1) < 1e-6,
                    "The rendered head must retain its authored size");

            // Looping from 0 up to the longest idle cycle lets every part finish at least one full
            // cycle; for cycles of 60, 40 and 40 ticks, ticks 0 to 60 are sampled.
            int ticks = Math.max(idleCycleTicks(head), Math.max(idleCycleTicks(left), idleCycleTicks(right)));
            Vec3 origin = h.absoluteVec(new Vec3(16, 4, 20));
            for (int tick = 0; tick <= ticks; tick++) {
                // Setting tickCount directly picks a fixed animation pose, since these entities
                // are never added to the level and never tick.
                head.tickCount = tick;
                right.tickCount = tick;
                left.tickCount = tick;
                // moveTo rebuilds each bounding box, so the hand boxes are read only after the new
                // tick has been set.
                placeHands(left, right, origin);
                AABB leftBox = left.getBoundingBox();
                AABB rightBox = right.getBoundingBox();
                // The sweep covers 35 degrees on either side of yaw 270, the yaw the hands use.
                for (int yaw = 235; yaw <= 305; yaw++) {
                    head.moveTo(origin.x, origin.y, origin.z, yaw, 0);
                    AABB headBox = head.getBoundingBox();
                    String context = " at yaw " + yaw + ", animation tick " + tick;
                    h.assertFalse(headBox.intersects(leftBox), "Head must clear the left hand" + context);
                    h.assertFalse(headBox.intersects(rightBox), "Head must clear the right hand" + context);
                    // The projectile sweep is inflated by 0.3; leave explicit targeting margin as well.
                    h.assertFalse(headBox.inflate(0.3).intersects(leftBox.inflate(0.3)), "Projectile margins must leave the left hand separate" + context);
                    h.assertFalse(headBox.inflate(0.3).intersects(rightBox.inflate(0.3)), "Projectile margins must leave the right hand separate" + context);
                    // The movement boxes come from the entities' fallback dimensions, so they are
                    // checked separately from the animated boxes.
                    h.assertFalse(head.getMovementBoundingBox().intersects(left.getMovementBoundingBox())
                                    || head.getMovementBoundingBox().intersects(right.getMovementBoundingBox()),
                            "Fallback entity dimensions must also keep the parts separate" + context);
                    h.assertTrue(headBox.getXsize() > 0 && headBox.getYsize() > 0 && headBox.getZsize() > 0,
                            "The head must retain an attackable volume" + context);
                }
            }
        } finally {
            head.discard();
            left.discard();
            right.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void shotsAtInnerHandEdgesDoNotSelectTheHead(GameTestHelper h) {
        OsrsNpcEntity head = npc(h, "great_olm_head");
        OsrsNpcEntity left = npc(h, "great_olm_left_hand");
        OsrsNpcEntity right = npc(h, "great_olm_right_hand");
        Entity projectile = EntityType.SNOWBALL.create(h.getLevel());
        h.assertTrue(projectile != null, "Projectile fixture must exist");
        try {
            Vec3 origin = h.absoluteVec(new Vec3(16, 4, 20));
            head.moveTo(origin.x, origin.y, origin.z, 270, 0);
            placeHands(left, right, origin);
            // The hit search scans entities in the level, so the parts must be added to it or no
            // hit could be found.
            h.getLevel().addFreshEntity(head);
            h.getLevel().addFreshEntity(left);
            h.getLevel().addFreshEntity(right);

            // Sample several ticks of the idle animation.
            for (int tick : new int[] {0, 10, 20, 30}) {
                right.tickCount = tick;
                left.tickCount = tick;
                head.tickCount = tick;
                placeHands(left, right, origin);
                for (int yaw : new int[] {235, 270, 305}) {
                    head.moveTo(origin.x, origin.y, origin.z, yaw, 0);
                    for (OsrsNpcEntity hand : new OsrsNpcEntity[] {left, right}) {
                        AABB box = hand.getBoundingBox();
                        // Aim at the hand's edge facing the head rather than its center.
                        double innerZ = hand == left ? box.maxZ - 0.05 : box.minZ + 0.05;
                        // The ray runs toward -X along the inner edge, starting 4 past the farther
                        // max X and ending 1 before the nearer min X; if the head spans x 10 to 20
                        // and the hand x 12 to 18, it runs from 24 to 9.
                        Vec3 start = new Vec3(Math.max(head.getBoundingBox().maxX, box.maxX) + 4,
                                box.getCenter().y, innerZ);
                        Vec3 end = new Vec3(Math.min(head.getBoundingBox().minX, box.minX) - 1,
                                start.y, start.z);

                        // getEntityHitResult keeps the crossed entity closest to start, with each
                        // box grown by 0.3. The head therefore fails the test if its box reaches
                        // that edge before the hand does.
                        var hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                                h.getLevel(), projectile, start, end,
                                new AABB(start, end).inflate(0.3),
                                entity -> entity == head || entity == left || entity == right, 0.3f);

                        h.assertTrue(hit != null && hit.getEntity() == hand,
                                "A shot at the inner " + (hand == left ? "left" : "right")
                                        + " hand edge must hit that hand at yaw " + yaw
                                        + ", tick " + tick);
                    }
                }
            }
        } finally {
            head.discard();
            left.discard();
            right.discard();
            projectile.discard();
        }
        h.succeed();
    }

    /**
     * The hands sit 15 blocks to either side of the head on the z axis, both facing yaw 270.
     */
    private static void placeHands(OsrsNpcEntity left, OsrsNpcEntity right, Vec3 head) {
        left.moveTo(head.x, head.y, head.z - 15, 270, 0);
        right.moveTo(head.x, head.y, head.z + 15, 270, 0);
    }

    private static int idleCycleTicks(OsrsNpcEntity entity) {
        NpcModelBounds.Model model = NpcModelBounds.model(NpcModelVisuals.meshAssetName(entity));
        if (model == null) throw new AssertionError("Missing Olm part model");
        NpcModelBounds.Clip idle = model.clips().get("idle");
        // The clip's frame count divided by fps times the speed multiplier gives seconds, and 20
        // ticks per second turns that into ticks, rounded up; frames 0 to 59 at 30 fps with
        // multiplier 1 give 40 ticks.
        return (int) Math.ceil((idle.end() - idle.start() + 1) * 20.0
                / (idle.fps() * NpcModelVisuals.animationSpeedMultiplier(entity)));
    }

    private static OsrsNpcEntity npc(GameTestHelper h, String id) {
        EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.fromNamespaceAndPath("anotherscape", id))
                .orElseThrow(() -> new AssertionError("Missing NPC fixture: " + id));
        // The cast requires every id passed in to register an OsrsNpcEntity type.
        OsrsNpcEntity npc = (OsrsNpcEntity) type.create(h.getLevel());
        npc.setNoAi(true);
        npc.setNoGravity(true);
        // Map placement is the default here; the suffocation test sets it explicitly for each
        // case.
        npc.setOsrsMapPlacement(true);
        return npc;
    }
}
