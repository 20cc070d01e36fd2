/*
 * Runs ranged boss attacks on each server tick. tick passes the gate checks, finds a Profile for
 * the boss, chooses a normal or special Attack, resolves the combat style, and then fire spawns
 * the projectiles. Profiles come from the league-echo lookup first, then the generated table, then
 * the two built-in God Wars bodyguard profiles. The boss entity holds the shared state: a
 * projectile cooldown that counts down one per tick, and an attack number that drives specials and
 * style rotation. The profile and attack factories clamp their inputs so the records they build
 * stay in range.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.arena.ToaWardenEncounter;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.generated.OsrsGeneratedBossMechanics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Shared boss-owned projectile behavior.
 *
 * <p>Covers cooldowns, minimum preferred distances, impact effects, special-attack timing and
 * attack animations.</p>
 */
public final class BossMechanics {
	/**
	 * Squared length below which a vector counts as zero. 0.01 means shorter than 0.1 blocks, too
	 * short to normalize reliably.
	 */
	private static final double MIN_AIM_DISTANCE_SQR = 0.01D;

	/**
	 * Used by the magic bodyguards in profileFor: a 2.5-block minimum distance, one projectile of
	 * 7 damage every 38 ticks, and no special, so the specialEvery of 4 never applies.
	 */
	private static final Profile GWD_MAGIC_BODYGUARD = profile("gwd_magic_bodyguard", 2.5D, 4,
			attack("cache_boss_3379", 3379, 7.0F, 38, 1, 0.0D, 0.0D, "", 0, 0, 0.0F,
					"MAGIC"),
			null);

	/**
	 * Ranged counterpart with the same distance, damage and single shot, but a 36-tick cooldown.
	 */
	private static final Profile GWD_RANGED_BODYGUARD = profile("gwd_ranged_bodyguard", 2.5D, 4,
			attack("cache_boss_289", 289, 7.0F, 36, 1, 0.0D, 0.0D, "", 0, 0, 0.0F,
					"RANGED"),
			null);

	private BossMechanics() {
	}

	/**
	 * Builds a profile with no style rotation. The empty sequence parses to an empty list, so
	 * combatStyleFor returns null and each attack keeps its own style.
	 */
	public static Profile profile(String id, double minimumProjectileDistance, int specialEvery, Attack normal,
			@Nullable Attack special) {
		return profile(id, minimumProjectileDistance, specialEvery, normal, special, "", 1);
	}

	public static Profile profile(String id, double minimumProjectileDistance, int specialEvery, Attack normal,
			@Nullable Attack special, String combatStyleSequence, int attacksPerStyle) {
		// A negative distance becomes 0, meaning no minimum. A specialEvery below 1 becomes 1,
		// which keeps the modulo in tick from dividing by zero.
		return new Profile(id, Math.max(0.0D, minimumProjectileDistance), Math.max(1, specialEvery),
				normal, special, parseCombatStyles(combatStyleSequence), Math.max(1, attacksPerStyle));
	}

	/**
	 * Overload with no prayer chip damage: protectedDamageFraction is 0.
	 */
	public static Attack attack(String visualKey, int spotAnimId, float damage, int cooldownTicks, int volley,
			double areaRadius, double knockback, String effect, int effectDuration, int effectAmplifier,
			float ownerHeal, String combatStyle) {
		return attack(visualKey, spotAnimId, damage, cooldownTicks, volley, areaRadius, knockback, effect,
				effectDuration, effectAmplifier, ownerHeal, combatStyle, 0.0F);
	}

	public static Attack attack(String visualKey, int spotAnimId, float damage, int cooldownTicks, int volley,
			double areaRadius, double knockback, String effect, int effectDuration, int effectAmplifier,
			float ownerHeal, String combatStyle, float protectedDamageFraction) {
		// Clamps the numeric fields except spotAnimId. The cooldown is at least 4 ticks, the
		// volley at least 1, and the chip fraction stays within 0..1, so 1.5 becomes 1.0 and -0.2
		// becomes 0. An unknown style name falls back to MAGIC.
		return new Attack(visualKey, spotAnimId, Math.max(0.0F, damage), Math.max(4, cooldownTicks), Math.max(1, volley),
				Math.max(0.0D, areaRadius), Math.max(0.0D, knockback), effect, Math.max(0, effectDuration),
				Math.max(0, effectAmplifier), Math.max(0.0F, ownerHeal), parseCombatStyle(combatStyle),
				Math.max(0.0F, Math.min(1.0F, protectedDamageFraction)));
	}

	public static boolean hasProfile(OsrsNpcEntity boss) {
		return profileFor(boss) != null;
	}

