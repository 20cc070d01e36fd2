/*
 * Game tests for the voidwaker special attack. The Fixture spawns a fake player holding a named
 * mod item next to a cow with AI turned off. Its hit method feeds a LivingDamageEvent.Pre with 3.0
 * base damage straight into SpecialAttackData.onMeleeDamage and returns the adjusted damage, so
 * the target never actually takes the hit. Tests then check the returned damage, any lightning
 * bolts caused by the player near the target, and the energy stored in the player's persistent
 * data. Closing the fixture discards the bolts and both entities.
 */
package com.alsavia.anotherscape.combat;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_voidwaker")
@PrefixGameTestTemplate(false)
public final class VoidwakerGameTests {
    @GameTest(template = "pvm_empty")
    public static void disruptSummonsOneBoltAndConsumesOneSpecial(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper, "voidwaker")) {
            DamageSource melee = fixture.target.damageSources().playerAttack(fixture.player);

            // Unarmed, the handler must leave the 3.0 base unchanged.
            helper.assertValueEqual(fixture.hit(melee), 3.0F, "Ordinary hit keeps its damage");
            helper.assertTrue(fixture.bolts().isEmpty(), "Ordinary attacks do not summon lightning");

            SpecialAttackData.toggleArmed(fixture.player);
            helper.assertTrue(fixture.bolts().isEmpty(), "Arming waits for a hit before summoning lightning");
            // Armed with enough energy, the 3.0 base doubles to 6.0 and this hit consumes the
            // arming.
            helper.assertValueEqual(fixture.hit(melee), 6.0F, "Disrupt retains its doubled damage");
            helper.assertValueEqual(fixture.bolts().size(), 1, "Disrupt summons one real lightning bolt");

            var bolt = fixture.bolts().getFirst();
            helper.assertTrue(bolt.position().equals(fixture.target.position()),
                    "Lightning strikes the target");
            helper.assertTrue(bolt.getCause() == fixture.player, "Lightning belongs to the attacker");
            // Energy is read from the same persistent-data key the second test writes to directly.
            helper.assertValueEqual(fixture.player.getPersistentData()
                            .getCompound("AnotherscapeSpecialAttack").getInt("Energy"),
                    50, "Disrupt spends 50 percent energy");

            // Arming was used up by the previous hit, so damage falls back to 3.0.
            helper.assertValueEqual(fixture.hit(melee), 3.0F, "The next hit is an ordinary attack");
            helper.assertValueEqual(fixture.bolts().size(), 1, "The consumed special cannot summon another bolt");

            // hit never applies damage, so any health change during these three bolt ticks can
            // only come from the bolt itself.
            float health = fixture.target.getHealth();
            bolt.tick();
            bolt.tick();
            bolt.tick();
            helper.assertValueEqual(fixture.target.getHealth(), health,
                    "Lightning does not add a second damage hit");
            helper.assertFalse(fixture.target.isOnFire(), "Lightning does not ignite the target");
            helper.assertValueEqual(bolt.getBlocksSetOnFire(), 0, "Lightning does not start block fires");
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void insufficientEnergyAndOtherLightningSpecialsDoNotSummonBolts(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper, "voidwaker")) {
            // 49 is one below the 50 that Disrupt spends.
            var persistent = new CompoundTag();
            persistent.putInt("Energy", 49);
            fixture.player.getPersistentData().put("AnotherscapeSpecialAttack", persistent);
            SpecialAttackData.toggleArmed(fixture.player);

            helper.assertValueEqual(fixture.hit(fixture.target.damageSources().playerAttack(fixture.player)),
                    3.0F, "Insufficient energy cannot empower a hit");
            helper.assertTrue(fixture.bolts().isEmpty(), "Insufficient energy cannot summon lightning");
        }

        // A second fixture with a different weapon; its expected 5.25 is 1.75 times the 3.0 base.
        try (Fixture fixture = new Fixture(helper, "armadyl_bow")) {
            SpecialAttackData.toggleArmed(fixture.player);
            // The arrow is never spawned; it only serves as the direct entity of the damage
            // source.
            var arrow = new Arrow(net.minecraft.world.entity.EntityType.ARROW, helper.getLevel());
            arrow.setOwner(fixture.player);
            helper.assertValueEqual(fixture.hit(fixture.target.damageSources().arrow(arrow, fixture.player)), 5.25F,
                    "The ranged special retains its damage");
            helper.assertTrue(fixture.bolts().isEmpty(), "Other lightning effects retain their particle presentation");
        }
        helper.succeed();
    }

    private static final class Fixture implements AutoCloseable {
        final FakePlayer player;
        final Cow target;

        /**
         * Places the player at relative (2, 2, 2) and the cow one block away at (2, 2, 3); the
         * weapon is looked up by path in the "anotherscape" namespace.
         */
        Fixture(GameTestHelper helper, String weapon) {
            this.player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "VoidwakerTest"));
            player.setPos(helper.absoluteVec(new Vec3(2.0, 2.0, 2.0)));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(
                    BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", weapon))));
            this.target = helper.spawn(EntityType.COW, 2, 2, 3);
            // Without AI the cow stays put, so bolt positions can be compared with its position.
            target.setNoAi(true);
        }

        float hit(DamageSource source) {
            // Only the handler runs; the event's damage is never applied to the target.
            var event = new LivingDamageEvent.Pre(target, new DamageContainer(source, 3.0F));
            SpecialAttackData.onMeleeDamage(event);
            return event.getNewDamage();
        }

        List<LightningBolt> bolts() {
            // Counts only bolts caused by this player within one block of the cow's bounding box.
            return player.serverLevel().getEntitiesOfClass(LightningBolt.class,
                    target.getBoundingBox().inflate(1.0), bolt -> bolt.getCause() == player);
        }

        @Override
        public void close() {
            // Bolts are found relative to the target, so they are discarded before the target.
            bolts().forEach(Entity::discard);
            target.discard();
            player.discard();
        }
    }
}
