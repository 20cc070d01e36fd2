/*
 * Runs a timed, five-floor agility course on map plane 2. The /sepulchre command starts, reports,
 * loots and leaves the run, and tick drives it for one player. Progress lives in the player's
 * ExpansionData "Sepulchre" compound (Floor, Checkpoint, Deadline, Start, NextTrap, Hit, Looted):
 * join creates it, and tick, loot and completeFloor update it. On each tick the code checks
 * membership and the deadline, draws the next checkpoint and a flame lane, applies trap penalties,
 * and advances the checkpoint or the floor. One deadline covers all floors, so time spent on
 * coffin detours and trap hits is lost for later floors too.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Five repeatable Hallowed Sepulchre floors inspired by OSRS routes. */
public final class SepulchreActivity {
	/**
	 * Each row is one floor's route of [x, y] map coordinates, walked in order. Index 0 is the
	 * spawn point and the anchor isParticipant measures from, the last entry is the finishing
	 * checkpoint, and the entry before it is the coffin used by loot and the blue sparks. Rows are
	 * indexed by the stored Floor, 0 to 4.
	 */
	static final int[][][] ROUTES = {{{2252, 6017}, {2252, 6014}, {2251, 6014}, {2251, 6013}, {2249, 6013}, {2249, 6012}, {2244, 6012},
			{2244, 6013}, {2239, 6013}, {2239, 6010}, {2238, 6010}, {2238, 6002}, {2247, 6002}, {2256, 6002}, {2261, 6002}, {2261, 6001},
			{2262, 6001}, {2262, 5992}, {2262, 5990}, {2261, 5990}, {2261, 5989}}, {{2547, 6008}, {2547, 6013}, {2538, 6013}, {2537, 6013},
			{2537, 6014}, {2528, 6014}, {2519, 6014}, {2519, 6013}, {2515, 6013}, {2515, 6012}, {2512, 6012}, {2512, 6020}, {2506, 6020},
			{2506, 6013}, {2505, 6013}, {2505, 6004}, {2505, 5996}, {2510, 5996}, {2510, 5995}, {2511, 5995}, {2511, 5986}, {2511, 5984},
			{2520, 5984}, {2523, 5984}, {2523, 5983}, {2524, 5983}, {2524, 5980}, {2531, 5980}, {2531, 5983}},
			{{2271, 5883}, {2271, 5882}, {2262, 5882}, {2253, 5882}, {2249, 5882}, {2249, 5881}, {2247, 5881}, {2247, 5880},
					{2245, 5880}, {2245, 5879}, {2244, 5879}, {2244, 5877}, {2243, 5877}, {2243, 5868}, {2243, 5859}, {2243, 5850},
					{2244, 5850}, {2244, 5841}, {2244, 5832}, {2244, 5828}, {2245, 5828}},
			{{2397, 5857}, {2395, 5857}, {2395, 5856}, {2390, 5856}, {2390, 5859}, {2389, 5859}, {2389, 5860}, {2380, 5860}, {2380, 5869},
					{2380, 5878}, {2380, 5884}, {2371, 5884}, {2370, 5884}, {2370, 5882}, {2369, 5882}, {2369, 5873}, {2369, 5871},
					{2368, 5871}, {2368, 5870}, {2367, 5870}, {2367, 5869}, {2366, 5869}, {2366, 5862}, {2367, 5862}, {2367, 5861},
					{2368, 5861}, {2368, 5860}, {2369, 5860}, {2369, 5851}, {2369, 5847}, {2370, 5847}, {2370, 5845}, {2371, 5845},
					{2371, 5843}, {2372, 5843}, {2372, 5841}, {2373, 5841}, {2373, 5837}, {2382, 5837}, {2387, 5837}, {2387, 5836},
					{2388, 5836}, {2388, 5828}, {2393, 5828}, {2393, 5829}, {2394, 5829}},
			{{2544, 5859}, {2544, 5860}, {2550, 5860}, {2550, 5861}, {2551, 5861}, {2551, 5869}, {2550, 5869}, {2550, 5870}, {2541, 5870},
					{2532, 5870}, {2528, 5870}, {2528, 5861}, {2528, 5860}, {2527, 5860}, {2527, 5858}}};
	/**
	 * Run length in ticks; status and tick divide by 20, so this shows as 720 seconds.
	 */
	private static final long LIMIT = 14400L;

