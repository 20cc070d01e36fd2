/*
 * Keeps a fixed set of quest NPCs, one named cat ("Fluffs") and a group of farm animals present at
 * authored spots in the OSRS map dimension. Every 40 server ticks, onServerTick sorts the loaded
 * entities into three lists by class and persistent-data tag. It then runs maintainNpc for every
 * NPC definition, maintainFluffs once and maintainAnimal for every animal definition, passing the
 * shared lists along. For its definition, each maintain method waits until the home chunk is
 * ready, spawns an entity if none carries its id, discards extra copies, reapplies settings and
 * pulls strays back home. The file also cancels the default interaction with Fluffs when quest
 * dialogue handles it, and hands out the kitten reward.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.pet.GertrudesCatCompanion;
import com.alsavia.anotherscape.quest.QuestDialogue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EarlyOsrsQuestNpcs {
	/**
	 * Maintenance runs only on ticks whose count is a multiple of this value. At the standard 20
	 * ticks per second, that is every two seconds.
	 */
	private static final int MAINTENANCE_INTERVAL_TICKS = 40;
	/**
	 * Quest NPCs are leashed to this radius around their home. Animals get two more blocks, for a
	 * radius of 5.
	 */
	private static final int WANDER_RADIUS = 3;
	/**
	 * Persistent-data keys: NPC_TAG and ANIMAL_TAG hold a definition id, ROLE_TAG holds the role
	 * string, and FLUFFS_TAG is a boolean flag on the cat.
	 */
	private static final String NPC_TAG = "AnotherScapeEarlyQuestNpc";
	private static final String ROLE_TAG = "anotherscapeSpawnHubRole";
	private static final String FLUFFS_TAG = "AnotherScapeGertrudesFluffs";
	private static final String ANIMAL_TAG = "AnotherScapeEarlyQuestAnimal";
	/**
	 * Holds the game time at which a maintenance pass first saw a sheep sheared. The regrow timer
	 * counts from then, not from the moment of shearing.
	 */
	private static final String SHEARED_AT_TAG = "AnotherScapeShearedAt";
	private static final int SHEEP_REGROW_TICKS = 600;
	/**
	 * Entities are matched to entries only by id, so ids must be unique. Display names may repeat
	 * ("Attala", "Citizen"). Coordinates are OSRS tile x, tile y and plane. Yaw is in degrees, and
	 * scale goes to setArenaScale.
	 */
	private static final List<QuestNpc> QUEST_NPCS = List.of(
			new QuestNpc("cook", OsrsGeneratedContent.COOK_LUMBRIDGE, "Cook", 3209, 3215, 0, 180.0F, 1.0F),
			new QuestNpc("fred_the_farmer", OsrsGeneratedContent.FARMER, "Fred the Farmer", 3189, 3273, 0, 90.0F,
					1.0F),
			new QuestNpc("wizard_mizgog", OsrsGeneratedContent.WISE_OLD_MAN, "Wizard Mizgog", 3103, 3163, 2, 180.0F,
					1.0F),
			new QuestNpc("kaqemeex", OsrsGeneratedContent.WISE_OLD_MAN, "Kaqemeex", 2924, 3486, 0, 180.0F, 1.0F),
			new QuestNpc("sanfew", OsrsGeneratedContent.MAN, "Sanfew", 2897, 3426, 1, 180.0F, 1.0F),
			new QuestNpc("gertrude", OsrsGeneratedContent.WOMAN, "Gertrude", 3150, 3412, 0, 90.0F, 1.0F),
			new QuestNpc("shilop", OsrsGeneratedContent.SHILOP, "Shilop", 3210, 3424, 0, 180.0F, 1.0F),
			new QuestNpc("ruff_talia", OsrsGeneratedContent.RUFF_TALIA, "Talia", 3044, 3468, 0, 180.0F, 1.0F),
			new QuestNpc("ruff_chase", OsrsGeneratedContent.RUFF_CHASE, "Chase", 3047, 3468, 0, 180.0F, 1.0F),
			new QuestNpc("ruff_stray_dog", OsrsGeneratedContent.RUFF_STRAY_DOG, "Stray dog", 3046, 3464, 0, 0.0F,
					1.0F),
			new QuestNpc("west_ardougne_civilian_1", OsrsGeneratedContent.MAN, "West Ardougne Civilian",
					2527, 3315, 0, 90.0F, 1.0F),
			new QuestNpc("west_ardougne_civilian_2", OsrsGeneratedContent.WOMAN, "West Ardougne Civilian",
					2531, 3304, 0, 180.0F, 1.0F),
			new QuestNpc("west_ardougne_civilian_3", OsrsGeneratedContent.MAN, "West Ardougne Civilian",
					2518, 3298, 0, 0.0F, 1.0F),
			new QuestNpc("blood_moon_sarius", OsrsGeneratedContent.WOMAN, "Sarius Guile", 3678,
					3359, 0, 180.0F, 1.0F),
			new QuestNpc("blood_moon_sister", OsrsGeneratedContent.WOMAN, "Sister Cvetko", 3682,
					3359, 0, 90.0F, 1.0F),
			new QuestNpc("blood_moon_ivan", OsrsGeneratedContent.MAN, "Ivan Strom", 3653,
					3219, 0, 180.0F, 1.0F),
			new QuestNpc("blood_moon_safalaan", OsrsGeneratedContent.MAN, "Safalaan",
					2711, 7841, 0, 0.0F, 1.0F),
			new QuestNpc("blood_moon_efaritay", OsrsGeneratedContent.WOMAN, "Efaritay",
					3168, 7962, 0, 0.0F, 1.0F),
			new QuestNpc("blood_moon_veliaf", OsrsGeneratedContent.MAN, "Veliaf Hurtz",
					3574, 3360, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_attala_entrance", OsrsGeneratedContent.WOMAN, "Attala",
					1435, 3128, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_zuma_entrance", OsrsGeneratedContent.MAN, "Zuma",
					1436, 3128, 0, 90.0F, 1.0F),
			new QuestNpc("perilous_jessamine_city", OsrsGeneratedContent.WOMAN, "Jessamine",
					1448, 3170, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_attala_antechamber", OsrsGeneratedContent.WOMAN, "Attala",
					1438, 9509, 1, 180.0F, 1.0F),
			new QuestNpc("perilous_zuma_antechamber", OsrsGeneratedContent.MAN, "Zuma",
					1441, 9510, 1, 90.0F, 1.0F),
			new QuestNpc("perilous_jessamine_antechamber", OsrsGeneratedContent.WOMAN,
					"Jessamine", 1440, 9513, 1, 0.0F, 1.0F),
			new QuestNpc("perilous_eyatlalli", OsrsGeneratedContent.WOMAN, "Eyatlalli",
					1450, 9624, 1, 180.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_banker", ModEntities.BANKER, "Banker",
					1443, 3165, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_bartender", OsrsGeneratedContent.MAN, "Bartender",
					1442, 3157, 0, 90.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_funbo", OsrsGeneratedContent.MAN, "Funbo",
					1424, 3152, 0, 90.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_blacksmith", OsrsGeneratedContent.MAN, "Blacksmith",
					1452, 3176, 0, 180.0F, 1.0F, "Cam Torum Blacksmith"),
			new QuestNpc("perilous_cam_torum_conara", OsrsGeneratedContent.WOMAN, "Conara",
					1427, 3162, 0, 90.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_shopkeeper", OsrsGeneratedContent.MAN, "Shopkeeper",
					1436, 3179, 0, 180.0F, 1.0F, "Cam Torum General Store"),
			new QuestNpc("perilous_cam_torum_huito", OsrsGeneratedContent.MAN, "Huito",
					1457, 3163, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_tizoro", OsrsGeneratedContent.MAN, "Tizoro",
					1428, 3171, 0, 0.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_yarnio", OsrsGeneratedContent.MAN, "Yarnio",
					1443, 3184, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_callio", OsrsGeneratedContent.WOMAN, "Callio",
					1420, 3158, 0, 90.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_child", OsrsGeneratedContent.MAN, "Child",
					1432, 3149, 0, 180.0F, 0.8F),
			new QuestNpc("perilous_cam_torum_citizen_1", OsrsGeneratedContent.MAN, "Citizen",
					1448, 3155, 0, 0.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_citizen_2", OsrsGeneratedContent.WOMAN, "Citizen",
					1419, 3181, 0, 90.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_cuica", OsrsGeneratedContent.WOMAN, "Cuica",
					1454, 3151, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_galna", OsrsGeneratedContent.WOMAN, "Galna",
					1450, 3167, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_guard", OsrsGeneratedContent.MAN, "Guard (Cam Torum)",
					1430, 3139, 0, 0.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_kalko", OsrsGeneratedContent.MAN, "Kalko",
					1419, 3169, 0, 90.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_seer", OsrsGeneratedContent.WOMAN, "Seer",
					1449, 3187, 0, 0.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_sonalo", OsrsGeneratedContent.MAN, "Sonalo",
					1459, 3178, 0, 180.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_worker", OsrsGeneratedContent.MAN, "Worker",
					1418, 3151, 0, 0.0F, 1.0F),
			new QuestNpc("perilous_cam_torum_nahta", OsrsGeneratedContent.MAN, "Nahta",
					1431, 3167, 0, 180.0F, 1.0F));
	/**
	 * Sole home of the Fluffs cat, on plane 1.
	 */
	private static final QuestTarget FLUFFS = new QuestTarget(3311, 3509, 1, 180.0F);
	/**
	 * Pairs each id with the vanilla type it must have. isAuthoredQuestAnimal rejects a mob whose
	 * tag names an id but whose type differs.
	 */
	private static final List<QuestAnimal> QUEST_ANIMALS = List.of(
			new QuestAnimal("fred_sheep_1", EntityType.SHEEP, 3195, 3270, 0),
			new QuestAnimal("fred_sheep_2", EntityType.SHEEP, 3197, 3270, 0),
			new QuestAnimal("fred_sheep_3", EntityType.SHEEP, 3199, 3270, 0),
			new QuestAnimal("fred_sheep_4", EntityType.SHEEP, 3201, 3270, 0),
			new QuestAnimal("fred_sheep_5", EntityType.SHEEP, 3196, 3273, 0),
			new QuestAnimal("fred_sheep_6", EntityType.SHEEP, 3198, 3273, 0),
			new QuestAnimal("fred_sheep_7", EntityType.SHEEP, 3200, 3273, 0),
			new QuestAnimal("fred_sheep_8", EntityType.SHEEP, 3202, 3273, 0),
			new QuestAnimal("lumbridge_cow_1", EntityType.COW, 3208, 3288, 0),
			new QuestAnimal("lumbridge_cow_2", EntityType.COW, 3211, 3291, 0),
			new QuestAnimal("lumbridge_chicken_1", EntityType.CHICKEN, 3227, 3298, 0),
			new QuestAnimal("lumbridge_chicken_2", EntityType.CHICKEN, 3229, 3299, 0),
			new QuestAnimal("lumbridge_chicken_3", EntityType.CHICKEN, 3231, 3298, 0),
			new QuestAnimal("taverley_rabbit_1", EntityType.RABBIT, 2892, 3440, 0),
			new QuestAnimal("taverley_rabbit_2", EntityType.RABBIT, 2895, 3442, 0));

	private EarlyOsrsQuestNpcs() {
	}

	/**
	 * Returns true for a cat carrying the Fluffs flag, or for a mob whose animal tag names a
	 * listed id with a matching type. A missing tag reads as an empty string and returns false. A
	 * cow tagged "fred_sheep_1" also returns false because the type check fails.
	 */
	static boolean isAuthoredQuestAnimal(Mob mob) {
		if (mob.getType() == EntityType.CAT && mob.getPersistentData().getBoolean(FLUFFS_TAG)) {
			return true;
		}
		String id = mob.getPersistentData().getString(ANIMAL_TAG);
		return !id.isEmpty() && QUEST_ANIMALS.stream()
				.anyMatch(definition -> definition.id().equals(id) && definition.type() == mob.getType());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Example: at tick 80 the remainder is 0 and a pass runs; at tick 81 the handler returns
		// at once.
		if (event.getServer().getTickCount() % MAINTENANCE_INTERVAL_TICKS != 0) {
			return;
		}
		// The OSRS dimension may not be loaded; then nothing is maintained this pass.
		ServerLevel level = event.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
		if (level == null) {
			return;
		}
		OsrsMapData data = OsrsMapData.forServer(event.getServer());
		List<OsrsNpcEntity> loadedNpcs = new ArrayList<>();
		List<Cat> loadedCats = new ArrayList<>();
		List<Mob> loadedAnimals = new ArrayList<>();
		// The branch order matters. Any OsrsNpcEntity lands in the NPC list, tagged or not, and
		// maintainNpc filters by tag later. A cat reaches the animal list only if it lacks the
		// Fluffs flag. Removed entities are skipped.
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof OsrsNpcEntity npc && !npc.isRemoved()) {
				loadedNpcs.add(npc);
			} else if (entity instanceof Cat cat && !cat.isRemoved() && cat.getPersistentData().getBoolean(FLUFFS_TAG)) {
				loadedCats.add(cat);
			} else if (entity instanceof Mob mob
					&& !mob.isRemoved()
					&& !mob.getPersistentData().getString(ANIMAL_TAG).isBlank()) {
				loadedAnimals.add(mob);
			}
		}
		// The lists are mutable and shared by the passes below. maintainNpc and maintainAnimal
		// append any entity they spawn, so the lists reflect this pass's additions.
		for (QuestNpc npc : QUEST_NPCS) {
			maintainNpc(level, data, npc, loadedNpcs);
		}
		maintainFluffs(level, data, loadedCats);
		for (QuestAnimal animal : QUEST_ANIMALS) {
			maintainAnimal(level, data, animal, loadedAnimals);
		}
	}

	@SubscribeEvent
	public static void onFluffsInteract(PlayerInteractEvent.EntityInteract event) {
		// Only a main-hand interaction by a server player with the flagged cat counts, and only
		// when QuestDialogue.interactWithFluffs reports it handled the interaction. Otherwise the
		// event continues unchanged.
		if (event.getHand() != InteractionHand.MAIN_HAND
				|| !(event.getTarget() instanceof Cat cat)
				|| !cat.getPersistentData().getBoolean(FLUFFS_TAG)
				|| !(event.getEntity() instanceof ServerPlayer player)
				|| !QuestDialogue.interactWithFluffs(player)) {
			return;
		}
		// Cancelling with a SUCCESS result stops the default entity interaction from also running.
		event.setCancellationResult(InteractionResult.SUCCESS);
		event.setCanceled(true);
	}

	/**
	 * Tries, in order, to summon the kitten as a pet, to put it in the inventory, and finally to
	 * drop it at the player. Inventory.add can place part of a stack and leave the rest in
	 * kittenItem, which is why the drop also requires a non-empty stack. broadcastChanges then
	 * syncs the open menu.
	 */
	public static void grantGertrudesKitten(ServerPlayer player) {
		ItemStack kittenItem = BossPetItem.createReward(OsrsGeneratedContent.GERTRUDES_KITTEN_PET_ITEM.get(),
				player.registryAccess());
		GertrudesCatCompanion.prepareReward(player, kittenItem);
		if (!BossPetItem.summonPet(player, kittenItem) && !player.getInventory().add(kittenItem)
				&& !kittenItem.isEmpty()) {
			player.drop(kittenItem, false);
		}
		player.containerMenu.broadcastChanges();
	}

	private static void maintainNpc(ServerLevel level,
			OsrsMapData data,
			QuestNpc definition,
			List<OsrsNpcEntity> loadedNpcs) {
		BlockPos horizontal = horizontal(definition.osrsX(), definition.osrsY());
		ChunkPos chunk = new ChunkPos(horizontal);
		// Nothing spawns or moves until the home chunk is loaded and known to
		// OsrsMapChunkSavedData. A skipped definition is simply retried on a later pass.
		if (!ready(level, chunk)) {
			return;
		}
		double floor = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
				data, definition.plane(), horizontal.getX(), horizontal.getZ());
		// A non-finite floor means no collision height is available yet for this tile, so the
		// definition waits.
		if (!Double.isFinite(floor)) {
			return;
		}
		Vec3 home = new Vec3(horizontal.getX() + 0.5, floor, horizontal.getZ() + 0.5);
		// An entity carrying this id with a different type from the definition's supplier is
		// discarded. Discarding marks it removed, so the isRemoved filter below excludes it.
		for (OsrsNpcEntity npc : loadedNpcs) {
			if (definition.id().equals(npc.getPersistentData().getString(NPC_TAG))
					&& npc.getType() != definition.type().get()) {
				npc.discard();
			}
		}
		// Sorting by squared distance to home makes the nearest copy the keeper. Every other copy
		// is discarded below.
		List<OsrsNpcEntity> matches = loadedNpcs.stream()
				.filter(npc -> !npc.isRemoved())
				.filter(npc -> definition.id().equals(npc.getPersistentData().getString(NPC_TAG)))
				.sorted(Comparator.comparingDouble(npc -> npc.distanceToSqr(home)))
				.toList();
		if (matches.isEmpty()) {
			// create can return null. Then nothing spawns this pass.
			OsrsNpcEntity keeper = definition.type().get().create(level);
			if (keeper == null) {
				return;
			}
			keeper.moveTo(home.x, home.y, home.z, definition.yaw(), 0.0F);
			// finalizeSpawn runs before configureNpc, so the definition's name, scale and flags
			// are applied after any spawn defaults.
			keeper.finalizeSpawn(level, level.getCurrentDifficultyAt(horizontal), MobSpawnType.STRUCTURE, null);
			configureNpc(keeper, definition, home);
			level.addFreshEntity(keeper);
			// The new keeper is recorded in the shared list so later steps in this pass see it.
			loadedNpcs.add(keeper);
			return;
		}
		OsrsNpcEntity keeper = matches.getFirst();
		for (int index = 1; index < matches.size(); index++) {
			matches.get(index).discard();
		}
		configureNpc(keeper, definition, home);
	}

	/**
	 * Runs on every pass, so a changed name, invulnerability or AI flag is restored within one
	 * interval. The NPC is teleported when its squared distance exceeds 16 (over 4 blocks) or its
	 * height differs by more than 6. For example, an NPC 5 blocks away (25 > 16) is moved, while
	 * one 3 blocks away (9) keeps wandering.
	 */
	private static void configureNpc(OsrsNpcEntity npc, QuestNpc definition, Vec3 home) {
		npc.setCustomName(Component.literal(definition.name()));
		npc.setCustomNameVisible(true);
		npc.setPersistenceRequired();
		npc.setCanPickUpLoot(false);
		npc.setInvulnerable(definition.invulnerable());
		npc.setNoAi(false);
		npc.setArenaScale(definition.scale());
		npc.getPersistentData().putString(NPC_TAG, definition.id());
		// By default the role equals the display name. Only entries that pass a ninth argument
		// differ.
		npc.getPersistentData().putString(ROLE_TAG, definition.role());
		BlockPos blockHome = BlockPos.containing(home);
		npc.restrictTo(blockHome, WANDER_RADIUS);
		if (npc.distanceToSqr(home) > 16.0
				|| Math.abs(npc.getY() - home.y) > 6.0) {
			npc.getNavigation().stop();
			npc.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
			npc.moveTo(home.x, home.y, home.z, definition.yaw(), 0.0F);
		}
	}

	/**
	 * Any flagged cat in the dimension counts, wherever it is. The list built in onServerTick is
	 * sorted in place, the nearest cat is kept and all others are discarded. A new cat is not
	 * added to the list.
	 */
	static void maintainFluffs(ServerLevel level, OsrsMapData data, List<Cat> loadedCats) {
		BlockPos horizontal = horizontal(FLUFFS.osrsX(), FLUFFS.osrsY());
		ChunkPos chunk = new ChunkPos(horizontal);
		if (!ready(level, chunk)) {
			return;
		}
		double floor = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
				data, FLUFFS.plane(), horizontal.getX(), horizontal.getZ());
		if (!Double.isFinite(floor)) {
			return;
		}
		Vec3 home = new Vec3(horizontal.getX() + 0.5, floor, horizontal.getZ() + 0.5);
		loadedCats.sort(Comparator.comparingDouble(cat -> cat.distanceToSqr(home)));
		if (loadedCats.isEmpty()) {
			Cat keeper = EntityType.CAT.create(level);
			if (keeper == null) {
				return;
			}
			keeper.moveTo(home.x, home.y, home.z, FLUFFS.yaw(), 0.0F);
			// Configuring both before and after finalizeSpawn puts the flag, name and position on
			// the cat early. They are then reasserted over whatever finalizeSpawn changes.
			configureFluffs(keeper, home);
			keeper.finalizeSpawn(level, level.getCurrentDifficultyAt(horizontal), MobSpawnType.STRUCTURE, null);
			configureFluffs(keeper, home);
			level.addFreshEntity(keeper);
			return;
		}
		Cat keeper = loadedCats.getFirst();
		for (int index = 1; index < loadedCats.size(); index++) {
			loadedCats.get(index).discard();
		}
		configureFluffs(keeper, home);
	}

	/**
	 * With AI off the cat stays where it is placed, so the snap-back thresholds are tighter than
	 * for NPCs: more than 2 blocks (squared distance over 4) or more than 3 blocks of height.
	 */
	private static void configureFluffs(Cat cat, Vec3 home) {
		cat.getPersistentData().putBoolean(FLUFFS_TAG, true);
		cat.setCustomName(Component.literal("Fluffs"));
		cat.setCustomNameVisible(true);
		cat.setPersistenceRequired();
		cat.setInvulnerable(true);
		cat.setNoAi(true);
		if (cat.distanceToSqr(home) > 4.0 || Math.abs(cat.getY() - home.y) > 3.0) {
			cat.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
			cat.moveTo(home.x, home.y, home.z, FLUFFS.yaw(), 0.0F);
		}
	}

	private static void maintainAnimal(ServerLevel level,
			OsrsMapData data,
			QuestAnimal definition,
			List<Mob> loadedAnimals) {
		BlockPos horizontal = horizontal(definition.osrsX(), definition.osrsY());
		ChunkPos chunk = new ChunkPos(horizontal);
		if (!ready(level, chunk)) {
			return;
		}
		double floor = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
				data, definition.plane(), horizontal.getX(), horizontal.getZ());
		if (!Double.isFinite(floor)) {
			return;
		}
		Vec3 home = new Vec3(horizontal.getX() + 0.5, floor, horizontal.getZ() + 0.5);
		// isAlive is used here rather than isRemoved, so a dying animal no longer counts. A
		// replacement can spawn on the same pass it is killed.
		List<Mob> matches = loadedAnimals.stream()
				.filter(LivingEntity::isAlive)
				.filter(animal -> definition.id().equals(animal.getPersistentData().getString(ANIMAL_TAG)))
				.sorted(Comparator.comparingDouble(animal -> animal.distanceToSqr(home)))
				.toList();
		if (matches.isEmpty()) {
			net.minecraft.world.entity.Mob keeper = definition.type().create(level);
			if (keeper == null) {
				return;
			}
			keeper.moveTo(home.x, home.y, home.z, 0.0F, 0.0F);
			keeper.finalizeSpawn(level, level.getCurrentDifficultyAt(horizontal), MobSpawnType.STRUCTURE, null);
			// The final argument marks the spawn as fresh, which only affects the chicken egg
			// timer in configureAnimal.
			configureAnimal(level, keeper, definition, home, true);
			level.addFreshEntity(keeper);
			loadedAnimals.add(keeper);
		} else {
			net.minecraft.world.entity.Mob keeper = matches.getFirst();
			for (int index = 1; index < matches.size(); index++) {
				matches.get(index).discard();
			}
			configureAnimal(level, keeper, definition, home, false);
		}
	}

	/**
	 * Re-tags and leashes the animal on every pass, with a radius of WANDER_RADIUS + 2 = 5. Sheep
	 * are forced back to white each time.
	 */
	private static void configureAnimal(ServerLevel level,
			net.minecraft.world.entity.Mob animal,
			QuestAnimal definition,
			Vec3 home,
			boolean freshlySpawned) {
		animal.getPersistentData().putString(ANIMAL_TAG, definition.id());
		animal.setPersistenceRequired();
		animal.setCanPickUpLoot(false);
		animal.restrictTo(BlockPos.containing(home), WANDER_RADIUS + 2);
		if (freshlySpawned && animal instanceof Chicken chicken) {
			// Let a freshly spawned chicken lay its first egg soon.
			chicken.eggTime = 100;
		}
		if (animal instanceof Sheep sheep) {
			sheep.setColor(DyeColor.WHITE);
			// A zero value means no shearing time has been recorded, because getLong returns 0 for
			// a missing key. Example: first seen sheared at game time 1000, so 1000 is stored. At
			// 1560 the difference is 560 and the sheep stays sheared. At 1600 the difference
			// reaches 600, the wool regrows and the key is removed.
			if (sheep.isSheared()) {
				long shearedAt = sheep.getPersistentData().getLong(SHEARED_AT_TAG);
				if (shearedAt == 0L) {
					sheep.getPersistentData().putLong(SHEARED_AT_TAG, level.getGameTime());
				} else if (level.getGameTime() - shearedAt >= SHEEP_REGROW_TICKS) {
					sheep.setSheared(false);
					sheep.getPersistentData().remove(SHEARED_AT_TAG);
				}
			} else {
				// Clearing the key on an unsheared sheep makes the next shearing start a fresh
				// timer.
				sheep.getPersistentData().remove(SHEARED_AT_TAG);
			}
		}
		// The squared comparison against 49 means an animal more than 7 blocks away, or more than
		// 6 blocks off in height, is pulled home. It keeps its current facing.
		double maxDistance = 7.0;
		if (animal.distanceToSqr(home) > maxDistance * maxDistance
				|| Math.abs(animal.getY() - home.y) > 6.0) {
			animal.getNavigation().stop();
			animal.setDeltaMovement(Vec3.ZERO);
			animal.moveTo(home.x, home.y, home.z, animal.getYRot(), 0.0F);
		}
	}

	/**
	 * Only x and z matter: OSRS x becomes the Minecraft x centre and OSRS y becomes the Minecraft
	 * z centre. The y of 0 is a placeholder, since callers use this position only for the chunk
	 * and floor lookup.
	 */
	private static BlockPos horizontal(int osrsX, int osrsY) {
		return new BlockPos(OsrsMapData.minecraftCenterX(osrsX), 0, OsrsMapData.minecraftCenterZ(osrsY));
	}

	/**
	 * Both conditions must hold: the chunk is loaded in the level, and its position is recorded in
	 * the server's OsrsMapChunkSavedData.
	 */
	private static boolean ready(ServerLevel level, ChunkPos chunk) {
		return level.hasChunk(chunk.x, chunk.z)
				&& OsrsMapChunkSavedData.get(level.getServer()).contains(chunk);
	}

	/**
	 * The entity type is held as a Supplier and resolved with get() on each maintenance pass, not
	 * when the list is built. Both shorter constructors set invulnerable to true. The
	 * eight-argument one also uses the name as the role. No entry in QUEST_NPCS passes
	 * invulnerable directly.
	 */
	private record QuestNpc(String id,
			Supplier<? extends EntityType<? extends OsrsNpcEntity>> type,
			String name,
			int osrsX,
			int osrsY,
			int plane,
			float yaw,
			float scale,
			String role,
			boolean invulnerable) {
		private QuestNpc(String id,
				Supplier<? extends EntityType<? extends OsrsNpcEntity>> type,
				String name,
				int osrsX,
				int osrsY,
				int plane,
				float yaw,
				float scale) {
			this(id, type, name, osrsX, osrsY, plane, yaw, scale, name, true);
		}

		private QuestNpc(String id,
				Supplier<? extends EntityType<? extends OsrsNpcEntity>> type,
				String name,
				int osrsX,
				int osrsY,
				int plane,
				float yaw,
				float scale,
				String role) {
			this(id, type, name, osrsX, osrsY, plane, yaw, scale, role, true);
		}
	}

	/**
	 * Only the position and facing are stored, with no entity type, because this target is used
	 * only for the single cat.
	 */
	private record QuestTarget(int osrsX, int osrsY, int plane, float yaw) {
	}

	/**
	 * The vanilla entity type is stored directly, with no Supplier. maintainAnimal calls create on
	 * it to spawn replacements.
	 */
	private record QuestAnimal(String id, EntityType<? extends Mob> type, int osrsX, int osrsY, int plane) {
	}
}
