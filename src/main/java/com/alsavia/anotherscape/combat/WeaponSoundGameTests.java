/*
 * Game tests that check weapon sound cues by recording every positioned sound the test level
 * plays, then driving weapons directly through item use and release, crossbow shooting and player
 * attacks. Each test builds a creative FakePlayer and opens a Sounds recorder in
 * try-with-resources, so its event-bus listener is removed even when an assertion throws. After
 * each action the test calls expect or reads the recorded events, then clears the list so the next
 * step starts empty. Sound ids are compared as full namespaced strings, which is how the
 * anotherscape cues are told apart from vanilla ones.
 */
package com.alsavia.anotherscape.combat;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.item.DawnbringerItem;
import com.alsavia.anotherscape.item.MagicSpell;
import com.alsavia.anotherscape.item.MagicWeaponItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_weapon_sounds")
@PrefixGameTestTemplate(false)
public final class WeaponSoundGameTests {
    @GameTest(template = "pvm_empty")
    public static void warpedSceptreAndEverySpellEmitOneCastSound(final GameTestHelper h) {
        final FakePlayer player = player(h);
        final ItemStack sceptre = weapon("warped_sceptre");
        player.setItemInHand(InteractionHand.MAIN_HAND, sceptre);
        final MagicWeaponItem item = (MagicWeaponItem) sceptre.getItem();
        try (Sounds sounds = new Sounds(h.getLevel())) {
            player.startUsingItem(InteractionHand.MAIN_HAND);
            // The last argument is the remaining use ticks, so passing getUseDuration minus
            // chargeDurationTicks makes exactly chargeDurationTicks elapse, a fully charged
            // release.
            item.releaseUsing(sceptre, h.getLevel(), player, item.getUseDuration(sceptre, player) - item.chargeDurationTicks());
            sounds.expect(h, "anotherscape:powered_staff_cast");
            // Each spell's cue is played directly rather than cast. Clearing after every spell
            // makes the size check count one spell's sounds, not a running total.
            for (MagicSpell spell : MagicSpell.values()) {
                OsrsCombatSounds.playMagicCast(h.getLevel(), player, spell);
                h.assertTrue(sounds.events.size() == 1, spell + " must emit exactly one sound");
                h.assertTrue(sounds.events.getFirst().startsWith("anotherscape:"), spell + " uses OSRS audio");
                sounds.events.clear();
            }
            // In survival mode with an empty inventory the sceptre is held alone, so the second,
            // fully charged release can only stay silent because its cast requirements are
            // missing.
            player.setGameMode(GameType.SURVIVAL);
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.MAIN_HAND, sceptre);
            // Remaining ticks equal to the full duration means zero ticks elapsed, an uncharged
            // release.
            item.releaseUsing(sceptre, h.getLevel(), player, item.getUseDuration(sceptre, player));
            h.assertTrue(sounds.events.isEmpty(), "Uncharged releases must be silent");
            item.releaseUsing(sceptre, h.getLevel(), player, item.getUseDuration(sceptre, player) - item.chargeDurationTicks());
            h.assertTrue(sounds.events.isEmpty(), "Missing runes must not play a cast cue");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void everyUnrestrictedMagicWeaponCastsFromEitherHand(final GameTestHelper h) {
        final FakePlayer player = player(h);
        int weapons = 0;
        try (Sounds sounds = new Sounds(h.getLevel())) {
            for (Item registered : BuiltInRegistries.ITEM) {
                // Dawnbringer items are left out. Every other registered MagicWeaponItem is
                // checked from both hands.
                if (!(registered instanceof MagicWeaponItem item) || item instanceof DawnbringerItem) continue;
                final String id = BuiltInRegistries.ITEM.getKey(item).toString();
                for (InteractionHand hand : InteractionHand.values()) {
                    // Both hands are emptied first, so the weapon left from the previous pass
                    // cannot be the one that fires.
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    final ItemStack stack = new ItemStack(item);
                    player.setItemInHand(hand, stack);
                    item.use(h.getLevel(), player, hand);
                    // Projectiles within 3 blocks are counted before the release, so the check
                    // below needs exactly one new projectile even if earlier ones are still
                    // nearby.
                    final int projectiles = h.getLevel().getEntitiesOfClass(MagicProjectile.class, player.getBoundingBox().inflate(3)).size();
                    item.releaseUsing(stack, h.getLevel(), player, item.getUseDuration(stack, player) - item.chargeDurationTicks());
                    h.assertTrue(h.getLevel().getEntitiesOfClass(MagicProjectile.class, player.getBoundingBox().inflate(3)).size() == projectiles + 1, id + " must fire from " + hand);
                    h.assertTrue(sounds.events.size() == 1 && sounds.events.getFirst().startsWith("anotherscape:"), id + " must play exactly one cast sound from " + hand + ": " + sounds.events);
                    sounds.events.clear();
                    // This ends the use state begun by item.use before the next hand or weapon.
                    player.stopUsingItem();
                }
                weapons++;
            }
        }
        // With a floor of 14 the test fails when the registry filter matches too few weapons,
        // instead of passing after checking none.
        h.assertTrue(weapons >= 14, "Cast audit must cover the authored and generated magic weapons");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void rangedShotsPlayBeforeAnyImpactAndOnlyOncePerVolley(final GameTestHelper h) {
        final FakePlayer player = player(h);
        try (Sounds sounds = new Sounds(h.getLevel())) {
            final ItemStack bow = weapon("magic_shortbow");
            player.setItemInHand(InteractionHand.MAIN_HAND, bow);
            player.startUsingItem(InteractionHand.MAIN_HAND);
            ((BowItem) bow.getItem()).releaseUsing(bow, h.getLevel(), player, bow.getUseDuration(player) - 20);
            sounds.expect(h, "anotherscape:shortbow_attack");

            for (String id : List.of("dragon_hunter_bow", "kings_barrage", "armadyl_bow")) {
                final ItemStack crossbow = weapon(id);
                player.setItemInHand(InteractionHand.MAIN_HAND, crossbow);
                // Three arrows make one volley fire several projectiles. expect then requires a
                // single cue for the whole volley, not one cue per arrow.
                crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(List.of(new ItemStack(Items.ARROW), new ItemStack(Items.ARROW), new ItemStack(Items.ARROW))));
                ((CrossbowItem) crossbow.getItem()).performShooting(h.getLevel(), player, InteractionHand.MAIN_HAND, crossbow, 2.0F, 0.0F, null);
                // armadyl_bow is fired as a crossbow here and must play acb_spec instead of the
                // shared crossbow cue.
                sounds.expect(h, "anotherscape:" + (id.equals("armadyl_bow") ? "acb_spec" : "crossbow_attack"));
            }

            // A plain vanilla crossbow must still play the vanilla shoot sound, so the replacement
            // is limited to this mod's weapons.
            final ItemStack vanilla = new ItemStack(Items.CROSSBOW);
            vanilla.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(new ItemStack(Items.ARROW)));
            player.setItemInHand(InteractionHand.MAIN_HAND, vanilla);
            ((CrossbowItem) vanilla.getItem()).performShooting(h.getLevel(), player, InteractionHand.MAIN_HAND, vanilla, 2.0F, 0.0F, null);
            sounds.expect(h, "minecraft:item.crossbow.shoot");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void meleeReplacesVanillaAndDoesNotDuplicateOnHit(final GameTestHelper h) {
        final FakePlayer player = player(h);
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon("bronze_sword"));
        final Cow cow = EntityType.COW.create(h.getLevel());
        // Silencing the cow keeps its own sounds out of the recording, so only weapon cues are
        // counted.
        cow.setSilent(true);
        cow.setPos(player.position().add(0.0, 0.0, 1.0));
        try (Sounds sounds = new Sounds(h.getLevel())) {
            player.attack(cow);
            sounds.expect(h, "anotherscape:sword_attack");
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon("warped_sceptre"));
            // The post-hit hook is called by hand after an attack that already played its cue, and
            // it must add nothing.
            OsrsCombatSounds.playWeaponHit(cow.damageSources().playerAttack(player), player, cow, player.getMainHandItem());
            h.assertTrue(sounds.events.isEmpty(), "Post-hit processing must not duplicate the attack cue");
            // Clearing the hurt cooldown lets the second attack land at once, so it plays the
            // sceptre's staff_attack cue.
            cow.invulnerableTime = 0;
            player.attack(cow);
            sounds.expect(h, "anotherscape:staff_attack");
        }
        h.succeed();
    }