	/**
	 * Does nothing on the client, for pets, for dying bosses, or while any encounter or phase
	 * handler blocks standard attacks.
	 */
	public static void tick(OsrsNpcEntity boss) {
		if (boss.level().isClientSide() || boss.isPlayerPet() || boss.isDeadOrDying()
				|| ToaWardenEncounter.manages(boss) || PvmBossPhases.blocksAttacks(boss)
				|| PvmRaidMechanics.blocksAttacks(boss)
				|| AkkhaEncounter.blocksStandardAttacks(boss)
				|| KephriEncounter.blocksStandardAttacks(boss)) {
			return;
		}
		// Zebak goes to its own encounter logic instead of the profile path.
		if (ZebakEncounter.manages(boss)) {
			ZebakEncounter.tick(boss);
			return;
		}

		Profile profile = profileFor(boss);
		LivingEntity target = boss.getTarget();
		if (profile == null || target == null || !target.isAlive()) {
			return;
		}
		ResourceLocation bossKey = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
		// Vasilias keeps a style number in persistent data. floorMod keeps it in 0..2 even when
		// negative, so -1 maps to 2.
		boolean vasilias = bossKey != null && "nylocas_vasilias".equals(bossKey.getPath())
				&& boss.getPersistentData().contains("anotherscapeTobVasiliasStyle");
		// Vasilias' style 0 fires no projectiles.
		if (vasilias && Math.floorMod(boss.getPersistentData().getInt("anotherscapeTobVasiliasStyle"), 3) == 0) {
			return;
		}
		boolean zukShieldEncounter = bossKey != null && "tzkal_zuk".equals(bossKey.getPath());
		// Zuk attacks without line of sight; every other boss needs a clear line to its target.
		if (!zukShieldEncounter && !boss.hasLineOfSight(target)) {
			return;
		}
		// While the cooldown runs, each tick only decrements it; nothing else happens until it
		// reaches 0.
		if (boss.getBossProjectileCooldown() > 0) {
			boss.decrementBossProjectileCooldown();
			return;
		}

		// The attack number is taken before the minimum-distance check. That check's early return
		// leaves the cooldown at 0, so the boss tries again on the next tick.
		int attackNumber = boss.nextBossProjectileAttackNumber();
		// A special fires only when the profile has one, no other handler owns specials, and the
		// attack number is a multiple of specialEvery. With specialEvery 4, numbers 4, 8 and 12
		// are specials.
		boolean isSpecialAttack = !WikiBossMechanics.managesGeneratedSpecial(boss)
				&& !LeagueEchoBosses.managesSpecial(boss) && profile.special() != null
				&& attackNumber % profile.specialEvery() == 0;
		// Specials ignore the minimum distance. With a minimum of 2.5, a normal shot needs the
		// target at least 2.5 blocks away (6.25 when squared).
		double minDist = isSpecialAttack ? 0.0D : profile.minimumProjectileDistance();
		if (boss.distanceToSqr(target) < minDist * minDist) {
			return;
		}

		Attack attack = isSpecialAttack ? profile.special() : profile.normal();

		// The profile's rotation gives a base style, possibly null, which the two handlers may
		// override in turn.
		RunicEnchantingLogic.CombatStyle resolvedStyle = profile.combatStyleFor(attackNumber);
		resolvedStyle = WikiBossMechanics.regularStyle(boss, attackNumber, resolvedStyle);
		resolvedStyle = LeagueEchoBosses.regularStyle(boss, attackNumber, resolvedStyle);

		// Outside the standard attack window, skip without consuming the projectile cooldown.
		if (!LeagueEchoBosses.standardAttackWindow(boss)) {
			return;
		}
		// A melee turn fires nothing but still starts the cooldown, so the boss waits a full
		// attack cycle as if it had fired.
		if (resolvedStyle == RunicEnchantingLogic.CombatStyle.MELEE) {
			boss.setBossProjectileCooldown(attack.cooldownTicks());
			return;
		}
		fire((ServerLevel) boss.level(), boss, target, attack, resolvedStyle);
		boss.setBossProjectileCooldown(attack.cooldownTicks());
		// Bodyguards get their own clip first, then a few named bosses get theirs. The clip length
		// is the cooldown capped at 30 or 36 ticks, so a bodyguard with a 38-tick cooldown plays
		// 30 ticks.
		String bodyguardClip = gwdBodyguardAttackClip(bossKey);
		if (bodyguardClip != null) {
			boss.triggerBossAnimation(bodyguardClip, Math.min(30, attack.cooldownTicks()));
		} else if (bossKey != null && "duke_sucellus".equals(bossKey.getPath())) {
			boss.triggerBossAnimation("mage", Math.min(36, attack.cooldownTicks()));
		} else if (bossKey != null && ("zebak".equals(bossKey.getPath())
				|| "spitting_scarab".equals(bossKey.getPath())
				|| "agile_scarab".equals(bossKey.getPath())
				|| "xarpus_combat".equals(bossKey.getPath()))) {
			boss.triggerBossAnimation("range", Math.min(36, attack.cooldownTicks()));
		} else {
			boss.triggerBossAttackAnimation();
		}
	}

