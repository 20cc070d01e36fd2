/*
 * Runs two death cases on the host server. In the first, a goblin kills a one-health player
 * carrying seven lobsters, and the respawn command replaces the player object. The test then waits
 * for the hub's Death NPC, opens its menu, takes the lobsters back with a shift-click and finds
 * that a stick cannot be put in. In the second, a pet is summoned and the inventory filled; the
 * player logs out, dies, logs out on the death screen and respawns, and the pet's item then
 * arrives.
 */
package com.alsavia.anotherscape.death;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static com.alsavia.anotherscape.StartedHost.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.prayer.PrayerStatePayload;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import host.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A player killed by a goblin, respawned by the death screen's Respawn button, and Death in the hub. */
class DeathAndRespawnTest {
	@Test
	void deathHoldsAKilledPlayersItemsInTheHubAndHandsThemBack() {
		ServerPlayer player = join("Dies");
		ServerLevel overworld = player.getServer().overworld();
		player.teleportTo(overworld, 1300.5, 70, 1300.5, 0, 0);
		Item lobster = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "lobster"));
		player.getInventory().add(new ItemStack(lobster, 7));
		// The assertions below expect 1200 prayer experience to give Prayer level 10.
		SkillProgress.addExperience(player, "prayer", 1200);
		// Health is set to 1 so the goblin's attacks finish the player within the 300-tick limit.
		player.setHealth(1.0F);
		OsrsNpcEntity goblin = (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "goblin_2485")).create(overworld);
		goblin.moveTo(1302.5, 70, 1300.5, 0, 0);
		overworld.addFreshEntity(goblin);
		goblin.setTarget(player);
		// Ticks until the player dies, at most 300 times. The goblin is then discarded so it is
		// gone before the respawn.
		for (int i = 0; i < 300 && player.isAlive(); i++) Launcher.tick();
		goblin.discard();
		assertFalse(player.isAlive());

		// `respawn` runs the respawn the death screen's button requests and returns what the
		// player was told.
		String told = run(player, "respawn");
		// Respawning builds a new ServerPlayer, which the connection's player field now holds, so
		// every later step uses that object and not the dead one.
		ServerPlayer respawned = player.connection.player;
		assertNotSame(player, respawned);
		assertEquals(respawned, player.getServer().getPlayerList().getPlayer(player.getUUID()));
		assertEquals(SpawnHubDimension.SPAWN_LEVEL, respawned.level().dimension());
		assertTrue(told.contains("Death is holding your dropped items at the spawn hub."), told);
		// The prayer orb is synced with the Prayer level the new player carries.
		PrayerStatePayload prayer = (PrayerStatePayload) sent(respawned).stream().filter(PrayerStatePayload.class::isInstance).reduce((first, last) -> last).orElseThrow();
		assertEquals(10, prayer.maximum());
		assertEquals(10, prayer.level());

		ServerLevel hub = respawned.serverLevel();
		OsrsNpcEntity death = null;
		// Ticks at most 4000 times, scanning the hub each tick for the NPC whose spawn hub role in
		// persistent data equals GravestoneData.DEATH_ROLE.
		for (int i = 0; i < 4000 && death == null; i++) {
			Launcher.tick();
			for (Entity entity : hub.getAllEntities()) {
				if (entity instanceof OsrsNpcEntity npc && GravestoneData.DEATH_ROLE.equals(npc.getPersistentData().getString("anotherscapeSpawnHubRole"))) death = npc;
			}
		}
		// One block east of Death with yaw 90 puts the player beside the NPC for interactOn, which
		// opens Death's menu.
		respawned.teleportTo(hub, death.getX() + 1, death.getY(), death.getZ(), 90, 0);
		respawned.interactOn(death, InteractionHand.MAIN_HAND);
		// QUICK_MOVE with button 0 is a shift-click, which moves the whole stack of seven lobsters
		// from Death's slot into the inventory.
		Slot held = respawned.containerMenu.slots.stream().filter(slot -> slot.getItem().is(lobster)).findFirst().orElseThrow();
		respawned.connection.handleContainerClick(respawned.containerMenu.containerId, held.index, 0, ClickType.QUICK_MOVE);
		assertEquals(7, respawned.getInventory().countItem(lobster));
		// Death's chest hands back and takes nothing in.
		respawned.getInventory().add(new ItemStack(Items.STICK));
		Slot stick = respawned.containerMenu.slots.stream().filter(slot -> slot.getItem().is(Items.STICK)).findFirst().orElseThrow();
		respawned.connection.handleContainerClick(respawned.containerMenu.containerId, stick.index, 0, ClickType.QUICK_MOVE);
		assertEquals(1, respawned.getInventory().countItem(Items.STICK));
	}

	@Test
	void aPetQueuedForAFullInventoryWaitsThroughALogoutOnTheDeathScreenAndReachesTheRespawnedPlayer() {
		ServerPlayer player = join("PetMourner");
		player.teleportTo(player.getServer().overworld(), 1400.5, 70, 1400.5, 0, 0);
		Item orphan = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "abyssal_orphan"));
		player.getInventory().clearContent();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(orphan));
		// Using the orphan summons the pet. Every main inventory slot is then filled with 64
		// stone, so the item has nowhere to go.
		player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
		for (int slot = 0; slot < player.getInventory().items.size(); slot++) player.getInventory().items.set(slot, new ItemStack(Items.STONE, 64));
		// Logging out with a full inventory queues the summoned pet's item.
		player.connection.disconnect(Component.literal("Left"));
		// Rejoining under the same name loads the saved player. Killing it and disconnecting at
		// once leaves it logged out on the death screen.
		ServerPlayer back = join("PetMourner");
		back.kill();
		assertFalse(back.isAlive());
		back.connection.disconnect(Component.literal("Left from the death screen"));
		// A third join finds the player still dead, so `respawn` is run on it. Forty ticks then
		// give the queued pet item time to reach the new player object.
		ServerPlayer dead = join("PetMourner");
		run(dead, "respawn");
		ServerPlayer respawned = dead.connection.player;
		for (int i = 0; i < 40; i++) Launcher.tick();
		assertEquals(1, respawned.getInventory().countItem(orphan));
	}
}