	private SepulchreActivity() {
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// Every branch needs a player source. The bare command reports status, and leave and
		// rewards are handed to AdventureEvents, with "hallowed" as the reward key.
		event.getDispatcher().register(
				Commands.literal("sepulchre")
						.requires(source -> source.isPlayer())
						.executes(context -> status(context.getSource().getPlayerOrException()))
						.then(Commands.literal("join").executes(context -> join(context.getSource().getPlayerOrException())))
						.then(Commands.literal("loot").executes(context -> loot(context.getSource().getPlayerOrException())))
						.then(Commands.literal("leave").executes(context -> AdventureEvents.leave(context.getSource().getPlayerOrException())))
						.then(Commands.literal("rewards").executes(context -> AdventureEvents.rewards(context.getSource().getPlayerOrException(), "hallowed"))));
	}

	private static int join(ServerPlayer player) {
		if (!AdventureEvents.canTravel(player)) return 0;
		if (SkillProgress.level(player, "agility") < 52) return ExpansionData.tell(player, "Hallowed Sepulchre requires 52 Agility.");
		// The return point is taken before the teleport, while the player still stands where they
		// started.
		CompoundTag origin = AdventureEvents.returnPoint(player);
		int[] start = ROUTES[0][0];
		// If the teleport fails, the run is not begun and no state is written.
		if (!OsrsMapTraversal.teleportToCoordinate(player, start[0], start[1], 2, "Hallowed Sepulchre")) return 0;
		AdventureEvents.begin(player, "Hallowed Sepulchre", origin);
		// Checkpoint starts at 1 because index 0 is the spawn, and tick reads Checkpoint - 1 as
		// the previous point. NextTrap 0 lets the first trap fire at once, and the absent Hit and
		// Looted read as false.
		CompoundTag state = new CompoundTag();
		state.putInt("Floor", 0);
		state.putInt("Checkpoint", 1);
		// Start only sets the phase of the flame lanes in tick; Deadline is the single timer for
		// the whole run.
		state.putLong("Deadline", ExpansionData.now(player) + LIMIT);
		state.putLong("Start", ExpansionData.now(player));
		state.putLong("NextTrap", 0);
		ExpansionData.of(player).put("Sepulchre", state);
		return status(player);
	}

	public static boolean isParticipant(ServerPlayer player) {
		if (!ExpansionData.of(player).getString("Active").equals("Hallowed Sepulchre")) return false;
		CompoundTag state = ExpansionData.of(player).getCompound("Sepulchre");
		int floor = state.getInt("Floor");
		// The player must also be within the range passed as 90 of the current floor's spawn point
		// on plane 2; tick ends the run once this fails.
		return floor >= 0 && floor < ROUTES.length && AdventureEvents.near(player, ROUTES[floor][0][0], ROUTES[floor][0][1], 90, 2);
	}

	private static int status(ServerPlayer player) {
		if (!isParticipant(player)) return ExpansionData.tell(player, "Hallowed Sepulchre: /sepulchre join. Five floors unlock at 52/62/72/82/92 Agility. Follow the gold checkpoint sparks; wait for flame lanes to go dark or jump over them. Near the final checkpoint, find the blue treasure sparks and /sepulchre loot. Looting costs 20 seconds. /sepulchre leave is safe.");
		CompoundTag state = ExpansionData.of(player).getCompound("Sepulchre");
		int floor = state.getInt("Floor");
		// The clamp keeps an over-large Checkpoint on the final point. Time left is floored at 0,
		// so 2410 remaining ticks shows 120s.
		int checkpoint = Math.min(ROUTES[floor].length - 1, state.getInt("Checkpoint"));
		int[] target = ROUTES[floor][checkpoint];
		return ExpansionData.tell(player, "Sepulchre floor " + (floor + 1) + ", checkpoint " + checkpoint + "/" + (ROUTES[floor].length - 1) + " at " + target[0] + ", " + target[1] + ". Time left: " + Math.max(0, (state.getLong("Deadline") - ExpansionData.now(player)) / 20) + "s.");
	}

