/*
 * Runs game tests that spawn real boss entities with AI switched off, next to a fake player that
 * adds up the damage it is dealt instead of taking it. The tests drive encounter mechanics
 * directly by rewriting persistent-data timers and calling the tick functions, then check the
 * spawned objects, the player's summed damage and the boss's incoming-damage multipliers. Timers
 * such as "next", "until", "start" and "lands" are set to now, or to now minus an offset, so the
 * next tick treats that deadline as already reached. One test chains ten encounter checks, each
 * built on a Fixture that spawns and later discards its own boss and player. The other test runs
 * in the separate arena dimension and finishes inside a delayed callback.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.world.osrs.LeviathanAccessRoutes;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Clean-instance combat regression covering the interactive PvM mechanics.
 */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class PvmMechanicsGameTests {
     /**
      * Every helper runs synchronously inside the first test tick, so succeed can be called
      * straight after them. A failed assertion throws out of the helper, and the helper's
      * try-with-resources still discards its boss and player.
      */
     @GameTest(template = "pvm_empty", timeoutTicks = 200)
     public static void interactiveEncounterRegression(GameTestHelper h) {
          webs(h);
          hydra(h);
          duke(h);
          leviathan(h);
          eclipse(h);
          whisperer(h);
          nightmare(h);
          araxxor(h);
          raidObjects(h);
          coordinatedHands(h);
          h.succeed();
     }

     /**
      * Verzik webs: the player dodges by stepping off the landing area, gets captured when
      * standing on it, and breaks free after three separately timed hits of three damage kinds.
      * Restraints are dropped when the player is far away, and objects are removed once their boss
      * is gone.
      */
     private static void webs(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "verzik")) {
               PvmEncounterMechanics.castVerzikWebs(f.boss);
               PvmMechanicEntity web = f.object("web");
               // The player starts 7 blocks south of the boss and now stands at (+4, 0, +7) from
               // it. Setting "lands" to now makes the following tickObject resolve the landing at
               // once.
               f.player.setPos(f.player.position().add(4.0D, 0.0D, 0.0D));
               web.getPersistentData().putLong("anotherscape.pvm.lands", PvmEncounterMechanics.now(web));
               PvmEncounterMechanics.tickObject(web);
               // A web that lands without storing a target UUID has missed the player.
               h.assertFalse(web.getPersistentData().hasUUID("anotherscape.pvm.target"),
                       "Moving off the warning must dodge the web");

               // The player stays at the offset position for this cast. f.object takes the first
               // web found, and the test expects that web's area to cover the player.
               PvmEncounterMechanics.castVerzikWebs(f.boss);
               web = f.object("web");
               web.getPersistentData().putLong("anotherscape.pvm.lands", PvmEncounterMechanics.now(web));
               PvmEncounterMechanics.tickObject(web);
               h.assertTrue(PvmEncounterMechanics.target(web) == f.player, "Web must capture the player still on its landing area");
               // The captured web must end up within 3 blocks of the player, inside melee reach.
               h.assertTrue(web.distanceTo(f.player) < 3.0F, "Trapped melee players must reach their web");
               DamageSource melee = f.level.damageSources().playerAttack(f.player);
               h.assertTrue(web.hurt(melee, 2.0F), "First web strike accepted");
               // A second hit in the same tick is refused by the per-object hit gate kept under
               // "anotherscape.pvm.nextHit". Each later strike removes that key first so it is not
               // refused in the same way.
               h.assertFalse(web.hurt(melee, 2.0F), "Same-tick repeated hits must not break a web");
               Arrow arrow = new Arrow(EntityType.ARROW, f.level);
               arrow.setOwner(f.player);
               web.getPersistentData().remove("anotherscape.pvm.nextHit");
               // An arrow owned by the player gives a ranged damage source that still traces back
               // to the player.
               h.assertTrue(web.hurt(f.level.damageSources().arrow(arrow, f.player), 2.0F), "Ranged web strike accepted");
               // A MagicProjectile owned by the player, sent through mobProjectile, stands for a
               // magic strike.
               MagicProjectile spell = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), f.level);
               spell.setOwner(f.player);
               web.getPersistentData().remove("anotherscape.pvm.nextHit");
               h.assertTrue(web.hurt(f.level.damageSources().mobProjectile(spell, f.player), 2.0F), "Magic web strike accepted");
               // One accepted melee, one ranged and one magic hit together add up to the three
               // strikes that remove the web.
               h.assertTrue(web.isRemoved(), "Third strike frees the trapped player");

               PvmEncounterMechanics.restrain(f.boss, f.player);
               PvmMechanicEntity growth = f.object("strangle");
               // The player moves to (+13, 0, +7) from the boss, about 14.8 blocks away
               // horizontally. At that range the strangle object must be discarded on its next
               // tick, and the player must not be pulled back.
               f.player.setPos(f.player.position().add(9.0D, 0.0D, 0.0D));
               PvmEncounterMechanics.tickObject(growth);
               h.assertTrue(growth.isRemoved(), "Escaping the room must discard restraints without pulling players back");

               PvmEncounterMechanics.castVerzikWebs(f.boss);
               web = f.object("web");
               // The boss is discarded before the web ticks, so the web's own tick has to notice
               // its owner is gone and remove itself.
               f.boss.discard();
               PvmEncounterMechanics.tickObject(web);
               h.assertTrue(web.isRemoved(), "Boss removal cleans up its objects");
          }
     }

     /**
      * Each Hydra form is checked with a fresh Fixture, so vent state from one form cannot carry
      * over into the next.
      */
     private static void hydra(GameTestHelper h) {
          for (String id : new String[]{"alchemical_hydra", "alchemical_hydra_phase_2", "alchemical_hydra_phase_3"}) {
               try (Fixture f = new Fixture(h, id)) {
                    // The first tick spawns the three vents this form uses.
                    f.tick();
                    h.assertValueEqual(PvmEncounterMechanics.objects(f.boss, "vent").size(), 3, "Hydra vent count");
                    // While unweakened, a 40-damage player hit arrives as 10, a quarter.
                    h.assertValueEqual(PvmBossPhases.incoming(f.boss, f.attack(), 40.0F), 10.0F, "Unweakened armour");
                    // hydraVent gives the vent index that weakens this particular form. Any other
                    // index counts as a wrong vent.
                    int required = PvmMechanicRules.hydraVent(id);
                    PvmMechanicEntity wrong = PvmEncounterMechanics.objects(f.boss, "vent").stream()
                            .filter(o -> o.getPersistentData().getInt("anotherscape.pvm.index") != required).findFirst().orElseThrow();
                    // Only the boss's position is moved onto a vent; the vents stay where they
                    // are, and the next tick checks the overlap.
                    f.boss.setPos(wrong.position());
                    f.tick();
                    h.assertFalse(f.boss.getPersistentData().getBoolean("anotherscape.pvm.ventReady"), "Wrong vent cannot weaken Hydra");
                    PvmMechanicEntity correct = PvmEncounterMechanics.objects(f.boss, "vent").stream()
                            .filter(o -> o.getPersistentData().getInt("anotherscape.pvm.index") == required).findFirst().orElseThrow();
                    f.boss.setPos(correct.position());
                    f.tick();
                    // After the correct vent, the same 40 arrives in full instead of as 10.
                    h.assertValueEqual(PvmBossPhases.incoming(f.boss, f.attack(), 40.0F), 40.0F, "Correct vent restores full damage");
                    // Replacement forms go through resetInheritedState, which must clear
                    // "ventReady" so each form starts armoured again.
                    PvmEncounterMechanics.resetInheritedState(f.boss);
                    h.assertFalse(f.boss.getPersistentData().getBoolean("anotherscape.pvm.ventReady"), "Replacement forms reset their armour");
               }
          }
     }

     /**
      * Duke's gaze: hiding behind the cover pillar avoids damage and opens a damage window, and
      * standing in the open gets hit.
      */
     private static void duke(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "duke_sucellus")) {
               // Forcing "next" to now makes the following tick start the gaze and spawn the cover
               // pillar.
               f.boss.getPersistentData().putLong("anotherscape.pvm.next", PvmEncounterMechanics.now(f.boss));
               f.tick();
               PvmMechanicEntity cover = f.object("cover");
               // Horizontal unit direction from boss to pillar, with the Y part zeroed before
               // normalising. For a pillar at boss+(3, 0, 4) this is (0.6, 0, 0.8), so the player
               // lands 3 blocks beyond the pillar on the far side from the boss.
               Vec3 away = cover.position().subtract(f.boss.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
               f.player.setPos(cover.position().add(away.scale(3.0D)));
               // Forcing "until" to now makes the next tick resolve the gaze against the player's
               // current position.
               f.boss.getPersistentData().putLong("anotherscape.pvm.until", PvmEncounterMechanics.now(f.boss));
               f.tick();
               h.assertValueEqual(f.player.damage, 0.0F, "Standing behind the pillar avoids gaze");
               // A dodged gaze must raise a 40-damage hit above 40.
               h.assertTrue(PvmBossPhases.incoming(f.boss, f.attack(), 40.0F) > 40.0F, "Dodged gaze opens the damage window");

               f.boss.getPersistentData().putLong("anotherscape.pvm.next", PvmEncounterMechanics.now(f.boss));
               f.tick();
               // A fresh gaze cycle begins, and the player is put 6 blocks north of the boss with
               // no pillar placed in between on purpose.
               f.player.setPos(f.boss.position().add(0.0D, 0.0D, -6.0D));
               f.boss.getPersistentData().putLong("anotherscape.pvm.until", PvmEncounterMechanics.now(f.boss));
               f.tick();
               // The failure message carries line of sight, participant count, mode and both
               // positions, so a failed run shows which condition let the player avoid the gaze.
               h.assertTrue(f.player.damage > 0.0F, "Exposed players take gaze damage: sight="
                       + f.boss.hasLineOfSight(f.player) + ", participants=" + PvmEncounterMechanics.players(f.boss).size()
                       + ", mode=" + f.boss.getPersistentData().getInt("anotherscape.pvm.mode")
                       + ", player=" + f.player.position() + ", boss=" + f.boss.position());
          }
     }

     /**
      * Leviathan: interrupting stuns, two weakpoint hits end the stun and hurt the boss, and at
      * low health the pathfinder ring boosts damage for a player standing in it.
      */
     private static void leviathan(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "leviathan")) {
               f.tick();
               // Interacting with the "interrupt" object through the phase handler is what applies
               // the stun being checked.
               PvmBossPhases.interactObject(f.boss, f.object("interrupt"), f.player);
               h.assertTrue(PvmBossPhases.blocksAttacks(f.boss), "Shadow focus stuns Leviathan");
               // Two strikes with the hit gate cleared between them, as done in Fixture.strike.
               f.strike(f.object("weakpoint"), 2);
               h.assertFalse(PvmBossPhases.blocksAttacks(f.boss), "Weakpoint completion releases the stun");
               h.assertTrue(f.boss.getHealth() < 1_000.0F, "Weakpoint deals actual boss damage");
               // 150 of 1000 health is 15%, which the test expects to start the pathfinder phase
               // on the next tick.
               f.boss.setHealth(150.0F);
               f.tick();
               PvmMechanicEntity path = f.object("pathfinder");
               f.player.setPos(path.position());
               h.assertTrue(PvmBossPhases.incoming(f.boss, f.attack(), 40.0F) > 40.0F, "Pathfinder rewards staying inside");
          }
     }

     /**
      * Uses the live OSRS arena geometry and checks that the pathfinder ring
      * completes a full orbit on the raised bank without entering the pit.
      */
     @GameTest(template = "pvm_empty", timeoutTicks = 300)
     public static void leviathanPathfinderStaysOnBank(GameTestHelper h) {
          // The arena is a separate dimension fetched from the server, so the boss and player here
          // are not inside the test structure and Fixture cannot be used.
          ServerLevel arena = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
          h.assertTrue(arena != null, "OSRS arena dimension exists");

          // prepareNpcSpawn turns the tile coordinates (2081, 6372, plane 0) into a block
          // position. The 3x3 loop then prepares the tiles 7 tiles out in each direction around
          // it, plus the centre again, before the ring is placed.
          BlockPos anchor = OsrsMapTraversal.prepareNpcSpawn(arena, 2081, 6372, 0);
          for (int dx : new int[]{-7, 0, 7}) {
               for (int dy : new int[]{-7, 0, 7}) {
                    OsrsMapTraversal.prepareCoordinate(arena, 2081 + dx,
                            6372 + dy, 0);
               }
          }
          // The boss is built by hand in the arena level, mirroring the Fixture setup apart from
          // the level and health.
          OsrsNpcEntity boss = ((EntityType<OsrsNpcEntity>) BuiltInRegistries.ENTITY_TYPE
                  .get(ResourceLocation.fromNamespaceAndPath("anotherscape", "leviathan"))).create(arena);
          TestPlayer player = new TestPlayer(arena);
          // A failure during setup is cleaned up by the catch below. After a successful setup,
          // cleanup moves into the delayed callback's finally, so there is no finally here.
          try {
               boss.setPos(anchor.getX() + 0.5D, anchor.getY(), anchor.getZ() + 0.5D);
               boss.setNoAi(true);
               boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
               // 150 health puts the boss in the pathfinder phase from its first tick.
               boss.setHealth(150.0F);
               arena.addFreshEntity(boss);

               // The bank coordinate is 5 tiles away from the anchor on the second axis, 6367
               // against 6372.
               BlockPos bank = OsrsMapTraversal.prepareCoordinate(arena,
                       2081, 6367, 0);
               player.setGameMode(GameType.SURVIVAL);
               player.setPos(bank.getX() + 0.5D, bank.getY(), bank.getZ() + 0.5D);
               player.tickCount = 1;
               arena.addFreshEntity(player);
               boss.setTarget(player);

               // One phase tick spawns the ring. getFirst throws if no pathfinder was spawned.
               PvmBossPhases.tick(boss);
               PvmMechanicEntity path = PvmEncounterMechanics.objects(boss, "pathfinder").getFirst();
               // In Minecraft a larger Z is further south, so the ring must begin on the player's
               // side of the boss.
               h.assertTrue(path.getZ() > boss.getZ(), "Ring starts on the player's south bank");
               h.assertFalse(LeviathanAccessRoutes.isInsidePit(path.getX(), path.getZ()), "Spawn clears pit");

               Vec3 initial = path.position();
               // Moving "orbitStart" back by one tick lets tickObject advance the ring by a single
               // tick of orbit. That one step must move it between 0.01 and 0.10 blocks.
               boss.getPersistentData().putLong("anotherscape.pvm.orbitStart",
                       PvmEncounterMechanics.now(boss) - 1L);
               PvmEncounterMechanics.tickObject(path);
               h.assertTrue(path.position().distanceTo(initial) > 0.01D
                               && path.position().distanceTo(initial) < 0.10D,
                       "Larger orbit retains a walkable pace");

               // The ring is reset and put 7 blocks east. Each loop step then forces "orbitAngle"
               // forward by 2π/72, 5 degrees, for a full circle in 72 steps.
               boss.getPersistentData().putLong("anotherscape.pvm.orbitStart", PvmEncounterMechanics.now(boss));
               path.setPos(boss.position().add(7.0D, 0.0D, 0.0D));
               for (int step = 0; step < 72; step++) {
                    boss.getPersistentData().putDouble("anotherscape.pvm.orbitAngle", step * Math.PI * 2.0D / 72.0D);
                    PvmEncounterMechanics.tickObject(path);
                    // Even though the ring started at radius 7, every tick must place it 20 blocks
                    // from the boss, to within 0.01.
                    double radius = Math.hypot(path.getX() - boss.getX(), path.getZ() - boss.getZ());
                    h.assertTrue(Math.abs(radius - 20.0D) < 0.01D,
                            "Ring follows the bank without floor-search fallback at step " + step);
                    h.assertTrue(path.getY() >= boss.getY() + 4.0D, "Ring stands on the raised bank");
                    // 32 points are sampled every 11.25 degrees on the 4.5-block ring edge, and
                    // none of them may fall inside the pit.
                    for (int edge = 0; edge < 32; edge++) {
                         double angle = edge * Math.PI * 2.0D / 32.0D;
                         h.assertFalse(LeviathanAccessRoutes.isInsidePit(
                                         path.getX() + Math.cos(angle) * 4.5D,
                                         path.getZ() + Math.sin(angle) * 4.5D),
                                 "Whole green ring clears the pit");
                    }
                    player.setPos(path.position());
                    // The district's player-tick handler is called directly. If the player's
                    // position is unchanged afterwards, the ring spot counts as an allowed place
                    // to stand.
                    EmeraldBossDistrict.onPlayerTick(new PlayerTickEvent.Post(player));
                    h.assertTrue(player.position().equals(path.position()),
                            "Following the ring never ejects the player");
                    // Inside the ring a 40-damage hit becomes 50, a factor of 1.25.
                    h.assertValueEqual(PvmBossPhases.incoming(boss, arena.damageSources().playerAttack(player), 40.0F),
                            50.0F, "Reachable bank ring grants the damage bonus");
               }

               // Wait for the next 24-tick barrage boundary.
               long delay = 24L - arena.getGameTime() % 24L;
               // For example, at game time 100 the remainder is 4, so the callback runs 20 ticks
               // later at 120. At an exact boundary the delay is 24, not 0.
               h.runAfterDelay(delay, () -> {
                    try {
                         // Damage collected during the orbit checks is cleared so the barrage
                         // results can be read on their own.
                         player.damage = 0.0F;
                         player.setPos(path.position());
                         PvmBossPhases.tick(boss);
                         h.assertValueEqual(player.damage, 0.0F, "Player inside the ring resists the barrage");

                         // 4.5 blocks matches the edge radius sampled above and must still be
                         // safe. 4.6 must take the 5-damage barrage.
                         player.setPos(path.position().add(4.5D, 0.0D, 0.0D));
                         PvmBossPhases.tick(boss);
                         h.assertValueEqual(player.damage, 0.0F, "Visible ring edge is safe");

                         player.setPos(path.position().add(4.6D,
                                 0.0D, 0.0D));
                         PvmBossPhases.tick(boss);
                         h.assertValueEqual(player.damage, 5.0F, "Leaving the ring takes barrage damage");
                         h.assertValueEqual(PvmBossPhases.incoming(boss, arena.damageSources().playerAttack(player), 40.0F),
                                 40.0F, "Leaving the ring removes its damage bonus");
                         // Success is signalled only inside the callback, because the test would
                         // otherwise end before the barrage runs. The 300-tick timeout covers the
                         // delay of at most 24 ticks.
                         h.succeed();
                    } finally {
                         // Cleanup runs whether the callback's assertions pass or throw.
                         PvmEncounterMechanics.clear(boss);
                         boss.discard();
                         player.discard();
                    }
               });
          } catch (Throwable failure) {
               // This covers failures before the callback is scheduled. Rethrowing keeps the
               // failure reported.
               PvmEncounterMechanics.clear(boss);
               boss.discard();
               player.discard();
               throw failure;
          }
     }

     /**
      * Eclipse Moon: a clone is parried only by a player who faces it while striking, and the boss
      * then moves on to its shield phase.
      */
     private static void eclipse(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "eclipse_moon")) {
               // "next" set to now makes the following tick spawn the clone anchor, and ticking
               // the anchor then spawns the clone.
               f.boss.getPersistentData().putLong("anotherscape.pvm.next", PvmEncounterMechanics.now(f.boss));
               f.tick();
               PvmMechanicEntity anchor = f.object("cloneAnchor");
               PvmEncounterMechanics.tickObject(anchor);
               PvmMechanicEntity clone = f.object("clone");
               // In Minecraft, yaw 90 faces west (-X) and yaw -90 faces east (+X). The test
               // therefore expects the clone to lie on the player's +X side.
               f.player.setYRot(90.0F);
               h.assertFalse(clone.hurt(f.attack(), 2.0F), "Looking away cannot parry a clone");
               f.player.setYRot(-90.0F);
               h.assertTrue(clone.hurt(f.attack(), 2.0F), "Facing and striking parries a clone");

               // "until" at now ends the clone phase, then "next" at now starts the next phase,
               // which must spawn "moonShield" objects.
               f.boss.getPersistentData().putLong("anotherscape.pvm.until", PvmEncounterMechanics.now(f.boss));
               f.tick();
               f.boss.getPersistentData().putLong("anotherscape.pvm.next", PvmEncounterMechanics.now(f.boss));
               f.tick();
               h.assertTrue(!PvmEncounterMechanics.objects(f.boss, "moonShield").isEmpty(), "Moon alternates into moving-shield phase");
          }
     }

     /**
      * Whisperer: cycle 0 is the pillar phase and cycle 1 is the soul phase. Each gets its own
      * Fixture so leftover objects cannot mix.
      */
     private static void whisperer(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "whisperer")) {
               // Forcing the cycle counter picks which phase the next forced "next" tick starts.
               f.boss.getPersistentData().putInt("anotherscape.pvm.whisperCycle", 0);
               f.boss.getPersistentData().putLong("anotherscape.pvm.next", PvmEncounterMechanics.now(f.boss));
               f.tick();
               List<PvmMechanicEntity> pillars = PvmEncounterMechanics.objects(f.boss, "shadowPillar");
               h.assertValueEqual(pillars.size(), 3, "Whisperer pillar phase spawns three shared pillars");
               h.assertValueEqual((int) pillars.stream()
                       .filter(o -> o.getPersistentData().getBoolean("anotherscape.pvm.safe")).count(), 1,
                       "Whisperer pillar phase has exactly one safe pillar");
               // Using the shadow focus, then ticking each pillar, is what updates the pillar
               // labels checked below.
               PvmBossPhases.interactObject(f.boss, f.object("shadowFocus"), f.player);
               pillars.forEach(PvmEncounterMechanics::tickObject);
               for (PvmMechanicEntity pillar : pillars) {
                    // Labels must look like "SAFE 2" or "UNSAFE 3", with the number limited to 1
                    // to 3.
                    h.assertTrue(pillar.getCustomName().getString().matches("(SAFE|UNSAFE) [1-3]"),
                            "Revealed pillars must be labelled SAFE or UNSAFE");
                    h.assertTrue(pillar.getCustomName().getStyle().getColor() != null
                                    && pillar.getCustomName().getStyle().getColor().getValue()
                                    == ChatFormatting.RED.getColor(),
                            "Pillar labels must be red");
               }
               PvmMechanicEntity safePillar = pillars.stream()
                       .filter(o -> o.getPersistentData().getBoolean("anotherscape.pvm.safe")).findFirst().orElseThrow();
               // The player stands 2.5 blocks past the safe pillar, on the side away from the
               // boss.
               Vec3 awayFromBoss = safePillar.position().subtract(f.boss.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
               f.player.setPos(safePillar.position().add(awayFromBoss.scale(2.5D)));
               // Moving "start" back 100 ticks makes this tick resolve the pillar attack.
               f.boss.getPersistentData().putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(f.boss) - 100L);
               f.player.damage = 0.0F;
               f.tick();
               h.assertValueEqual(f.player.damage, 0.0F, "Players inside the larger safe pillar shelter avoid damage");
               // Standing on the boss is outside every shelter, so the same forced attack must now
               // deal damage.
               f.player.setPos(f.boss.position());
               f.boss.getPersistentData().putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(f.boss) - 100L);
               f.player.damage = 0.0F;
               f.tick();
               h.assertTrue(f.player.damage > 0.0F, "Players outside the safe pillar shelter take damage");
          }
          try (Fixture f = new Fixture(h, "whisperer")) {
               f.boss.getPersistentData().putInt("anotherscape.pvm.whisperCycle", 1);
               f.boss.getPersistentData().putLong("anotherscape.pvm.next", PvmEncounterMechanics.now(f.boss));
               f.tick();
               PvmBossPhases.interactObject(f.boss, f.object("shadowFocus"), f.player);
               // A "shadowUntil" later than now means the player is in the shadow realm. Using the
               // focus a second time sets it to 0.
               h.assertTrue(f.player.getPersistentData().getLong("anotherscape.pvm.shadowUntil")
                       > PvmEncounterMechanics.now(f.boss), "Focus reveals realm");
               // Souls with index 2 or higher are the unmarked ones, and indexes 0 and 1 are
               // marked.
               PvmMechanicEntity wrong = PvmEncounterMechanics.objects(f.boss, "soul").stream()
                       .filter(o -> o.getPersistentData().getInt("anotherscape.pvm.index") >= 2).findFirst().orElseThrow();
               h.assertFalse(wrong.hurt(f.attack(), 2.0F), "Unmarked souls reject attacks");
               h.assertTrue(f.player.damage > 0.0F, "Wrong soul is punished");
               PvmMechanicEntity marked = PvmEncounterMechanics.objects(f.boss, "soul").stream()
                       .filter(o -> o.getPersistentData().getInt("anotherscape.pvm.index") < 2).findFirst().orElseThrow();
               h.assertTrue(marked.hurt(f.attack(), 2.0F), "Marked soul is destroyed");
               PvmBossPhases.interactObject(f.boss, f.object("shadowFocus"), f.player);
               h.assertValueEqual(f.player.getPersistentData().getLong("anotherscape.pvm.shadowUntil"), 0L,
                       "Focus exits realm");
          }
     }

     /**
      * Nightmare: the 75% threshold holds against an oversized hit, and the four totems must each
      * be charged to advance the shield phase.
      */
     private static void nightmare(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "nightmare")) {
               // A 10,000 hit on a 1000-health boss must still leave at least 750.
               f.boss.hurt(f.attack(), 10_000.0F);
               h.assertTrue(f.boss.getHealth() >= 750.0F, "Actual incoming hit cannot skip Nightmare's first shield");
               f.boss.setHealth(750.0F);
               f.tick();
               h.assertValueEqual(PvmEncounterMechanics.objects(f.boss, "totem").size(), 4, "Four totems spawn at the threshold");
               // While the totem shield is up, capFinalDamage turns any roll into 0.
               h.assertValueEqual(PvmBossPhases.capFinalDamage(f.boss, 10_000.0F), 0.0F, "Shield rejects final damage rolls");
               for (PvmMechanicEntity totem : PvmEncounterMechanics.objects(f.boss, "totem")) {
                    // Four accepted strikes on each of the four totems, 16 in total.
                    f.strike(totem, 4);
               }
               f.tick();
               h.assertValueEqual(f.boss.getPersistentData().getInt("anotherscape.pvm.totemPhase"), 1, "All four charges advance one phase");
               // A cap of 250 from 750 health would stop the boss at 500, so one large hit cannot
               // skip past the next threshold.
               h.assertValueEqual(PvmBossPhases.capFinalDamage(f.boss, 10_000.0F), 250.0F, "Next threshold also blocks skipped phases");
          }
     }

     /**
      * Araxxor: the explosive is moved onto the boss with the egg 2 blocks away, so setting it off
      * with four strikes must reach both.
      */
     private static void araxxor(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "araxxor")) {
               f.tick();
               PvmMechanicEntity bomb = f.object("explosive");
               PvmMechanicEntity egg = f.object("egg");
               bomb.setPos(f.boss.position());
               egg.setPos(f.boss.position().add(2.0D, 0.0D, 0.0D));
               f.strike(bomb, 4);
               h.assertTrue(egg.isRemoved(), "Lured explosions destroy nearby eggs");
               h.assertTrue(f.boss.getHealth() < 1_000.0F, "Lured explosions damage Araxxor");
          }
     }

     /**
      * Raid objects: Sotetseg's shared ball and maze, Baba's boulder wave, and Zebak's acid, jug,
      * portals and crystal bomb.
      */
     private static void raidObjects(GameTestHelper h) {
          try (Fixture f = new Fixture(h, "sotetseg")) {
               f.tick();
               PvmMechanicEntity ball = f.object("sharedBall");
               PvmMechanicEntity ward = f.object("soloWard");
               f.player.setPos(ward.position());
               // Moving "start" back 60 ticks makes the ball resolve on this tick. Standing on the
               // solo ward must reduce the hit to 4.
               ball.getPersistentData().putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(ball) - 60L);
               PvmEncounterMechanics.tickObject(ball);
               h.assertValueEqual(f.player.damage, 4.0F, "Solo ward reduces shared-ball damage");
               // The maze flag uses a key without the "pvm." part, and setting it directly must
               // clear any shared ball on the next tick.
               f.boss.getPersistentData().putBoolean("anotherscapeSotetsegMazeActive", true);
               f.tick();
               h.assertTrue(PvmEncounterMechanics.objects(f.boss, "sharedBall").isEmpty(), "Maze cannot overlap a shared ball");
          }
          try (Fixture f = new Fixture(h, "baba")) {
               f.tick();
               // "boulderWave" at now launches the wave on the following tick.
               f.boss.getPersistentData().putLong("anotherscape.pvm.boulderWave", PvmEncounterMechanics.now(f.boss));
               f.tick();
               h.assertValueEqual(PvmEncounterMechanics.objects(f.boss, "boulder").size(), 5, "Rolling wave has five lanes");
               // The cracked boulder is the one whose "hits" starts at 1, so one more strike
               // breaks it.
               PvmMechanicEntity cracked = PvmEncounterMechanics.objects(f.boss, "boulder").stream()
                       .filter(o -> o.getPersistentData().getInt("anotherscape.pvm.hits") == 1).findFirst().orElseThrow();
               f.strike(cracked, 1);
               h.assertTrue(cracked.isRemoved(), "Cracked boulder opens a lane");
               // f.object now returns a remaining boulder, which must refuse even a 999 hit.
               h.assertFalse(f.object("boulder").hurt(f.attack(), 999.0F), "Uncracked rocks must be avoided");
          }
          try (Fixture f = new Fixture(h, "zebak")) {
               // Passing true to zebakObjects is expected to spawn the roar cover with acid
               // already present.
               PvmRaidMechanics.zebakObjects(f.boss, true);
               h.assertFalse(PvmEncounterMechanics.objects(f.boss, "acid").isEmpty(), "Roar cover starts contaminated");
               // The jug is moved onto the acid so breaking it covers that acid.
               f.object("jug").setPos(f.object("acid").position());
               f.strike(f.object("jug"), 1);
               h.assertTrue(PvmEncounterMechanics.objects(f.boss, "acid").isEmpty(), "Broken jug clears nearby acid");

               // The portal targets the player and sits at the player's own position, so once it
               // is aged 90 ticks the player has met it.
               PvmMechanicEntity portal = PvmEncounterMechanics.spawn(f.boss, "portal", f.player.position(),
                       Blocks.PURPUR_BLOCK, "Test portal", 0, 120);
               portal.getPersistentData().putUUID("anotherscape.pvm.target", f.player.getUUID());
               portal.getPersistentData().putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(portal) - 90L);
               PvmEncounterMechanics.tickObject(portal);
               h.assertValueEqual(f.player.damage, 0.0F, "Meeting a solo portal avoids damage");

               PvmMechanicEntity crystal = PvmEncounterMechanics.spawn(f.boss, "crystalBomb", f.player.position(),
                       Blocks.AMETHYST_BLOCK, "Test crystal", 0, 70);
               // The crystal is aged 55 ticks and then ticked with the player inside its area.
               crystal.getPersistentData().putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(crystal) - 55L);
               PvmEncounterMechanics.tickObject(crystal);
               h.assertValueEqual(f.player.damage, 18.0F, "Crystal punishes standing in the marked area");

               // The partner is not owned by the Fixture, so the finally below discards it.
               TestPlayer partner = new TestPlayer(f.level);
               partner.setGameMode(GameType.SURVIVAL);
               partner.setPos(f.player.position().add(8.0D, 0.0D, 0.0D));
               f.level.addFreshEntity(partner);
               try {
                    PvmMechanicEntity paired = PvmEncounterMechanics.spawn(f.boss, "portal", f.player.position(),
                            Blocks.PURPUR_BLOCK, "Pair", 0, 120);
                    paired.getPersistentData().putUUID("anotherscape.pvm.target", f.player.getUUID());
                    paired.getPersistentData().putUUID("anotherscape.pvm.partner", partner.getUUID());
                    paired.getPersistentData().putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(paired) - 90L);
                    PvmEncounterMechanics.tickObject(paired);
                    // Damage keeps adding up: 18 from the crystal plus 12 from the failed pair
                    // gives the player 30, and the partner, fresh, shows 12.
                    h.assertValueEqual(f.player.damage, 30.0F, "A pair must meet together");
                    h.assertValueEqual(partner.damage, 12.0F, "Both separated partners take the failed-portal hit");
               } finally {
                    partner.discard();
               }
          }
     }

     /**
      * Olm's hands must be disabled together; a lone disabled hand regenerates
      * once its deadline passes.
      */
     private static void coordinatedHands(GameTestHelper h) {
          // Both hands share one position because every Fixture spawns at the same relative point.
          // Try-with-resources closes them in reverse order.
          try (Fixture first = new Fixture(h, "great_olm_left_hand");
               Fixture second = new Fixture(h, "great_olm_right_hand")) {
               GreatOlmEncounter.markPart(first.boss, false);
               GreatOlmEncounter.markPart(second.boss, false);
               // With 1000 health, a 5000 hit is cut to 999, leaving the first hand at 1.
               h.assertValueEqual(GreatOlmEncounter.capCoordinatedHandDamage(first.boss, 5_000.0F), 999.0F,
                       "First hand stops at one health");
               first.boss.setHealth(1.0F);
               h.assertValueEqual(GreatOlmEncounter.capCoordinatedHandDamage(first.boss, 5_000.0F), 0.0F,
                       "Disabled hand waits for its partner");
               // The return value is ignored. The call and the setHealth put the second hand down
               // at 1 as well.
               GreatOlmEncounter.capCoordinatedHandDamage(second.boss, 5_000.0F);
               second.boss.setHealth(1.0F);
               h.assertValueEqual(GreatOlmEncounter.capCoordinatedHandDamage(first.boss, 5_000.0F), 5_000.0F,
                       "Both disabled hands can now be finished");

               // Removing the release flag and setting the deadline one tick in the past makes
               // tickPart treat the second hand as down alone and overdue. It must regrow to 350
               // of 1000.
               second.boss.getPersistentData().remove("anotherscapeOlmHandsReleased");
               second.boss.getPersistentData()
                       .putLong("anotherscapeOlmHandDownUntil", PvmEncounterMechanics.now(second.boss) - 1L);
               GreatOlmEncounter.tickPart(second.boss);
               h.assertValueEqual(second.boss.getHealth(), 350.0F,
                       "Uncoordinated hand regenerates after its deadline");
          }
     }

     /**
      * Spawns one boss with AI off and a fake survival player 7 blocks south of it inside the test
      * structure, and removes both, plus the boss's mechanic objects, on close.
      */
     private static final class Fixture implements AutoCloseable {
          final ServerLevel level;
          final OsrsNpcEntity boss;
          final TestPlayer player;
          Fixture(GameTestHelper h, String id) {
               level = h.getLevel();
               boss = ((EntityType<OsrsNpcEntity>) BuiltInRegistries.ENTITY_TYPE
                       .get(ResourceLocation.fromNamespaceAndPath("anotherscape", id))).create(level);
               // create returns null for an unregistered or non-creatable id. The error names the
               // id.
               if (boss == null) throw new AssertionError("Missing boss " + id);
               // The boss is placed at the fixed relative point (16, 2, 16), so separate fixtures
               // share this spot.
               boss.setPos(h.absoluteVec(new Vec3(16, 2, 16)));
               boss.setNoAi(true);
               boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
               boss.setHealth(1_000.0F);
               level.addFreshEntity(boss);
               player = new TestPlayer(level);
               player.setGameMode(GameType.SURVIVAL);
               player.setPos(boss.position().add(0.0D, 0.0D, 7.0D));
               level.addFreshEntity(player);
               boss.setTarget(player);
          }
          /**
           * Both the phase and raid tickers run, so helpers need not know which one handles a
           * given boss.
           */
          void tick() {
               PvmBossPhases.tick(boss);
               PvmRaidMechanics.tick(boss);
          }
          DamageSource attack() {
               return level.damageSources().playerAttack(player);
          }
          /**
           * Returns the first object of the kind found and fails loudly if there is none.
           */
          PvmMechanicEntity object(String kind) {
               return PvmEncounterMechanics.objects(boss, kind).stream().findFirst()
                       .orElseThrow(() -> new AssertionError("Missing " + kind));
          }
          /**
           * The hit-gate key is cleared before each hit so several strikes can land in one tick. A
           * refused strike fails with the object's kind.
           */
          void strike(PvmMechanicEntity object, int hits) {
               for (int i = 0; i < hits; i++) {
                    object.getPersistentData().remove("anotherscape.pvm.nextHit");
                    if (!object.hurt(attack(), 2.0F)) {
                         throw new AssertionError("Rejected strike on "
                                 + object.getPersistentData().getString("anotherscape.pvm.kind"));
                    }
               }
          }
          @Override
          public void close() {
               PvmEncounterMechanics.clear(boss);
               boss.discard();
               player.discard();
          }
     }

     /**
      * A fake player whose hurt adds the amount to a running total and reports success without
      * calling the parent, so its health is left unchanged. Each instance gets a random UUID, so
      * several can exist side by side.
      */
     private static final class TestPlayer extends FakePlayer {
          float damage;
          TestPlayer(ServerLevel level) {
               super(level, new GameProfile(UUID.randomUUID(), "PvmRegression"));
          }
          @Override
          public boolean hurt(DamageSource source, float amount) {
               damage += amount;
               return true;
          }
     }
}
