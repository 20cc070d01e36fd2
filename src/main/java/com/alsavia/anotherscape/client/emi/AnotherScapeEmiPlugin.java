/*
 * Registers five EMI categories and fills them with display-only entries showing where items come
 * from. The sources are the bundled arena chest tiers, the slayer rare reward table, each
 * cataloged NPC's drops, each clue tier's casket rewards, and three raids. Every entry is an
 * ItemSourceEmiRecipe pairing one source stack with one output. Loot-table sources are resolved
 * through BundledChestLoot, which reads table JSON from the mod's own resources. Recipe ids share
 * the anotherscape namespace, so each path combines the category, the source, and either the
 * reward id or a running index to keep ids distinct.
 */
package com.alsavia.anotherscape.client.emi;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidRewards;
import com.alsavia.anotherscape.item.ClueTier;
import com.alsavia.anotherscape.item.RewardCasketItem;
import com.alsavia.anotherscape.loot.NpcLootTableCatalog;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.skill.SlayerTaskSystem;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@EmiEntrypoint
public final class AnotherScapeEmiPlugin implements EmiPlugin {
	/**
	 * NPC id paths skipped in the drop loop below, so these raid bosses and their parts get no NPC
	 * drop entries.
	 */
	private static final Set<String> RAID_REWARD_NPCS = Set.of(
			"great_olm",
			"great_olm_head",
			"great_olm_left_hand",
			"great_olm_right_hand",
			"tumekens_warden",
			"elidinis_warden",
			"damaged_tumekens_warden",
			"damaged_elidinis_warden",
			"warden_obelisk",
			"warden_energy_siphon",
			"warden_core",
			"warden_zebak_phantom",
			"warden_akkha_phantom",
			"warden_kephri_phantom",
			"warden_baba_phantom",
			"verzik",
			"verzik_phase1",
			"verzik_phase2",
			"verzik_phase3",
			"verzik_pillar");

