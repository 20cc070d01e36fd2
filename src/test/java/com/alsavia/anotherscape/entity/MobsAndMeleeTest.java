/*
 * Drives mobs and melee combat through the running host. Players join, mobs are created from the
 * mod's entity registry next to them, and Launcher.tick advances the server so that goals, hurt
 * cooldowns and delayed strikes act between assertions. Each test instance joins its own player,
 * named from a shared counter. Most tests teleport that player to their own x band so their mobs
 * stay apart. A test either freezes a mob with setNoAi to measure single hits, or lets it act and
 * polls ticks until a visible change or a tick cap is reached.
 */
package com.alsavia.anotherscape.entity;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.send;
import static com.alsavia.anotherscape.StartedHost.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.SmithingArmorItems;
import com.alsavia.anotherscape.combat.ToggleSpecialAttackPayload;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.prayer.ProtectionPrayerFeedbackPayload;
import com.alsavia.anotherscape.prayer.TogglePrayerPayload;
import com.alsavia.anotherscape.skill.SkillProgress;
import host.Launcher;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Mobs acting on their own goals as the host ticks them, a player's melee with a weapon, a raised shield, armour, and the hurt cooldown. */
class MobsAndMeleeTest {
	/**
	 * Static so the count runs across test instances: JUnit makes a new instance for each test,
	 * and every join in any of them takes the next number, which keeps player names distinct.
	 */
	private static final AtomicInteger PLAYERS = new AtomicInteger();
	private final ServerPlayer player = join("Mob" + PLAYERS.incrementAndGet());
	private final ServerLevel level = player.getServer().overworld();

