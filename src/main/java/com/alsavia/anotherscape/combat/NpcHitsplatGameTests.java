/*
 * Game tests that check the hitsplat packets sent when an NPC is hurt or healed, check that health
 * rules stay unchanged, and check that the payload codec round-trips. HitsplatObserver is a fake
 * player whose connection overrides both send overloads, so every outgoing packet goes into an
 * in-memory list instead of over the network. A test must build the observer before it applies
 * damage, because the constructor spawns the target and asserts that the observer is already
 * tracking it. Each test then reads hitsplats by broadcast index through assertHit.
 * Try-with-resources closes the observer, which discards both entities and releases the embedded
 * channel.
 */
package com.alsavia.anotherscape.combat;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_hitsplats")
@PrefixGameTestTemplate(false)
public final class NpcHitsplatGameTests {
    /** Verifies real broadcasts, including a separate absorption packet and the killing hit. */
    @GameTest(template = "pvm_empty")
    public static void packetsMatchHealthLossAndSeparateAbsorption(GameTestHelper helper) {
        // The cow is only created here; the observer constructor positions it and adds it to the
        // level, so it must exist before the observer.
        var cow = EntityType.COW.create(helper.getLevel());
        try (HitsplatObserver observer = new HitsplatObserver(helper, cow)) {
            cow.setHealth(8.0F);
            cow.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200));
            cow.setAbsorptionAmount(2.0F);
            // Worked numbers: 3.25 damage against 2.0 absorption leaves 1.25 for health (8.0 to
            // 6.75), so the health splat is expected first and the absorption splat second.
            cow.hurt(cow.damageSources().generic(), 3.25F);
            observer.assertHit(helper, 0, cow, 1.25F, HitsplatType.DAMAGE);
            observer.assertHit(helper, 1, cow, 2.0F, HitsplatType.SHIELD);
            helper.assertTrue(observer.hits.size() == 2, "one health hit and one absorption hit");

