package com.alsavia.anotherscape;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Each SavedData class of the project, through its own save and load. */
class SavedDataTest {
	private static final String A = "\"00000000-0000-0001-0000-000000000002\"", B = "\"00000000-0000-0003-0000-000000000004\"";
	private static final String UUID_A = "[I;0,1,0,2]", UUID_B = "[I;0,3,0,4]";
	private static final String STACK = "{id:\"minecraft:diamond\",count:2}";
	private static final String RUN = "{Key:\"k\",Active:1b,CompletionLocked:1b,Wave:5,WaveSpawned:1b,DelayTicks:3,EmptyTicks:2}";

	/** A stored tag of each class, in the form its save writes: load then save must give every field back. */
	private static final Map<String, String> STORED = new LinkedHashMap<>();
	static {
		STORED.put("structure.FlatBuildGround", "{PlayerPlacements:[L;5L,9L]}");
		STORED.put("quest.QuestResetSavedData", "{Epoch:3L}");
		STORED.put("world.MotherlodeMachineData", "{Flow:40L,Broken:2,UntilBreak:80}");
		STORED.put("world.osrs.OsrsUnderwaterStructures$Progress", "{FinishedSites:[L;7L]}");
		STORED.put("world.osrs.OsrsMapChunkSavedData", "{MaterializedChunks:[L;11L,12L],HerbPatchesDisabledV2:[L;4L]}");
		STORED.put("world.osrs.OsrsResourceRespawnSavedData", "{Respawns:[{ResourcePos:5L,Kind:\"TREE\",AssetAnchor:6L,ReadyAt:100L}],"
				+ "TreeHarvests:[{ResourcePos:8L,Kind:\"OAK\",Harvested:2}]}");
		STORED.put("world.osrs.RedwoodGatheringData", "{Bark:[{Node:3L,Harvested:1,ReadyAt:50L}]}");
		STORED.put("world.SpawnHubGarden$Progress", "{Version:1,Group:0,Column:3,Skipped:4}");
		STORED.put("world.SpawnHubDailyBoardPlaza$Progress", "{Installed:1b}");
		STORED.put("world.WorldSpawnHubSavedData", "{Origin:64L,DedicatedSpawnWorld:1b,NextPlacement:3,Complete:1b,BuildVersion:6,"
				+ "EnhancementVersion:2,NextEnhancement:1,EnhancementComplete:1b,RunecraftingDungeonVersion:1,RunecraftingDungeonComplete:1b,"
				+ "ArmorGallerySignature:\"sig\"}");
		STORED.put("poh.PlayerOwnedHouseSavedData", "{Assignments:[{Owner:" + A + ",X:192,Z:-384}],"
				+ "PetHouses:[{Owner:" + UUID_A + ",Pets:[{Id:" + UUID_B + ",Stack:" + STACK + ",X:1,Y:2,Z:3}]}]}");
		STORED.put("arena.ColosseumSavedData", "{Runs:[{Dimension:\"minecraft:overworld\",Origin:77L,Wave:3,Phase:\"COUNTDOWN\",NextActionTick:5L,"
				+ "EmptyTicks:1,WaveSpawned:1b,Owner:" + A + ",Mutations:[I;1,0,0,0,0,0,0],Choices:[I;2,3,-1],Molten:[L;9L]}]}");
		STORED.put("arena.RaidPlacementSavedData", "{Placements:[{RaidId:\"cox\",Dimension:\"minecraft:overworld\",X:1,Y:2,Z:3,SavedSchematic:1b}]}");
		STORED.put("arena.InfernoEncounterSavedData", "{Runs:[" + RUN + "]}");
		STORED.put("arena.FightCavesEncounterSavedData", "{Runs:[" + RUN + "]}");
		STORED.put("arena.CoxRaidRunSavedData", "{Run:" + UUID_A + ",SpawnedSlots:{\"1\":3},DefeatedSlots:{\"2\":1},LegacyRoster:1b}");
		STORED.put("economy.GroupBankStorage", "{Banks:[{Group:" + A + ",UnlockedPages:5,MemberPages:1,"
				+ "Pages:[{Index:0,Items:[{Slot:0b,id:\"minecraft:diamond\",count:5}]},{Index:1,Items:[]},{Index:2,Items:[]},{Index:3,Items:[]},"
				+ "{Index:4,Items:[{Slot:3b,id:\"minecraft:stone\",count:1}]}]}]}");
		STORED.put("economy.TreehouseDailyDeals", "{DiscountedRows:[\"super_restore\",\"rune_scimitar\"],LastDayTime:40L}");
		STORED.put("economy.GrandExchangeData", "{NextOfferId:2,Offers:[{Id:1,SellerId:" + A + ",SellerName:\"Seller\",Offered:" + STACK
				+ ",Requested:{id:\"minecraft:emerald\",count:3}}],Mailboxes:[{Owner:" + B + ",Stacks:[" + STACK + "]}]}");
		STORED.put("item.PortalGunEndpointData", "{Owners:[{Owner:" + UUID_A + ",Blue:{Dimension:\"minecraft:overworld\",Position:12L,PortalId:"
				+ UUID_B + ",Variant:\"pbody\",Created:9L}}]}");
		STORED.put("entity.BoatRecoverySavedData", "{Wrecks:[{Boat:" + UUID_A + ",Owner:" + UUID_B + ",Kind:\"skiff\",Name:\"Gull\","
				+ "Vessel:{Hull:2},Cannons:[{Left:1b}]}]}");
		STORED.put("entity.BoatCallSavedData", "{Boats:[{Boat:" + UUID_A + ",Owner:" + UUID_B + ",Dimension:\"minecraft:overworld\","
				+ "X:1.5d,Y:64.0d,Z:-2.5d,Yaw:90.0f,Kind:\"skiff\",Name:\"Gull\"}]}");
		STORED.put("death.DeathItemStorage", "{Owners:[{Owner:" + UUID_A + ",Items:[" + STACK + "]}]}");
		STORED.put("rift.PublicRiftSavedData", "{Rotation:2,Cooldown:100,Balances:[{Player:" + UUID_A + ",Marks:5,Coins:7L,"
				+ "Loot:[{Item:\"minecraft:diamond\",Count:2L}]}]}");
		STORED.put("player.PlayerIdentitySavedData", "{NicknameClaims:[{Nickname:\"bob\",Owner:" + A + "},{Nickname:\"old\",Owner:" + A + "}],ActiveNicknames:[{Owner:" + A
				+ ",Nickname:\"Bob\"}],FallenIronmen:[" + B + "],MainAccounts:[" + A + "],FallenMains:[" + A + "]}");
		STORED.put("player.PlayerJoinSavedData", "{Players:[{PlayerId:" + A + ",PlayerName:\"Player\",FirstJoinedAt:1L,LastJoinedAt:2L,JoinCount:3}]}");
		STORED.put("player.GroupIronmanSavedData", "{Groups:[{Id:" + B + ",Name:\"Team\",Leader:" + A + ",Hardcore:0b,Formed:1b,Lives:0,"
				+ "Members:[{Id:" + A + ",Name:\"Lead\"}]}],Invitations:[{Player:\"00000000-0000-0005-0000-000000000006\",Group:" + B + "}]}");
		STORED.put("skill.OsrsAccountLinkSavedData", "{Links:[{Player:" + A + ",Account:\"zezima\"}]}");
		STORED.put("leaderboard.LeaderboardSavedData", "{Players:[{Id:" + A + ",Name:\"Player\",Scores:{overall:5L}}]}");
	}

	@Test
	void storedTagsOfEverySavedDataClassSurviveLoadAndSave() {
		MinecraftServer server = StartedHost.server();
		List<Executable> checks = new ArrayList<>();
		STORED.forEach((type, text) -> checks.add(() -> {
			CompoundTag stored = TagParser.parseTag(text);
			CompoundTag saved = reload(Class.forName("com.alsavia.anotherscape." + type), stored.copy(), server.registryAccess());
			for (String key : stored.getAllKeys()) assertEquals(stored.get(key), saved.get(key), () -> type + " " + key + " in " + saved);
		}));
		assertAll(checks);
	}

	private static CompoundTag reload(Class<?> type, CompoundTag stored, HolderLookup.Provider registries) throws Exception {
		Method load = type.getDeclaredMethod("load", CompoundTag.class, HolderLookup.Provider.class);
		load.setAccessible(true);
		return ((SavedData) load.invoke(null, stored, registries)).save(new CompoundTag(), registries);
	}
}