	public static void tick(ServerPlayer player) {
		if (!ExpansionData.of(player).getString("Active").equals("Hallowed Sepulchre")) return;
		// Straying from the floor's area, or an out-of-range Floor, ends the run.
		if (!isParticipant(player)) {
			AdventureEvents.leave(player);
			return;
		}
		CompoundTag state = ExpansionData.of(player).getCompound("Sepulchre");
		long now = ExpansionData.now(player);
		if (now >= state.getLong("Deadline")) {
			// Marks and XP for finished floors were already granted in completeFloor, so leaving
			// here takes nothing back.
			ExpansionData.tell(player, "The Sepulchre timer expired. Completed-floor rewards are kept.");
			AdventureEvents.leave(player);
			return;
		}
		int floor = state.getInt("Floor");
		int checkpoint = Math.min(ROUTES[floor].length - 1, state.getInt("Checkpoint"));
		int[] target = ROUTES[floor][checkpoint];
		BlockPos end = feet(player, target[0], target[1]);
		player.serverLevel().sendParticles(player, ParticleTypes.END_ROD, true, end.getX() + 0.5, end.getY() + 0.5, end.getZ() + 0.5, 5, .7, .5, .7, .01);
		int[] previous = ROUTES[floor][checkpoint - 1];
		// The lane sits at the integer midpoint of the current segment; from (2252, 6017) to
		// (2252, 6014) it is at (2252, 6015).
		int gx = (previous[0] + target[0]) / 2, gy = (previous[1] + target[1]) / 2;
		BlockPos gate = feet(player, gx, gy);
		// The phase is whole seconds since Start plus the floor index, mod 6, and the lane is lit
		// for the first 3 of every 6. Example: floor 1, 4 seconds in, gives (4 + 1) % 6 = 5, so
		// the lane is dark.
		boolean active = ((now - state.getLong("Start")) / 20 + floor) % 6 < 3;
		// When the segment runs mostly along map y, the seven particles (offsets -6 to 6 in steps
		// of 2) and the lane's hit width lie along X, across the route. Otherwise they lie along
		// Z.
		boolean horizontal = Math.abs(previous[1] - target[1]) >= Math.abs(previous[0] - target[0]);
		for (int i = -6; i <= 6; i += 2) player.serverLevel().sendParticles(player, active ? ParticleTypes.FLAME : ParticleTypes.SMOKE, true,
				gate.getX() + .5 + (horizontal ? i : 0), gate.getY() + .25, gate.getZ() + .5 + (horizontal ? 0 : i), 1, 0, 0, 0, 0);
		double across = horizontal ? Math.abs(player.getZ() - gate.getZ() - .5) : Math.abs(player.getX() - gate.getX() - .5);
		double width = horizontal ? Math.abs(player.getX() - gate.getX() - .5) : Math.abs(player.getZ() - gate.getZ() - .5);
		// A hit needs a lit lane, the player within 2 blocks across and 8 along it, feet less than
		// 1.1 above the lane floor (so a jump clears it), and an elapsed cooldown.
		if (active && across < 2 && width < 8 && player.getY() < gate.getY() + 1.1 && now >= state.getLong("NextTrap")) {
			state.putBoolean("Hit", true);
			// The 40-tick cooldown stops hits on consecutive ticks. The 100 ticks taken off the
			// deadline are the five seconds the message names, and Hit removes the flawless bonus.
			state.putLong("NextTrap", now + 40);
			state.putLong("Deadline", state.getLong("Deadline") - 100);
			player.hurt(player.damageSources().magic(), 2 + floor);
			// If the damage ended participation, the return teleport is skipped.
			if (!isParticipant(player)) return;
			BlockPos back = OsrsMapTraversal.prepareCoordinate(player.serverLevel(), previous[0], previous[1], 2);
			player.teleportTo(back.getX() + .5, back.getY(), back.getZ() + .5);
			// Fall distance is reset after the teleport so the move back does not add to it.
			player.fallDistance = 0;
			ExpansionData.tell(player, "A trap catches you! Five seconds lost; return to the checkpoint.");
			return;
		}
		// The coffin sparks show from checkpoint 2 onward until the floor's coffin is looted.
		if (checkpoint >= 2 && !state.getBoolean("Looted")) {
			int[] coffin = ROUTES[floor][ROUTES[floor].length - 2];
			BlockPos treasure = feet(player, coffin[0], coffin[1]);
			player.serverLevel().sendParticles(player, ParticleTypes.SOUL_FIRE_FLAME, true, treasure.getX() + .5, treasure.getY() + 1, treasure.getZ() + .5, 4, .4, .3, .4, 0);
		}
		// A checkpoint counts when the player is on the ground, not flying, and within 5 blocks
		// (squared distance under 25) of its centre. At the last index the floor is completed
		// instead.
		if (player.onGround() && !player.getAbilities().flying && player.distanceToSqr(end.getCenter()) < 25) {
			if (checkpoint < ROUTES[floor].length - 1) {
				state.putInt("Checkpoint", checkpoint + 1);
				status(player);
			} else completeFloor(player, state, floor);
		}
		// The action-bar summary refreshes every 40 ticks.
		if (player.tickCount % 40 == 0) player.displayClientMessage(Component.literal("Sepulchre " + (floor + 1) + " • " + Math.max(0, (state.getLong("Deadline") - now) / 20) + "s • next " + target[0] + ", " + target[1]), true);
	}