            // Clears the invulnerability left by the previous hurt so the next hit is not reduced
            // or ignored.
            cow.invulnerableTime = 0;
            cow.setHealth(2.0F);
            cow.hurt(cow.damageSources().generic(), 50.0F);
            // Only 2.0 of the 50 damage could be removed, so the killing splat reports 2.0, not
            // 50.
            observer.assertHit(helper, 2, cow, 2.0F, HitsplatType.DAMAGE);
            helper.assertTrue(cow.getHealth() == 0.0F && observer.hits.size() == 3,
                    "killing hit reports only the remaining health");
        }
        helper.succeed();
    }

    /** Proves the health hook and nested BLEED/HEAL are separate from ordinary damage. */
    @GameTest(template = "pvm_empty")
    public static void packetsRespectHealthClampsAndKeepNestedHitsSeparate(GameTestHelper helper) {
        // This anonymous cow lets each setHealth call remove at most 1.0 and, for any hit larger
        // than 1.0, adds a nested 0.25 BLEED hurt and a 1.0 heal.
        var cow = new Cow(EntityType.COW, helper.getLevel()) {
            @Override
            public void setHealth(float health) {
                // Example: at 10 health, setHealth(5) stores 9, because the floor is the current
                // health minus 1.
                super.setHealth(Math.max(health, getHealth() - 1.0F));
            }

            public void onDamageTaken(DamageContainer damage) {
                if (damage.getOriginalDamage() > 1.0F) {
                    // Reset first; otherwise the nested BLEED hurt would fall inside the outer
                    // hit's invulnerability window.
                    this.invulnerableTime = 0;
                    NpcHitsplatEvents.hurtWithType(this, damageSources().generic(),
                            0.25F, HitsplatType.BLEED);
                    heal(1.0F);
                }
            }
        };
        try (HitsplatObserver observer = new HitsplatObserver(helper, cow)) {
            float before = cow.getHealth();
            // Trace: the outer 5 damage is clamped to a 1.0 loss, the bleed removes 0.25 and the
            // heal restores 1.0, so the net loss is 0.25. The asserts expect the nested splats to
            // be broadcast before the outer DAMAGE splat.
            cow.hurt(cow.damageSources().generic(), 5.0F);
            observer.assertHit(helper, 0, cow, 0.25F, HitsplatType.BLEED);
            observer.assertHit(helper, 1, cow, 1.0F, HitsplatType.HEAL);
            observer.assertHit(helper, 2, cow, 1.0F, HitsplatType.DAMAGE);
            helper.assertTrue(observer.hits.size() == 3,
                    "nested damage and healing each have their own hitsplat");
            helper.assertTrue(cow.getHealth() == before - 0.25F,
                    "health rules remain unchanged");
        }
        helper.succeed();
    }

    /** Exercises damage with absorption, healing clamps, and death. */
    @GameTest(template = "pvm_empty")
    public static void damageAbsorptionAndHealingPreserveHealthRules(GameTestHelper helper) {
        // This test has no observer and checks health values only.
        var cow = EntityType.COW.create(helper.getLevel());
        helper.assertTrue(cow != null, "cow exists");

        cow.setHealth(8.0F);
        cow.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200));
        cow.setAbsorptionAmount(2.0F);
        cow.hurt(cow.damageSources().generic(), 3.25F);

        // Compares within a tolerance; 8.0 minus (3.25 minus 2.0) is 6.75.
        helper.assertTrue(Math.abs(cow.getHealth() - 6.75F) < 0.0001F,
                "only health damage is subtracted");
        helper.assertTrue(cow.getAbsorptionAmount() == 0.0F,
                "absorption consumed separately");

        cow.heal(100.0F);
        helper.assertTrue(cow.getHealth() == cow.getMaxHealth(),
                "healing clamp retained by mixin");
        // The second heal starts at max health, so nothing may change.
        cow.heal(100.0F);
        helper.assertTrue(cow.getHealth() == cow.getMaxHealth(),
                "full-health heal is a no-op");

        cow.invulnerableTime = 0;
        cow.setHealth(2.0F);
        cow.hurt(cow.damageSources().generic(), 50.0F);
        helper.assertTrue(cow.getHealth() == 0.0F,
                "killing damage completes normally");
        helper.succeed();
    }

    /** Confirms status ticks, zero damage, and explicitly typed status damage remain untouched. */
    @GameTest(template = "pvm_empty")
    public static void statusTicksAndZeroDamageDoNotAlterCombat(GameTestHelper helper) {
        var cow = EntityType.COW.create(helper.getLevel());
        cow.setHealth(8.0F);

        // Calls the poison tick directly with amplifier 0, expecting a 1.0 loss (8 to 7).
        MobEffects.POISON.value().applyEffectTick(cow, 0);
        helper.assertTrue(cow.getHealth() == 7.0F, "poison tick still deals one");

        cow.invulnerableTime = 0;
        cow.hurt(cow.damageSources().generic(), 0.0F);
        helper.assertTrue(cow.getHealth() == 7.0F, "zero damage does not remove health");

        cow.invulnerableTime = 0;
        // A typed BLEED hurt of 1.0 must remove exactly 1.0 (7 to 6).
        NpcHitsplatEvents.hurtWithType(cow, cow.damageSources().generic(), 1.0F, HitsplatType.BLEED);
        helper.assertTrue(cow.getHealth() == 6.0F,
                "explicit status damage retains its amount");
        helper.succeed();
    }

    /** Round-trips fractions, the owner UUID, and every hitsplat type. */
    @GameTest(template = "pvm_empty")
    public static void payloadRetainsFractionsOwnerAndEveryType(GameTestHelper helper) {
        // The buffer carries registry access as the codec's type requires, and the finally block
        // releases its Netty memory even when an assert throws.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            for (HitsplatType kind : HitsplatType.values()) {
                // Fresh UUIDs for every kind; 12.25 is exactly representable as a float, so equals
                // can compare amounts exactly.
                var expected = new NpcHitsplatPayload(42, UUID.randomUUID(), UUID.randomUUID(),
                        12.25F, kind, true);
                NpcHitsplatPayload.STREAM_CODEC.encode(buffer, expected);
                var actual = NpcHitsplatPayload.STREAM_CODEC.decode(buffer);
                helper.assertTrue(expected.equals(actual), "payload round trip: " + kind);
                // Clearing keeps each iteration's decode limited to the bytes it just wrote.
                buffer.clear();
            }
        } finally {
            buffer.release();
        }
        helper.succeed();
    }

    /**
     * A fake player wired to a capturing connection; both its close and its tracking check depend
     * on the target given at construction.
     */
    private static final class HitsplatObserver extends FakePlayer implements AutoCloseable {
        private final List<NpcHitsplatPayload> hits = new ArrayList<>();
        private final Mob target;
        private final EmbeddedChannel channel;
        /**
         * Becomes true only when the spawn packet for the target's id is captured; the constructor
         * asserts it.
         */
        private boolean trackingTarget;

        HitsplatObserver(GameTestHelper helper, Mob target) {
            super(helper.getLevel(), new GameProfile(UUID.randomUUID(), "HitsplatTest"));
            this.target = target;

            var network = new Connection(PacketFlow.SERVERBOUND) {
                public void setListenerForServerboundHandshake(PacketListener listener) {
                }
            };
            // Gives the connection a live in-memory channel; close releases it.
            channel = new EmbeddedChannel(network);
            // Both send overloads feed capture, so no packet reaches the channel.
            connection = new ServerGamePacketListenerImpl(helper.getLevel().getServer(), network,
                    this, CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    HitsplatObserver.this.capture(packet);
                }

                public void send(Packet<?> packet, PacketSendListener listener) {
                    HitsplatObserver.this.capture(packet);
                }
            };

            // The observer stands at relative (1, 2, 1) and the target one block further along X,
            // in the same chunk area the tracking view covers.
            var position = helper.absolutePos(new BlockPos(1, 2, 1));
            absMoveTo(position.getX(), position.getY(), position.getZ(), 0.0F, 0.0F);
            target.absMoveTo(position.getX() + 1, position.getY(), position.getZ(), 0.0F, 0.0F);
            // The player is added to the level before the target so that adding the target later
            // sends its spawn packet to this observer.
            helper.getLevel().addNewPlayer(this);
            // Tracking covers a radius of 2 chunks around the target's chunk.
            setChunkTrackingView(ChunkTrackingView.of(target.chunkPosition(), 2));
            connection.chunkSender.dropChunk(this, target.chunkPosition());
            // Adding the target now is what should produce the spawn packet that sets
            // trackingTarget.
            helper.getLevel().addFreshEntity(target);
            helper.assertTrue(trackingTarget, "observer is tracking the NPC before damage is applied");
        }

        private void capture(Packet<?> packet) {
            // Bundles are unpacked recursively so spawn and payload packets sent inside them are
            // still seen.
            if (packet instanceof ClientboundBundlePacket bundle) {
                bundle.subPackets().forEach(this::capture);
            } else if (packet instanceof ClientboundAddEntityPacket spawn
                    && spawn.getId() == target.getId()) {
                trackingTarget = true;
            } else if (packet instanceof ClientboundCustomPayloadPacket custom
                    && custom.payload() instanceof NpcHitsplatPayload hit) {
                hits.add(hit);
            }
        }

        /**
         * index is the position in broadcast order; the UUID, exact float amount and kind must all
         * match.
         */
        void assertHit(GameTestHelper helper, int index, Mob target, float amount, HitsplatType type) {
            helper.assertTrue(hits.size() > index, "hitsplat packet " + index + " was broadcast");
            var hit = hits.get(index);
            helper.assertTrue(hit.entityUuid().equals(target.getUUID())
                    && hit.amount() == amount && hit.kind() == type,
                    "expected " + type + " " + amount + ", got " + hit.kind() + " " + hit.amount());
        }

        @Override
        public void close() {
            // Discards the target, then the observer, then drains and releases the channel's
            // buffered messages.
            target.discard();
            discard();
            channel.finishAndReleaseAll();
        }
    }

}