	/**
	 * Spawns attack.volley() projectiles from just below the boss's eyes toward the centre of the
	 * target's bounding box, fanned sideways around the aim line.
	 */
	private static void fire(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, Attack attack,
			@Nullable RunicEnchantingLogic.CombatStyle profileStyle) {
		// Lowers the origin by 18% of the boss height, capped at 0.45 blocks. A 2-block-tall boss
		// fires from 0.36 below its eyes.
		Vec3 origin = boss.getEyePosition().add(0.0D, -Math.min(0.45D, boss.getBbHeight() * 0.18D), 0.0D);
		Vec3 aim = target.getBoundingBox().getCenter();
		Vec3 toTarget = aim.subtract(origin);
		// A target almost at the origin gives no usable direction, so nothing is fired.
		if (toTarget.lengthSqr() < MIN_AIM_DISTANCE_SQR) {
			return;
		}
		Vec3 direction = toTarget.normalize();
		// This is the horizontal perpendicular to the aim. It vanishes when aiming straight up or
		// down, so +X is used instead.
		Vec3 lateral = new Vec3(-direction.z, 0.0D, direction.x);
		lateral = lateral.lengthSqr() < MIN_AIM_DISTANCE_SQR ? new Vec3(1.0D, 0.0D, 0.0D)
				: lateral.normalize();

                ResourceLocation bossKey = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
                boolean xarpusPoisonSpit = bossKey != null
				&& ("xarpus".equals(bossKey.getPath()) || "xarpus_combat".equals(bossKey.getPath()));
		// Zuk's projectiles get a longer flight range.
		int projectileRange = bossKey != null && "tzkal_zuk".equals(bossKey.getPath()) ? 192 : 48;
		OsrsCombatSounds.playBossProjectileAttack(boss, attack.effect(), attack.ownerHeal());
		for (int i = 0; i < attack.volley(); i++) {
			// Spreads shots evenly around the aim line. A volley of 3 gives offsets -0.12, 0 and
			// 0.12; a volley of 1 gives 0.
			double offset = (i - (attack.volley() - 1) * 0.5D) * 0.12D;
			Vec3 shot = direction.add(lateral.scale(offset)).normalize();
			MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), boss, level,
					new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
			// A non-null style from the rotation overrides the attack's own style. Vasilias then
			// overrides both: style 1 is ranged and style 2 is magic.
			RunicEnchantingLogic.CombatStyle combatStyle = profileStyle != null ? profileStyle
					: attack.combatStyle();
			if (bossKey != null && "nylocas_vasilias".equals(bossKey.getPath())
					&& boss.getPersistentData().contains("anotherscapeTobVasiliasStyle")) {
				combatStyle = Math.floorMod(boss.getPersistentData().getInt("anotherscapeTobVasiliasStyle"), 3) == 1
						? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MAGIC;
			}
			// effectFor turns the attack's effect name into a vanilla effect; empty or unknown
			// names give null.
			projectile.configureImpact(attack.damage(), 0.0F, attack.ownerHeal(), attack.areaRadius(),
					effectFor(attack.effect()), attack.effectDuration(), attack.effectAmplifier())
					.configureKnockback(attack.knockback())
					.configureFlight(projectileRange, 0.0D)
					.setProjectileTexture(attack.visualKey())
					.configureCombatStyle(combatStyle)
					.configurePrayerChipDamage(attack.protectedDamageFraction())
					.suppressImpactParticles();
                        // Both Xarpus entity types add a lingering poison pool to every shot.
                        if (xarpusPoisonSpit) {
                                projectile.configureLingeringPool(MobEffects.POISON, 12_000, 160, 2.25F);
                        }
                        // The position is set before shoot, and the entity joins the level only
                        // after it is fully configured.
                        projectile.setPos(origin.x, origin.y, origin.z);
			projectile.shoot(shot.x, shot.y, shot.z, 1.05F, 0.0F);
			level.addFreshEntity(projectile);
		}
	}

	/**
	 * Lookup order is the league-echo profile, then the generated table, then the built-in
	 * bodyguards. A null key stops after the generated lookup.
	 */
	@Nullable
	private static Profile profileFor(OsrsNpcEntity boss) {
		Profile leagueEcho = LeagueEchoBosses.profileFor(boss);
		if (leagueEcho != null) {
			return leagueEcho;
		}
		ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
		Profile generated = OsrsGeneratedBossMechanics.profileFor(key);
		if (generated != null || key == null) {
			return generated;
		}
		return switch (key.getPath()) {
			case "sergeant_steelwill", "growler", "wingman_skree", "balfrug_kreeyath",
				"fumus", "umbra", "cruor", "glacies" ->
				GWD_MAGIC_BODYGUARD;
			case "sergeant_grimspike", "bree", "flockleader_geerin", "zakln_gritch" ->
				GWD_RANGED_BODYGUARD;
			default -> null;
		};
	}

	/**
	 * Returns null for bosses without their own clip, including several magic bodyguards, which
	 * then use the generic attack animation in tick.
	 */
	@Nullable
	private static String gwdBodyguardAttackClip(@Nullable ResourceLocation key) {
		if (key == null) {
			return null;
		}
		return switch (key.getPath()) {
			case "growler", "wingman_skree", "balfrug_kreeyath" -> "mage";
			case "sergeant_steelwill", "sergeant_grimspike", "bree", "zakln_gritch" -> "range";
			case "flockleader_geerin" -> "mage";
			default -> null;
		};
	}

	/**
	 * Maps an effect name to a vanilla effect; null, empty and unknown names give null.
	 */
	@Nullable
	static Holder<MobEffect> effectFor(String key) {
		return switch (key == null ? "" : key) {
			case "poison" -> MobEffects.POISON;
			case "wither" -> MobEffects.WITHER;
			case "slowness" -> MobEffects.MOVEMENT_SLOWDOWN;
			case "weakness" -> MobEffects.WEAKNESS;
			case "blindness" -> MobEffects.BLINDNESS;
			case "levitation" -> MobEffects.LEVITATION;
			case "glowing" -> MobEffects.GLOWING;
			default -> null;
		};
	}

	/**
	 * Needs the exact, case-sensitive enum name. Anything else, including null, becomes MAGIC.
	 */
	private static RunicEnchantingLogic.CombatStyle parseCombatStyle(String style) {
		try {
			return RunicEnchantingLogic.CombatStyle.valueOf(style);
		} catch (IllegalArgumentException | NullPointerException ignored) {
			return RunicEnchantingLogic.CombatStyle.MAGIC;
		}
	}

	/**
	 * Reads a comma-separated, case-insensitive list and skips blanks, so "magic, ranged,,melee"
	 * gives MAGIC, RANGED, MELEE. Unlike parseCombatStyle, an unknown name throws
	 * IllegalArgumentException.
	 */
	private static List<RunicEnchantingLogic.CombatStyle> parseCombatStyles(String sequence) {
		if (sequence == null || sequence.isBlank()) {
			return List.of();
		}
		return Arrays.stream(sequence.split(",")).map(String::trim)
				.filter(style -> !style.isEmpty()).map(style -> RunicEnchantingLogic.CombatStyle.valueOf(style.toUpperCase(Locale.ROOT)))
				.toList();
	}

	/**
	 * One boss's attack setup; special is null when the boss has none.
	 */
	public record Profile(String id, double minimumProjectileDistance, int specialEvery, Attack normal,
			@Nullable Attack special, List<RunicEnchantingLogic.CombatStyle> combatStyleSequence,
			int attacksPerStyle) {
		/**
		 * The sequence is stored as an immutable copy, and attacksPerStyle stays at 1 or more even
		 * when the record is built directly.
		 */
		public Profile {
			combatStyleSequence = List.copyOf(combatStyleSequence);
			attacksPerStyle = Math.max(1, attacksPerStyle);
		}

		@Nullable
		public RunicEnchantingLogic.CombatStyle combatStyleFor(int attackNumber) {
			if (combatStyleSequence.isEmpty()) {
				return null;
			}
			int index = BossCombatStyleSequence.indexFor(attackNumber, attacksPerStyle, combatStyleSequence.size());
			return combatStyleSequence.get(index);
		}
	}

	/**
	 * Holds the values as clamped by attack(); built directly, the record applies no checks.
	 */
	public record Attack(String visualKey, int spotAnimId, float damage, int cooldownTicks, int volley,
			double areaRadius, double knockback, String effect, int effectDuration, int effectAmplifier,
			float ownerHeal, RunicEnchantingLogic.CombatStyle combatStyle,
			float protectedDamageFraction) {
	}
}
