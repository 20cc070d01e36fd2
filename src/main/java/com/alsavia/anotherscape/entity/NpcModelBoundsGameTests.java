/*
 * Checks, inside the game's test framework, that the mod's NPC entities get consistent sizes,
 * collision bodies and combat hitboxes. Each test looks NPC types up in the entity registry under
 * the "anotherscape" namespace and creates instances with AI switched off. It then changes one
 * input at a time, such as map placement, arena scale, yaw, baby state, owner, dimension or a save
 * and reload. It compares what NpcModelVisuals and NpcModelBounds report before and after, and
 * discards each entity in a finally block. A failed assertion throws and ends the test, so
 * h.succeed() is reached only once every check has passed.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("anotherscape_npc_hitboxes")
public final class NpcModelBoundsGameTests {

	/**
	 * Exercises the entire flying roster. Every hovering NPC, hunter bird and
	 * heron must clear an inflated fall accumulator on landing, must ignore
	 * direct fall-damage events, and must retain its full health.
	 */
	@GameTest(template = "pvm_empty")
	public static void flyingHuntersHoverAndNeverTakeFallDamage(GameTestHelper h) {
		// The registry holds vanilla and other mods' types too, so the namespace check below keeps
		// only this mod's entities.
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
			if (!"anotherscape".equals(key.getNamespace())) {
				continue;
			}
			// A type counts as flying if it has hover render placement, is a hunter bird, or is
			// one of the two heron paths.
			boolean flying = OsrsGeneratedContent.renderPlacement(key) == OsrsGeneratedContent.RenderPlacement.HOVER
					|| OsrsGeneratedContent.isHunterBird(key)
					|| key.getPath().equals("heron") || key.getPath().equals("great_blue_heron");
			if (!flying) {
				continue;
			}
			// create may return null or a non-NPC entity, and the instanceof test below skips
			// both.
			Entity entity = type.create(h.getLevel());
			if (!(entity instanceof OsrsNpcEntity npc)) {
				continue;
			}
			try {
				npc.setNoAi(true);
				npc.moveTo(h.absoluteVec(new Vec3(4.0, 4.0, 4.0)));
				float health = npc.getHealth();
				// Presetting a 30-block fall and then reporting a grounded landing is the path on
				// which vanilla turns accumulated distance into damage. Flying NPCs must instead
				// end with zero distance and unchanged health.
				npc.fallDistance = 30.0f;
				npc.checkFallDamage(-30.0, true, Blocks.STONE.defaultBlockState(), npc.blockPosition().below());
				h.assertTrue(npc.fallDistance == 0.0f && npc.getHealth() == health,
						"Landing clears fall damage for flying NPC: " + key);
				// causeFallDamage returns whether damage was applied, so false means the 30-block
				// fall was refused outright.
				h.assertFalse(npc.causeFallDamage(30.0f, 1.0f, npc.damageSources().fall()),
						"Direct landing damage is ignored by flying NPC: " + key);
				h.assertTrue(npc.getHealth() == health, "Flying NPC health stays unchanged: " + key);
				String mesh = NpcModelVisuals.meshAssetName(npc);
				// Implings and moths lift their model and catch target three blocks above
				// the movement base.
				if (mesh.endsWith("_impling") || mesh.equals("sunlight_moth") || mesh.equals("moonlight_moth")) {
					// The box bottom must sit 3.001 above the entity's Y within 0.001, so any
					// offset from 3.000 to 3.002 passes.
					h.assertTrue(Math.abs(npc.getBoundingBox().minY - npc.getY() - 3.001) < 0.001,
							"Visible model and catch target start three blocks above the movement base: " + key);
				}
			} finally {
				// Discarding in finally removes the entity even when an assertion above throws.
				npc.discard();
			}
		}

		// Butterflies are sized to one block.
		for (String id : new String[] { "ruby_harvest", "sapphire_glacialis", "snowy_knight", "black_warlock" }) {
			// The helper returns a no-AI, no-gravity instance, so the height read below is not
			// disturbed by movement.
			OsrsNpcEntity butterfly = npc(h, id);
			try {
				h.assertTrue(Math.abs(NpcModelVisuals.playerRelativeHeight(butterfly) - 1.0f) < 0.001,
						"Every butterfly now targets one block: " + id);
			} finally {
				butterfly.discard();
			}
		}

		// Ground walkers retain normal fall behavior. This prevents the flying guard
		// from becoming an accidental global fall-damage exemption.
		OsrsNpcEntity walker = npc(h, "goblin_2485");
		try {
			float health = walker.getHealth();
			// The 5-block fall with multiplier 1.0 must leave health strictly lower. This keeps
			// the flying exemption from spreading to ordinary walkers.
			walker.causeFallDamage(5.0f, 1.0f, walker.damageSources().fall());
			h.assertTrue(walker.getHealth() < health, "Ground NPCs retain normal fall damage");
		} finally {
			walker.discard();
		}
		h.succeed();
	}

	/**
	 * Spawns NPCs as from a spawn egg on full blocks and on slabs. Spawning
	 * must place the feet on the floor and subsequent gravity must not lift the
	 * body through movement-collision correction.
	 */
	@GameTest(template = "pvm_empty")
	public static void spawnEggPlacementKeepsNpcFeetOnBlocksAndSlabs(GameTestHelper h) {
		// The floor block is in template-relative coordinates and is replaced by a slab on the
		// second pass.
		BlockPos floor = new BlockPos(4, 2, 4);
		for (boolean slab : new boolean[] { false, true }) {
			h.setBlock(floor, slab ? Blocks.STONE_SLAB : Blocks.STONE);
			// On a slab the spawn position is the slab's own cell. On a full block it is the air
			// cell above, as when a spawn egg is used on a block's top face.
			BlockPos spawn = h.absolutePos(slab ? floor : floor.above());
			// Expected feet height is the top surface of the floor. If the floor's absolute Y is
			// 66, this is 66.5 for a slab and 67.0 for a full block.
			double expectedY = h.absolutePos(floor).getY() + (slab ? 0.5 : 1.0);
			for (String id : new String[] {
					"prickly_kebbit", "sabre_toothed_kebbit", "spotted_kebbit", "dark_kebbit", "wild_kebbit",
					"barb_tailed_kebbit", "dashing_kebbit",
					"giant_rat", "goblin_2485", "baby_impling", "chinchompa", "corrupted_hunllef" }) {
				EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
						ResourceLocation.fromNamespaceAndPath("anotherscape", id));
				// The trailing flags request vanilla's spawn Y alignment. The second one is set
				// only for the full-block case, matching the choice of spawn cell above.
				OsrsNpcEntity npc = (OsrsNpcEntity) type.create(h.getLevel(), null, spawn,
						MobSpawnType.SPAWN_EGG, true, !slab);
				// Casting a null result succeeds, so this check is what reports a failed creation.
				h.assertTrue(npc != null, "NPC creation failed: " + id);
				try {
					npc.setNoAi(true);
					String context = id + (slab ? " on slab" : " on full block");
					double initialY = npc.getY();
					// Forty steps of -0.08 try to lower the body 3.2 blocks. Collision must stop
					// every step at the floor, leaving Y exactly where spawning put it.
					for (int tick = 0; tick < 40; ++tick) {
						npc.move(MoverType.SELF, new Vec3(0.0, -0.08, 0.0));
					}
					// Both the spawned Y and the settled Y must match the floor surface. A body
					// that spawned too high and then fell would fail on the first half.
					h.assertTrue(Math.abs(initialY - expectedY) < 1.0e-6
							&& Math.abs(npc.getY() - expectedY) < 1.0e-6,
							"Spawn and gravity must keep NPC feet on the floor: " + context
									+ " expected " + expectedY + ", spawned " + initialY
									+ ", settled " + npc.getY());
					// The collision body must not overlap the floor block after settling.
					h.assertTrue(h.getLevel().noCollision(npc),
							"Spawned movement body must clear the floor: " + context);
				} finally {
					npc.discard();
				}
			}

			// A vanilla mob serves as the reference for block and slab alignment.
			Pig pig = EntityType.PIG.create(h.getLevel(), null, spawn, MobSpawnType.SPAWN_EGG, true, !slab);
			h.assertTrue(pig != null, "Vanilla pig creation failed");
			try {
				pig.move(MoverType.SELF, new Vec3(0.0, -0.08, 0.0));
				h.assertTrue(Math.abs(pig.getY() - expectedY) < 1.0e-6,
						"Vanilla spawn placement must retain its block/slab alignment");
			} finally {
				pig.discard();
			}
		}
		h.succeed();
	}

	/**
	 * Measuring the whole catalog needs a longer timeout than the default.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void allRegisteredNpcModelsHaveFiniteHitboxes(GameTestHelper h) {
		int count = 0;
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
			// Only this mod's types that have a mesh asset are measured.
			if (!"anotherscape".equals(key.getNamespace()) || OsrsGeneratedContent.meshAssetName(key) == null) {
				continue;
			}
			Entity entity = type.create(h.getLevel());
			if (!(entity instanceof OsrsNpcEntity npc)) {
				continue;
			}
			try {
				// A boss-pet drop marks a type as a boss. Those must keep their own sizing, except
				// the three listed paths.
				if (OsrsGeneratedContent.bossPetDropItem(key) != null
						&& !Set.of("chompy_bird", "herbiboar", "fire_giant").contains(key.getPath())) {
					h.assertFalse(NpcModelVisuals.usesPlayerRelativeSize(npc),
							"Boss catalog exclusion: " + key);
				}
				h.assertTrue(NpcModelBounds.model(NpcModelVisuals.meshAssetName(npc)) != null,
						"Missing model measurements: " + key);
				// Both placement modes and four yaws are checked, so every type is measured eight
				// times.
				for (boolean map : new boolean[] { false, true }) {
					npc.setOsrsMapPlacement(map);

					// The body must remain nondegenerate at every tested yaw.
					for (float yaw : new float[] { 0.0f, 45.0f, 90.0f, 180.0f }) {
						// Moving to Y 100 with a new yaw rebuilds the bounding box, and each axis
						// must then be finite and strictly positive.
						npc.moveTo(0.0, 100.0, 0.0, yaw, 0.0f);
						AABB box = npc.getBoundingBox();
						h.assertTrue(Double.isFinite(box.getSize())
										&& box.getYsize() > 0.0
										&& box.getXsize() > 0.0
										&& box.getZsize() > 0.0,
								"Invalid model bounds: " + key);
					}
				}
			} catch (Throwable t) {
				npc.discard();
				throw t;
			}
			++count;
			npc.discard();
		}
		// The count only includes types that passed every check, and it must exceed 700 for the
		// whole catalog to count as covered.
		h.assertTrue(count > 700, "Expected the entire registered NPC catalog, measured " + count);
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void minecraftResidentsMatchOsrsMapSizeAndHitboxes(GameTestHelper h) {
		// Each NPC must have an identical render scale and bounding box with and
		// without map placement, across several yaw poses.
		for (String id : new String[] { "goblin_2485", "giant_rat", "prickly_kebbit", "crimson_swift",
				"swamp_lizard", "scurrius", "dagannoth", "banker", "green_dragon_260" }) {
			OsrsNpcEntity npc = npc(h, id);
			try {
				NpcModelBounds.Model model = NpcModelBounds.model(NpcModelVisuals.meshAssetName(npc));
				h.assertTrue(model != null, "Missing model: " + id);
				// Parity must also hold under arena scaling.
				for (float arenaScale : new float[] { 1.0f, 2.0f }) {
					// Parity is checked at arena scales 1 and 2, giving six scale and yaw
					// combinations per NPC.
					npc.setArenaScale(arenaScale);
					for (float yaw : new float[] { 0.0f, 45.0f, 90.0f }) {
						npc.moveTo(0.0, 100.0, 0.0, yaw, 0.0f);

						// The baseline is the map presentation. Toggling it off must change
						// neither the renderer nor the collision bounds.
						npc.setOsrsMapPlacement(true);
						float mapScale = NpcModelVisuals.scale(npc, model.renderHeight());
						float mapFootprint = NpcModelVisuals.footprintScale(npc);
						AABB mapBox = npc.getBoundingBox();

						npc.setOsrsMapPlacement(false);
						h.assertTrue(Math.abs(NpcModelVisuals.scale(npc, model.renderHeight()) - mapScale) < 1.0e-6
										&& Math.abs(NpcModelVisuals.footprintScale(npc) - mapFootprint) < 1.0e-6,
								"Minecraft and OSRS residents must render at the same size: " + id);
						// AABB equality compares all six coordinates exactly, so even a rounding
						// difference between the two modes fails.
						h.assertTrue(npc.getBoundingBox().equals(mapBox),
								"Minecraft and OSRS residents must have matching combat bounds: " + id);
					}
				}
			} finally {
				npc.discard();
			}
		}
		// A goblin stands 1.3 blocks tall against the 1.8-block player.
		OsrsNpcEntity goblin = npc(h, "goblin_2485");
		try {
			// With the 1.8-block player as reference, the goblin must measure 1.3 within 1e-5.
			h.assertTrue(Math.abs(NpcModelVisuals.playerRelativeHeight(goblin) - 1.3f) < 1.0e-5,
					"An ordinary goblin must be shorter than the 1.8-block player");
		} finally {
			goblin.discard();
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void companionSizeDoesNotDependOnHavingAnOwner(GameTestHelper h) {
		OsrsNpcEntity pet = npc(h, "baby_mole");
		try {
			NpcModelBounds.Model model = NpcModelBounds.model(NpcModelVisuals.meshAssetName(pet));
			h.assertTrue(model != null, "Missing pet model");
			// Size is measured before any owner is set and again after a random owner UUID is
			// assigned, and the two must match within 1e-6.
			float unownedScale = NpcModelVisuals.scale(pet, model.renderHeight());
			float unownedFootprint = NpcModelVisuals.footprintScale(pet);
			pet.setPetOwnerUUID(UUID.randomUUID());
			h.assertTrue(Math.abs(NpcModelVisuals.scale(pet, model.renderHeight()) - unownedScale) < 1.0e-6
							&& Math.abs(NpcModelVisuals.footprintScale(pet) - unownedFootprint) < 1.0e-6,
					"Companion models must retain their pet sizing even before an owner is assigned");
		} finally {
			pet.discard();
		}
		h.succeed();
	}

	/**
	 * Sampling every idle frame of every non-boss type needs the extended timeout.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void entireNonBossRosterUsesPlayerRelativeSizes(GameTestHelper h) {
		int resized = 0;
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
			if (!"anotherscape".equals(key.getNamespace()) || OsrsGeneratedContent.meshAssetName(key) == null) {
				continue;
			}
			Entity entity = type.create(h.getLevel());
			if (!(entity instanceof OsrsNpcEntity npc)) {
				continue;
			}
			try {
				if (!NpcModelVisuals.usesPlayerRelativeSize(npc)) {
					// The finally block still discards entities skipped by this continue.
					continue; // Boss/companion catalog exclusions are validated in their dedicated test.
				}
				NpcModelBounds.Model model = NpcModelBounds.model(NpcModelVisuals.meshAssetName(npc));
				float scale = NpcModelVisuals.scale(npc, model.renderHeight());
				float height = NpcModelVisuals.playerRelativeHeight(npc);
				// A trailing numeric suffix is removed, so "goblin_2485" becomes "goblin" before
				// the ceiling is chosen.
				String species = key.getPath().replaceFirst("_[0-9]+$", "");
				// Implings may reach 2.244 blocks, the two moths 1.7, and every other non-boss
				// 3.6.
				float ceiling = species.endsWith("_impling") ? 2.244f
						: species.equals("sunlight_moth") || species.equals("moonlight_moth") ? 1.7f : 3.6f;
				h.assertTrue(height > 0.0f && height <= ceiling + 0.001f,
						"Non-boss size ceiling: " + key + " = " + height);
				// The movement body may be no taller than the visible height and no wider than 1.8
				// blocks, with 0.001 slack.
				h.assertTrue(npc.getBbHeight() <= height + 0.001f && npc.getBbWidth() <= 1.801f,
						"Movement body fits resized NPC: " + key);

				// Check every frame of the idle loop: the tallest frame sets the size and
				// no frame may exceed the allowed horizontal span.
				NpcModelBounds.Clip idle = model.clips().get("idle");
				// Tracks the scaled height of the tallest idle frame, which must equal the
				// reported player-relative height.
				double tallest = 0.0;
				for (int frame = idle.start(); frame <= idle.end(); ++frame) {
					// Each idle frame is sampled on its own. The frame's width and depth after
					// scaling must stay within the span NpcSizeProfiles allows for the species'
					// desired height.
					AABB box = model.localBounds(new NpcModelBounds.Sample(frame, frame, 0.0f), 0.0f, false);
					tallest = Math.max(tallest, box.getYsize() * scale);
					float desired = NpcSizeProfiles.height(key.getPath(), type.getDimensions().height());
					h.assertTrue(Math.max(box.getXsize(), box.getZsize()) * scale
									<= NpcSizeProfiles.maxHorizontalSpan(desired) + 0.001,
							"Long bodies and wings stay proportional: " + key);
				}
				// If the tallest idle frame differs from the reported height by 0.001 or more, the
				// size was not derived from the resting pose.
				h.assertTrue(Math.abs(tallest - height) < 0.001,
						"Size and overlays must fit the actual resting geometry: " + key);

				// Map placement must not change the size.
				npc.setOsrsMapPlacement(true);
				h.assertTrue(Math.abs(NpcModelVisuals.scale(npc, model.renderHeight()) - scale) < 1.0e-6,
						"Map placement cannot enlarge non-boss NPCs: " + key);
				// The footprint multiplier must be exactly 1.0, so the mesh is never stretched
				// horizontally.
				h.assertTrue(NpcModelVisuals.footprintScale(npc) == 1.0f, "Uniform mesh proportions: " + key);
				// Baby state alone must give 0.75 of the base scale.
				npc.setBaby(true);
				h.assertTrue(Math.abs(NpcModelVisuals.scale(npc, model.renderHeight()) / scale - 0.75f) < 0.001,
						"Small creatures also shrink as babies: " + key);
				// With baby still set, arena scale 2.0 must give 0.75 × 2.0 = 1.5 of the base
				// scale. This shows each multiplier is applied once.
				npc.setArenaScale(2.0f);
				h.assertTrue(Math.abs(NpcModelVisuals.scale(npc, model.renderHeight()) / scale - 1.5f) < 0.001,
						"Arena and age multipliers apply exactly once: " + key);
				++resized;
			} finally {
				npc.discard();
			}
		}
		// Only NPCs that use player-relative size and passed every check are counted, and there
		// must be more than 500.
		h.assertTrue(resized > 500, "Expected complete non-boss coverage, got " + resized);
		AnotherScape.LOGGER.info("Player-relative sizing verified for {} NPC types", resized);
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void wildlifeHumanoidsAndBossesRetainDistinctSizes(GameTestHelper h) {
		// Expected idle heights for representative humanoids, wildlife and large creatures.
		String[] ids = {
				"banker", "cook_lumbridge",
				"goblin_2485", "giant_rat", "prickly_kebbit", "crimson_swift", "swamp_lizard",
				"baby_impling", "sunlight_moth", "moonlight_moth",
				"moss_giant", "green_dragon_260",
		};
		// These heights pair by index with the ids above, and both arrays must stay the same
		// length.
		float[] heights = {
				1.8f, 1.8f,
				1.3f, 1.0f, 0.8f, 1.0f, 0.5f,
				2.244f, 1.7f, 1.7f,
				3.0f, 3.2f,
		};
		for (int i = 0; i < ids.length; ++i) {
			OsrsNpcEntity npc = npc(h, ids[i]);
			try {
				float height = NpcModelVisuals.playerRelativeHeight(npc);
				// Height must lie between 40% of the expected value and the value plus 0.001. For
				// the swamp lizard at 0.5, that range is 0.2 to 0.501.
				h.assertTrue(height <= heights[i] + 0.001 && height >= heights[i] * 0.4f,
						"Species scale relative to player: " + ids[i] + " = " + height);
				// The swamp lizard and crimson swift are only held to the bounds above.
				if (!ids[i].equals("swamp_lizard") && !ids[i].equals("crimson_swift")) {
					h.assertTrue(Math.abs(height - heights[i]) < 0.001,
							"Idle pose matches species height, regardless of attack/death poses: " + ids[i]);
				}

				// Size survives a save and reload.
				var saved = npc.saveWithoutId(new CompoundTag());
				npc.load(saved);
				h.assertTrue(Math.abs(NpcModelVisuals.playerRelativeHeight(npc) - height) < 0.001,
						"Existing residents retain current sizing on reload: " + ids[i]);

				// Size does not depend on the dimension.
				for (ResourceKey<Level> dimension : List.of(
						Level.NETHER, Level.END, OsrsMapDimension.OSRS_LEVEL)) {
					// The server must provide the Nether, the End and the OSRS map level, or the
					// test fails on the missing fixture.
					ServerLevel level = h.getLevel().getServer().getLevel(dimension);
					h.assertTrue(level != null, "Missing dimension fixture: " + dimension);
					// A fresh instance of the same type is only created in each other dimension,
					// never added, and its height must match the one measured in the test level.
					OsrsNpcEntity resident = (OsrsNpcEntity) npc.getType().create(level);
					try {
						h.assertTrue(Math.abs(NpcModelVisuals.playerRelativeHeight(resident) - height) < 0.001,
								"Dimension-independent sizing: " + ids[i] + " in " + dimension);
					} finally {
						resident.discard();
					}
				}
			} finally {
				npc.discard();
			}
		}

		// Bosses and companions retain their own scale behavior.
		for (String id : new String[] { "scurrius", "king_black_dragon", "echo_king_black_dragon",
				"obor", "dharok_the_wretched", "hueycoatl", "great_olm_head", "verzik_phase3",
				"warden_core", "tempoross", "corrupted_hunllef", "baby_mole" }) {
			OsrsNpcEntity npc = npc(h, id);
			try {
				h.assertFalse(NpcModelVisuals.usesPlayerRelativeSize(npc), "Preserve boss/companion sizing: " + id);
				if (id.equals("scurrius") || id.equals("king_black_dragon")) {
					NpcModelBounds.Model model = NpcModelBounds.model(NpcModelVisuals.meshAssetName(npc));
					// Absolute visual height is scale times render height, and must stay at 11.05
					// blocks for Scurrius and 9.6 for the King Black Dragon.
					float expected = id.equals("scurrius") ? 11.05f : 9.6f;
					h.assertTrue(Math.abs(NpcModelVisuals.scale(npc, model.renderHeight()) * model.renderHeight()
							- expected) < 0.001, "Boss visual height remains unchanged: " + id);
				}
			} finally {
				npc.discard();
			}
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void nylocasWavesHaveReadableBodiesAndMatchingCombatTargets(GameTestHelper h) {
		for (String species : new String[] { "nylocas_ischyros", "nylocas_toxobolos", "nylocas_hagios" }) {
			float smallHeight = 0.0f;
			// The small variant runs first so that smallHeight is set before the large variant is
			// compared with it.
			for (boolean large : new boolean[] { false, true }) {
				String id = species + (large ? "_large" : "");
				OsrsNpcEntity npc = npc(h, id);
				try {
					NpcModelBounds.Model model = NpcModelBounds.model(NpcModelVisuals.meshAssetName(npc));
					h.assertTrue(model != null, "Missing Nylocas wave model: " + id);
					float height = NpcModelVisuals.playerRelativeHeight(npc);
					h.assertTrue(height >= (large ? 2.5f : 1.2f),
							"Wave creatures remain visible from across the room: " + id);
					if (large) {
						// The large variant must be at least 1.8 times the small one. A small
						// height of 1.4 requires the large one to reach at least 2.52.
						h.assertTrue(height >= smallHeight * 1.8f,
								"Large wave creatures remain visibly distinct: " + id);
					} else {
						smallHeight = height;
					}

					// The combat target matches the model bounds, and map placement keeps the
					// same scale.
					npc.moveTo(0.0, 100.0, 0.0, 45.0f, 0.0f);
					AABB box = npc.getBoundingBox();
					// The combat box must equal what NpcModelBounds derives from the movement box,
					// and must cover at least 80% of the visual height.
					h.assertTrue(box.equals(NpcModelBounds.forEntity(npc, npc.getMovementBoundingBox()))
									&& box.getYsize() >= height * 0.80f,
							"Combat target includes the enlarged animated body: " + id);
					float scale = NpcModelVisuals.scale(npc, model.renderHeight());
					npc.setOsrsMapPlacement(true);
					h.assertTrue(Math.abs(NpcModelVisuals.scale(npc, model.renderHeight()) - scale) < 1.0e-6,
							"Map placement cannot shrink the wave creatures: " + id);
					// However large the combat box becomes, the movement body must stay no wider
					// than 1.8 blocks.
					h.assertTrue(npc.getBbWidth() <= 1.801f,
							"Enlarged combat targets retain a navigable movement footprint: " + id);
				} finally {
					npc.discard();
				}
			}
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void outerModelIsSelectableAcrossSectionsAndServerReach(GameTestHelper h) {
		OsrsNpcEntity npc = npc(h, "giant_rat");
		try {
			// Scale 8 makes the model box extend far beyond the entity's position, which is the
			// case the level queries below must handle.
			npc.setArenaScale(8.0f);
			npc.moveTo(h.absoluteVec(new Vec3(15.5, 4.0, 5.5)));
			// The entity is added to the level so that the level's entity queries can find it.
			h.getLevel().addFreshEntity(npc);

			// Query a small box just inside the far edge of the enlarged model.
			AABB box = npc.getBoundingBox();
			// The probe point lies 0.05 inside the box's far X edge, at the box's center height
			// and depth.
			Vec3 inside = new Vec3(box.maxX - 0.05, box.getCenter().y, box.getCenter().z);
			AABB search = AABB.ofSize(inside, 0.2, 0.2, 0.2);
			// Casting null picks the overload that takes an entity to exclude, here none.
			h.assertTrue(h.getLevel().getEntities((Entity) null, search, e -> e == npc).contains(npc),
					"Untyped projectile query must find the model beyond its origin section");
			h.assertTrue(h.getLevel().getEntitiesOfClass(LivingEntity.class, search, e -> e == npc).contains(npc),
					"Typed spell/melee query must find the model beyond its origin section");
			ArrayList<OsrsNpcEntity> limited = new ArrayList<>();
			// With a limit of 1, the typed query must return exactly one result. Two results would
			// show a duplicate from the added lookup.
			h.getLevel().getEntities(
					EntityTypeTest.forClass(OsrsNpcEntity.class),
					search, e -> e == npc, limited, 1);
			h.assertTrue(limited.size() == 1,
					"Supplemental queries preserve limits and avoid duplicates");

			// A ray from outside the model toward its edge must hit it.
			Vec3 start = inside.add(2.0, 0.0, 0.0);
			Vec3 end = inside.add(-1.0, 0.0, 0.0);
			var projectile = EntityType.SNOWBALL.create(h.getLevel());
			EntityHitResult hit = ProjectileUtil.getEntityHitResult(h.getLevel(), projectile, start, end,
					new AABB(start, end).inflate(0.1), e -> e == npc, 0.0f);
			h.assertTrue(hit != null && hit.getEntity() == npc,
					"Projectile must hit the visible model edge");

			FakePlayer player = new FakePlayer(h.getLevel(),
					new GameProfile(UUID.randomUUID(), "ModelHitboxTest"));
			// The player's feet are lowered by eye height so that the eye sits at the ray's start,
			// 1.95 blocks outside the box. The check passes zero extra reach.
			player.setPos(start.x, start.y - player.getEyeHeight(), start.z);
			h.assertTrue(player.canInteractWithEntity(npc, 0.0),
					"Server melee/interaction reach uses the model edge");

			npc.discard();
			// After discard, the same query must come back empty.
			h.assertTrue(h.getLevel().getEntities((Entity) null, search, e -> e == npc).isEmpty(),
					"Removed NPCs leave the supplemental index");
		} finally {
			npc.discard();
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void combatBoundsDoNotBlockNavigationAndResizeImmediately(GameTestHelper h) {
		OsrsNpcEntity npc = npc(h, "goblin_2485");
		try {
			npc.setOsrsMapPlacement(true);
			npc.setArenaScale(1.5f);

			// Walls at x=3 and x=5 leave a corridor that fits the movement body but not
			// the wider rendered model.
			Vec3 position = h.absoluteVec(new Vec3(4.5, 2.0, 1.5));
			npc.moveTo(position.x, position.y, position.z, 45.0f, 0.0f);
			// The fixture is valid only if the movement body is narrower than 1 block while the
			// rendered box is wider.
			h.assertTrue(npc.getBbWidth() < 1.0f && npc.getBoundingBox().getXsize() > 1.0,
					"Fixture has a narrow navigation body and wider rendered model: "
							+ npc.getBbWidth() + " / " + npc.getBoundingBox().getXsize());
			// Walls cover Y 2 to 5 and Z 0 to 7, so the whole four-block move along Z stays inside
			// the corridor.
			for (int z = 0; z <= 7; ++z) {
				for (int y = 2; y <= 5; ++y) {
					h.setBlock(new BlockPos(3, y, z), Blocks.STONE);
					h.setBlock(new BlockPos(5, y, z), Blocks.STONE);
				}
			}
			double before = npc.getZ();
			h.assertTrue(h.getLevel().noCollision(npc), "Spawn clearance uses the navigation body");
			// The move must cover the full 4 blocks. Any collision with the walls would cut it
			// short.
			npc.move(MoverType.SELF, new Vec3(0.0, 0.0, 4.0));
			h.assertTrue(Math.abs(npc.getZ() - before - 4.0) < 0.001,
					"NPC must pass through its original one-block-wide navigation corridor");

			AABB model = npc.getBoundingBox();
			// After the move, the bounding box must again be the model-derived box and not the
			// plain movement box.
			h.assertTrue(model.equals(NpcModelBounds.forEntity(npc, npc.getMovementBoundingBox()))
							&& !model.equals(npc.getMovementBoundingBox()),
					"Movement restores the model hitbox");

			// Arena scale changes reach the combat bounds immediately.
			npc.setArenaScale(3.0f);
			h.assertTrue(Math.abs(npc.getBoundingBox().getYsize() / model.getYsize() - 2.0) < 0.01,
					"Arena scaling updates combat bounds without changing renderer baseline");
		} finally {
			npc.discard();
		}
		h.succeed();
	}

	/**
	 * Throws AssertionError when the id is not registered. Returns an instance with AI and gravity
	 * both off, so it stays where each test places it.
	 */
	private static OsrsNpcEntity npc(GameTestHelper h, String id) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(
				ResourceLocation.fromNamespaceAndPath("anotherscape", id))
				.orElseThrow(() -> new AssertionError("Missing NPC fixture: " + id));
		OsrsNpcEntity npc = (OsrsNpcEntity) type.create(h.getLevel());
		npc.setNoAi(true);
		npc.setNoGravity(true);
		return npc;
	}
}