	@Override
	public void register(EmiRegistry registry) {
		// NPC drops and slayer rewards both use the iron sword icon; the clue category uses a
		// medium casket.
		EmiRecipeCategory npcDrops = new EmiRecipeCategory(
			id("npc_drops"),
			EmiStack.of(Items.IRON_SWORD));
		EmiRecipeCategory clueRewards = new EmiRecipeCategory(
			id("clue_rewards"),
			EmiStack.of(ModItems.rewardCasket(ClueTier.MEDIUM).get()));
		EmiRecipeCategory raidRewards = new EmiRecipeCategory(
			id("raid_rewards"),
			EmiStack.of(Items.CHEST));
		EmiRecipeCategory chestLoot = new EmiRecipeCategory(
			id("chest_loot"),
			EmiStack.of(Items.BARREL));
		EmiRecipeCategory slayerRewards = new EmiRecipeCategory(
			id("slayer_rewards"),
			EmiStack.of(Items.IRON_SWORD));

		registry.addCategory(npcDrops);
		registry.addCategory(clueRewards);
		registry.addCategory(raidRewards);
		registry.addCategory(chestLoot);
		registry.addCategory(slayerRewards);

		// Each tier name maps to chests/osrs_arena_<tier>. For example, "rare" gives
		// chests/osrs_arena_rare and gets the location hint instead of the generic random-loot
		// line.
		for (String tier : BundledChestLoot.TIERS) {
			addLootTableSources(
				registry,
				chestLoot,
				"chest_loot/" + tier,
				BundledChestLoot.tableId(tier),
				Component.translatable("emi.anotherscape.chest." + tier),
				new ItemStack(Items.CHEST),
				Component.translatable("emi.anotherscape.possible_chest_loot"),
				List.of(
					Component.translatable("emi.anotherscape.open_tier_chest"),
					Component.translatable(tier.equals("rare")
						? "emi.anotherscape.rare_chest_locations"
						: "emi.anotherscape.random_loot")));
		}

		// The slayer rare reward table goes through the same bundled-JSON path as chest loot, with
		// the task book as its source icon.
		addLootTableSources(
			registry,
			slayerRewards,
			"slayer_rewards/task",
			SlayerTaskSystem.rareRewardTableId(),
			Component.translatable("emi.anotherscape.slayer_task"),
			new ItemStack(ModItems.COMBAT_TASK_BOOK.get()),
			Component.translatable("emi.anotherscape.possible_slayer_reward"),
			List.of(
				Component.translatable("emi.anotherscape.complete_slayer_task"),
				Component.translatable("emi.anotherscape.slayer_reward_roll")));

		for (NpcLootTableCatalog.NpcEntry npc : NpcLootTableCatalog.npcEntries()) {
			if (RAID_REWARD_NPCS.contains(npc.id().getPath())) {
				continue;
			}
			// The source icon is the item anotherscape:<npc path>_spawn_egg. If no such item is
			// registered, stack() returns an empty stack and the source slot shows empty.
			ItemStack source = stack(id(npc.id().getPath() + "_spawn_egg"));
			// Ids use the NPC path plus the drop's position, so they stay distinct even when two
			// drops share an item.
			int index = 0;
			for (OsrsNpcDrops.DisplayDrop drop : npc.drops()) {
				// A drop of exactly 5 shows "5", while min 1 and max 3 shows "1-3".
				String amount = drop.minCount() == drop.maxCount()
					? Integer.toString(drop.minCount())
					: drop.minCount() + "-" + drop.maxCount();
				registry.addRecipe(new ItemSourceEmiRecipe(
					npcDrops,
					id("/npc_drops/" + npc.id().getPath() + "/" + index++),
					Component.literal(npc.name()),
					source,
					drop.stack(),
					false,
					Component.translatable("emi.anotherscape.npc_drop", amount),
					List.of(
						Component.translatable("emi.anotherscape.defeat_npc"),
						Component.literal(drop.note()))));
			}
		}

		for (ClueTier tier : ClueTier.values()) {
			ItemStack casket = new ItemStack(ModItems.rewardCasket(tier).get());
			// Each casket is also registered as a workstation for the clue category.
			registry.addWorkstation(clueRewards, EmiStack.of(casket));
			for (ResourceLocation rewardId : RewardCasketItem.possibleRewardIds(tier)) {
				ItemStack reward = stack(rewardId);
				// Reward ids that are not registered items are skipped instead of showing an empty
				// output.
				if (reward.isEmpty()) {
					continue;
				}
				registry.addRecipe(new ItemSourceEmiRecipe(
					clueRewards,
					id("/clue_rewards/" + tier.id() + "/" + rewardId.getNamespace() + "/" + rewardId.getPath()),
					casket.getHoverName(),
					casket,
					reward,
					true,
					Component.translatable("emi.anotherscape.possible_casket_reward"),
					List.of(
						Component.translatable("emi.anotherscape.clue_rolls",
							tier.minimumRewardRolls(), tier.maximumRewardRolls()),
						Component.translatable("emi.anotherscape.clue_coins",
							tier.minimumCoins(), tier.maximumCoins()))));
			}
		}

		for (RaidDestination raid : List.of(
				RaidDestination.CHAMBERS_OF_XERIC,
				RaidDestination.THEATRE_OF_BLOOD,
				RaidDestination.TOMBS_OF_AMASCUT)) {
			// The index restarts per raid because the raid id is already part of the recipe path.
			int index = 0;
			for (ItemStack reward : RaidRewards.possibleRewards(raid)) {
				registry.addRecipe(new ItemSourceEmiRecipe(
					raidRewards,
					id("/raid_rewards/" + raid.raidId() + "/" + index++),
					raid.displayName(),
					new ItemStack(Items.CHEST),
					reward,
					false,
					Component.translatable("emi.anotherscape.possible_raid_reward"),
					List.of(
						Component.translatable("emi.anotherscape.complete_raid"),
						Component.translatable(raid == RaidDestination.TOMBS_OF_AMASCUT
							? "emi.anotherscape.toa_chance"
							: "emi.anotherscape.raid_chance"))));
			}
		}
	}

	private static void addLootTableSources(
			EmiRegistry registry,
			EmiRecipeCategory category,
			String path,
			ResourceLocation tableId,
			Component title,
			ItemStack source,
			Component description,
			List<Component> details) {
		// The list has no duplicate ids, so the path plus reward id yields distinct recipe ids
		// within one call.
		for (ResourceLocation rewardId : BundledChestLoot.possibleRewardIds(tableId)) {
			ItemStack reward = stack(rewardId);
			if (!reward.isEmpty()) {
				registry.addRecipe(new ItemSourceEmiRecipe(
					category,
					id("/" + path + "/" + rewardId.getNamespace() + "/" + rewardId.getPath()),
					title,
					source,
					reward,
					false,
					description,
					details));
			}
		}
	}

	/**
	 * Unknown ids give ItemStack.EMPTY instead of throwing; callers check isEmpty where that
	 * matters.
	 */
	private static ItemStack stack(ResourceLocation id) {
		return BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
	}
}