    private static FakePlayer player(final GameTestHelper h) {
        // A random UUID gives each test its own profile. The sceptre test leaves creative mode
        // later to check missing requirements.
        final FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "WeaponSounds"));
        player.setGameMode(GameType.CREATIVE);
        // The position is relative to the test structure and is converted to world coordinates.
        player.setPos(h.absoluteVec(new Vec3(2.0, 2.0, 2.0)));
        return player;
    }

    private static ItemStack weapon(final String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)));
    }

    /**
     * Registers itself on the NeoForge event bus when built and unregisters in close. Use it in
     * try-with-resources so the listener cannot leak into later tests.
     */
    public static final class Sounds implements AutoCloseable {
        private final Level level;
        private final List<String> events = new ArrayList<>();

        Sounds(final Level level) {
            this.level = level;
            NeoForge.EVENT_BUS.register(this);
        }

        @SubscribeEvent
        public void sound(final PlayLevelSoundEvent.AtPosition event) {
            // Only sounds from this test's level are kept, so other running tests are ignored, and
            // events with no sound are skipped. Each entry is the full id, e.g.
            // anotherscape:sword_attack.
            if (event.getLevel() == this.level && event.getSound() != null) {
                this.events.add(event.getSound().value().getLocation().toString());
            }
        }

        void expect(final GameTestHelper h, final String sound) {
            // Passes only when the recording holds exactly this one sound, so no sound, a repeat
            // or an extra sound all fail. Clearing afterwards starts the next step fresh.
            h.assertTrue(this.events.equals(List.of(sound)), "Expected one " + sound + ", heard " + this.events);
            this.events.clear();
        }

        @Override
        public void close() {
            NeoForge.EVENT_BUS.unregister(this);
        }
    }
}
