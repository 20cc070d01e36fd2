/*
 * Writes a stored tag for each of ten saved data classes, plus one Group Ironman file, into a
 * temporary world, starts a fresh server over it and loads every class through its own get.
 * SavedDataFiles.assertSavedBack then deletes the stored files, marks the loaded data dirty,
 * saves, and compares each stored key with the file the save writes. STORED is both the files
 * written and the expected output, so a field that a class drops or renames fails the test.
 */
package com.alsavia.anotherscape;

import static com.alsavia.anotherscape.SavedDataFiles.A;
import static com.alsavia.anotherscape.SavedDataFiles.B;
import static com.alsavia.anotherscape.SavedDataFiles.STACK;
import static com.alsavia.anotherscape.SavedDataFiles.UUID_A;
import static com.alsavia.anotherscape.SavedDataFiles.UUID_B;

import com.alsavia.anotherscape.death.DeathItemStorage;
import com.alsavia.anotherscape.economy.GrandExchangeData;
import com.alsavia.anotherscape.economy.GroupBankStorage;
import com.alsavia.anotherscape.economy.TreehouseDailyDeals;
import com.alsavia.anotherscape.entity.BoatCallSavedData;
import com.alsavia.anotherscape.entity.BoatRecoverySavedData;
import com.alsavia.anotherscape.item.PortalGunEndpointData;
import com.alsavia.anotherscape.rift.PublicRiftSavedData;
import com.alsavia.anotherscape.structure.FlatBuildGround;
import com.alsavia.anotherscape.world.MotherlodeMachineData;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The saved data classes with a public way in, loaded from a world's files and saved back as the host does. */
class SavedDataTest {
	/** A stored tag of each class, by its file, in the form its save writes: load then save must give every field back. */
	private static final Map<String, String> STORED = Map.of(
			"anotherscape_structure_ground_edits", "{PlayerPlacements:[L;5L,9L]}",
			"anotherscape_motherlode_machine", "{Flow:40L,Broken:2,UntilBreak:80}",
			"anotherscape_group_bank", "{Banks:[{Group:" + A + ",UnlockedPages:5,MemberPages:1,"
					+ "Pages:[{Index:0,Items:[{Slot:0b,id:\"minecraft:diamond\",count:5}]},{Index:1,Items:[]},{Index:2,Items:[]},{Index:3,Items:[]},"
					+ "{Index:4,Items:[{Slot:3b,id:\"minecraft:stone\",count:1}]}]}]}",
			"anotherscape_treehouse_daily_deals", "{DiscountedRows:[\"super_restore\",\"rune_scimitar\"],LastDayTime:40L}",
			"anotherscape_grand_exchange", "{NextOfferId:2,Offers:[{Id:1,SellerId:" + A + ",SellerName:\"Seller\",Offered:" + STACK
					+ ",Requested:{id:\"minecraft:emerald\",count:3}}],Mailboxes:[{Owner:" + B + ",Stacks:[" + STACK + "]}]}",
			"anotherscape_portal_gun_endpoints", "{Owners:[{Owner:" + UUID_A + ",Blue:{Dimension:\"minecraft:overworld\",Position:12L,PortalId:"
					+ UUID_B + ",Variant:\"pbody\",Created:9L}}]}",
			"anotherscape_boat_recovery", "{Wrecks:[{Boat:" + UUID_A + ",Owner:" + UUID_B + ",Kind:\"skiff\",Name:\"Gull\","
					+ "Vessel:{Hull:2},Cannons:[{Left:1b}]}]}",
			"anotherscape_boat_calls", "{Boats:[{Boat:" + UUID_A + ",Owner:" + UUID_B + ",Dimension:\"minecraft:overworld\","
					+ "X:1.5d,Y:64.0d,Z:-2.5d,Yaw:90.0f,Kind:\"skiff\",Name:\"Gull\"}]}",
			"anotherscape_death_items", "{Owners:[{Owner:" + UUID_A + ",Items:[" + STACK + "]}]}",
			"anotherscape_public_rifts", "{Rotation:2,Cooldown:100,Balances:[{Player:" + UUID_A + ",Marks:5,Coins:7L,"
					+ "Loot:[{Item:\"minecraft:diamond\",Count:2L}]}]}");

	/**
	 * One world and one save cover all ten classes, and assertAll reports every failing file
	 * together instead of stopping at the first.
	 */
	@Test
	void storedFilesOfEachSavedDataClassSurviveLoadAndSave(@TempDir Path root) throws Exception {
		// The group bank opens for a member of its Group Ironman group, whose file the world holds too.
		Map<String, String> files = new HashMap<>(STORED);
		// The group file goes into the copy only, so it is loaded but never compared. Its group Id
		// is A, the bank's Group, and its member Id is B, the player made below.
		files.put("anotherscape_group_ironman", "{Groups:[{Id:" + A + ",Name:\"Team\",Leader:" + B + ",Members:[{Id:" + B + ",Name:\"Lead\"}]}]}");
		MinecraftServer server = SavedDataFiles.world(root, files);
		// The UUID here is B without its quotes, so the player is the group's member. The group
		// bank is not in the list passed below, so this setChanged is its only marking before the
		// save, yet its deleted file must still be written back.
		GroupBankStorage.open(new ServerPlayer(server, server.overworld(), new GameProfile(UUID.fromString("00000000-0000-0003-0000-000000000004"), "Lead"),
				ClientInformation.createDefault())).setChanged();
		// The deals keep their rows within the day they were picked.
		server.overworld().setDayTime(40);
		// Java evaluates every get in this argument list before assertSavedBack runs, so each
		// class loads its stored file before any file is deleted; the deals load after the day
		// time above matches their stored LastDayTime of 40.
		SavedDataFiles.assertSavedBack(server, STORED, FlatBuildGround.get(server.overworld()), MotherlodeMachineData.get(server),
				TreehouseDailyDeals.get(server), GrandExchangeData.get(server.overworld()), PortalGunEndpointData.get(server),
				BoatRecoverySavedData.get(server), BoatCallSavedData.get(server), DeathItemStorage.get(server.overworld()), PublicRiftSavedData.get(server));
	}
}