	/**
	 * Creates the registered type with the given path in the "anotherscape" namespace in the
	 * overworld, then adds it at height 70 on the player's z line. The cast assumes every id used
	 * here names an OsrsNpcEntity type.
	 */
	private OsrsNpcEntity spawn(String id, double x) {
		OsrsNpcEntity npc = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)).create(level);
		npc.moveTo(x, 70, player.getZ(), 0, 0);
		level.addFreshEntity(npc);
		return npc;
	}

	/**
	 * Builds a single-item stack from the mod's item registry by path, without needing a player.
	 */
	private static ItemStack item(String id) {
		return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id)));
	}

	/**
	 * Each Launcher.tick call advances the host by one server tick, so counts here are server
	 * ticks.
	 */
	private static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			Launcher.tick();
		}
	}

	/** What a goblin struck by the player takes off it with its first hit back, the player standing at x. */
	private float aGoblinsHitBackOn(ServerPlayer target, double x) {
		// The goblin is spawned three blocks east of the target, and the target strikes it once so
		// that it turns on the target. The loop stops on the first tick the target's health falls
		// below its maximum, so the result is what that first hit took off. If no hit lands within
		// 200 ticks, it returns 0.
		target.teleportTo(level, x, 70, player.getZ(), 0, 0);
		OsrsNpcEntity goblin = spawn("goblin_2485", x + 3);
		ticks(15);
		target.attack(goblin);
		for (int i = 0; i < 200 && target.getHealth() == target.getMaxHealth(); i++) {
			Launcher.tick();
		}
		return target.getMaxHealth() - target.getHealth();
	}

	@Test
	void aStruckGoblinHitsBackUntilProtectFromMeleeIsOn() {
		// This first hit only shows that an unprotected player is hit back; its damage is then
		// undone by the health reset below.
		assertTrue(aGoblinsHitBackOn(player, 1000.5) > 0);
		// The experience and the restored points come before the toggle, which is sent as the same
		// payload a client would send.
		SkillProgress.addExperience(player, "prayer", 60000);
		PrayerData.restorePoints(player, 99);
		send(player, new TogglePrayerPayload("protect_from_melee"));
		// Health is refilled and the sent list emptied here, so both assertions below only see
		// what happens while the prayer is on. Over these 100 ticks the goblin keeps attacking,
		// yet health must stay full and at least one feedback payload must go out.
		player.setHealth(player.getMaxHealth());
		sent(player).clear();
		ticks(100);
		assertEquals(player.getMaxHealth(), player.getHealth());
		assertTrue(sent(player).stream().anyMatch(ProtectionPrayerFeedbackPayload.class::isInstance));
	}

	@Test
	void aSummonedPetWalksAfterItsOwner() {
		// Using the orphan in the air must return CONSUME and leave a pet owned by the player; the
		// first one found is followed.
		player.teleportTo(level, 1100.5, 70, 1100.5, 0, 0);
		ItemStack orphan = item("abyssal_orphan");
		player.setItemInHand(InteractionHand.MAIN_HAND, orphan);
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, level, orphan, InteractionHand.MAIN_HAND));
		OsrsNpcEntity pet = BossPetItem.findOwnedPets(player).get(0);
		// The owner jumps 8 blocks east. After 10 ticks the pet must have moved past x 1101.5 yet
		// still be over 3 blocks away, which shows it walks rather than jumps to the owner. After
		// 30 more ticks it must be within 3 blocks.
		player.teleportTo(level, 1108.5, 70, 1100.5, 0, 0);
		ticks(10);
		assertTrue(pet.getX() > 1101.5 && pet.distanceTo(player) > 3.0);
		ticks(30);
		assertTrue(pet.distanceTo(player) < 3.0);
	}

	@Test
	void aRuneScimitarOuthitsAFistAndWears() {
		player.teleportTo(level, 1200.5, 70, 1200.5, 0, 0);
		// Two frozen goblins are used, one per swing, so the scimitar's hit never falls inside a
		// goblin's hurt cooldown from the fist's hit.
		OsrsNpcEntity first = spawn("goblin_2485", 1201.5);
		OsrsNpcEntity second = spawn("goblin_2485", 1199.5);
		first.setNoAi(true);
		second.setNoAi(true);
		// The 20 ticks before each swing let the attack charge fill; swapping the held item resets
		// it, which is why the wait is repeated after the scimitar goes into the hand.
		ticks(20);
		player.attack(first);
		float fist = first.getMaxHealth() - first.getHealth();
		ItemStack scimitar = item("rune_scimitar");
		player.setItemInHand(InteractionHand.MAIN_HAND, scimitar);
		ticks(20);
		player.attack(second);
		// The scimitar must do more than five times the fist's damage; for example, a fist hit of
		// 1 needs a scimitar hit above 5. A damage value of 1 means that single hit wore it by one
		// point.
		assertTrue(second.getMaxHealth() - second.getHealth() > 5 * fist);
		assertEquals(1, scimitar.getDamageValue());
	}

	@Test
	void aRaisedKiteshieldStopsAGoblinsHit() {
		// A yaw of -90 faces positive x, toward the goblin two blocks east, so the raised shield
		// points at it.
		player.teleportTo(level, 2000.5, 70, 2000.5, -90, 0);
		ItemStack shield = item("rune_kiteshield");
		player.setItemInHand(InteractionHand.OFF_HAND, shield);
		assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, level, shield, InteractionHand.OFF_HAND));
		ticks(5);
		OsrsNpcEntity goblin = spawn("goblin_2485", 2002.5);
		player.attack(goblin);
		// Polls until the goblin is recorded as the last attacker, which also happens for blocked
		// hits, up to 200 ticks. The timestamp of that first hit is then the baseline.
		for (int i = 0; i < 200 && player.getLastHurtByMob() != goblin; i++) {
			Launcher.tick();
		}
		assertSame(goblin, player.getLastHurtByMob());
		int firstHit = player.getLastHurtByMobTimestamp();
		// The goblin stops in front of the shield and keeps attacking; every hit is blocked.
		ticks(100);
		// A last-hurt time at least 80 ticks after the first hit shows the goblin still attacked
		// late in the 100 ticks, while full health shows that none of those hits got through.
		assertTrue(player.getLastHurtByMobTimestamp() >= firstHit + 80);
		assertEquals(player.getMaxHealth(), player.getHealth());
	}

	@Test
	void aGoblinsHitOnAPlayerInRuneArmourDoesLessDamageThanOnOneWithout() {
		// A second player is joined so the armoured and unarmoured hits can be measured in
		// separate bands (x 2300 and 2200); only the helm and platebody are worn.
		ServerPlayer armoured = join("Mob" + PLAYERS.incrementAndGet());
		armoured.setItemSlot(EquipmentSlot.HEAD, new ItemStack(SmithingArmorItems.RUNE_FULL_HELM.get()));
		armoured.setItemSlot(EquipmentSlot.CHEST, new ItemStack(SmithingArmorItems.RUNE_PLATEBODY.get()));
		assertTrue(aGoblinsHitBackOn(armoured, 2300.5) < aGoblinsHitBackOn(player, 2200.5));
	}

	@Test
	void aDaggerSpecialsSecondStrikeLandsInsideTheCooldownWhereAPlainHitDoesNot() {
		// The giant is frozen and faced head-on. The 20 ticks fill the attack charge with the
		// dagger in hand before the special is toggled on through its payload.
		player.teleportTo(level, 2100.5, 70, 2100.5, -90, 0);
		OsrsNpcEntity giant = spawn("moss_giant", 2101.5);
		giant.setNoAi(true);
		player.setItemInHand(InteractionHand.MAIN_HAND, item("dragon_dagger"));
		ticks(20);
		send(player, new ToggleSpecialAttackPayload());
		player.attack(giant);
		// The health read straight after the attack includes only the first strike. Three ticks
		// later it must be lower, so the second strike comes on a later tick.
		float afterSpecial = giant.getHealth();
		ticks(3);
		float afterSecondStrike = giant.getHealth();
		assertTrue(afterSecondStrike < afterSpecial);
		// Eight ticks after the special, a plain swing must leave health unchanged, because the
		// giant's hurt cooldown is still running; the special's second strike was not held back by
		// that same cooldown.
		ticks(5);
		player.attack(giant);
		assertEquals(afterSecondStrike, giant.getHealth());
	}

	@Test
	void anAkkhaHeldAtItsMemoryFloorStartsItsMemoryPhase() {
		player.teleportTo(level, 2600.5, 70, 2600.5, -90, 0);
		// A blow equal to full health is dealt directly while Akkha is frozen. Its health must
		// stop at exactly 0.4 of its maximum, for example 400 of 1000. Two ticks later the phase
		// must block melee.
		OsrsNpcEntity akkha = spawn("akkha", 2610.5);
		akkha.setNoAi(true);
		// Akkha's normal phase clamps the hit, so its health stops at the memory floor.
		akkha.hurt(level.damageSources().generic(), akkha.getMaxHealth());
		assertEquals(akkha.getMaxHealth() * 0.4F, akkha.getHealth());
		ticks(2);
		assertTrue(AkkhaEncounter.blocksMeleeAttacks(akkha));
	}

	@Test
	void aChaosElementalsDisarmTakesTheWeaponOutOfTheHand() {
		player.teleportTo(level, 2500.5, 70, 2500.5, -90, 0);
		ItemStack scimitar = item("rune_scimitar");
		player.setItemInHand(InteractionHand.MAIN_HAND, scimitar);
		OsrsNpcEntity elemental = spawn("chaos_elemental", 2504.5);
		elemental.setNoAi(true);
		// The frozen elemental is aimed at the player by setTarget. Health is refilled every tick
		// so its attacks cannot kill the player before the disarm comes, within at most 400 ticks.
		// The disarm must move the scimitar into the inventory rather than remove it.
		elemental.setTarget(player);
		// Its second special is the disarm.
		for (int i = 0; i < 400 && !player.getMainHandItem().isEmpty(); i++) {
			player.setHealth(player.getMaxHealth());
			Launcher.tick();
		}
		assertTrue(player.getMainHandItem().isEmpty());
		assertTrue(player.getInventory().contains(scimitar));
	}
}