	private static BlockPos feet(ServerPlayer player, int x, int y) {
		// Uses the floor found by AdventureLocations, or else one block above the map's plane-2
		// surface height at the centre of that coordinate.
		return AdventureLocations.findFloor(player.serverLevel(), x, y, 2).orElseGet(() -> new BlockPos(OsrsMapData.minecraftCenterX(x), OsrsMapData.forServer(player.server).surfaceY(2, x, y) + 1, OsrsMapData.minecraftCenterZ(y)));
	}

	private static int loot(ServerPlayer player) {
		if (!isParticipant(player)) return 0;
		CompoundTag state = ExpansionData.of(player).getCompound("Sepulchre");
		int floor = state.getInt("Floor");
		int[] target = ROUTES[floor][ROUTES[floor].length - 2];
		// One search per floor, allowed once the player is at checkpoint 2 or later, and only
		// within range 1 of the coffin.
		if (state.getInt("Checkpoint") < 2 || state.getBoolean("Looted")) return ExpansionData.tell(player, "Each floor has one treasure detour after the first checkpoint.");
		if (!AdventureEvents.near(player, target[0], target[1], 1, 2)) return ExpansionData.tell(player, "Treasure is at " + target[0] + ", " + target[1] + ". Follow the blue sparks.");
		// Cost in ticks: 300 (15 s) with a hallowed_grapple, otherwise 400 (20 s). The check is
		// strict, so exactly 400 ticks left without a grapple is refused.
		int cost = ExpansionData.count(player, "hallowed_grapple") > 0 ? 300 : 400;
		if (state.getLong("Deadline") - ExpansionData.now(player) <= cost) return ExpansionData.tell(player, "You need more than " + cost / 20 + " seconds remaining to search the coffin.");
		state.putBoolean("Looted", true);
		state.putLong("Deadline", state.getLong("Deadline") - cost);
		// Creative players still spend the time and use up the coffin, but get no marks or items.
		if (!player.isCreative()) {
			// Floor index 2 gives 7 marks and 4 gold. The ring can drop only on floor index 4, at
			// 1 in 100. A clue drops at 1 in 8 and is elite from floor index 3.
			ExpansionData.credit(player, "hallowed", 3 + floor * 2);
			giveTreasure(player, "minecraft:gold_ingot", 2 + floor);
			if (floor == 4 && player.getRandom().nextInt(100) == 0) giveTreasure(player, "ring_of_endurance", 1);
			if (player.getRandom().nextInt(8) == 0) giveTreasure(player, floor >= 3 ? "clue_scroll_elite" : "clue_scroll_hard", 1);
		}
		return ExpansionData.tell(player, "Coffin searched: Hallowed marks and treasure. " + cost / 20 + " seconds spent.");
	}

	private static void completeFloor(ServerPlayer player, CompoundTag state, int floor) {
		int xp = ExpansionRules.SEPULCHRE_XP[floor];
		boolean perfect = !state.getBoolean("Hit");
		// The flawless bonus adds a quarter, rounded down: 250 XP becomes 312.
		if (perfect) xp += xp / 4;
		if (!player.isCreative()) {
			SkillProgress.addExperience(player, "agility", xp);
			ExpansionData.credit(player, "hallowed", 5 + floor * 3);
		}
		ExpansionData.tell(player, "Floor " + (floor + 1) + " complete: " + xp + " Agility XP" + (perfect ? " including a flawless bonus!" : "."));
		// The run moves on only below the last floor, and only if Agility meets the next floor's
		// level; otherwise it ends. Deadline and Start are kept, so the timer and the flame phase
		// carry over.
		if (floor != 4 && SkillProgress.level(player, "agility") >= ExpansionRules.SEPULCHRE_LEVELS[floor + 1]) {
			state.putInt("Floor", floor + 1);
			state.putInt("Checkpoint", 1);
			state.putBoolean("Hit", false);
			state.putBoolean("Looted", false);
			int[] next = ROUTES[floor + 1][0];
			BlockPos pos = OsrsMapTraversal.prepareCoordinate(player.serverLevel(), next[0], next[1], 2);
			player.teleportTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
			player.fallDistance = 0;
			status(player);
		} else AdventureEvents.leave(player);
	}

	private static void giveTreasure(ServerPlayer player, String item, int count) {
		var reward = ExpansionData.stack(item, count);
		// A copy is logged so the collection-log entry does not share the stack passed to give.
		CollectionLogData.recordActivityReward(player, ActivityRewardSources.id("hallowed_sepulchre"), List.of(reward.copy()));
		ExpansionData.give(player, reward);
	}
}
