/*
 * Keeps each player's Hunter rumour assignments in one compound stored in persistent data under
 * PLAYER_TAG, with one sub-compound per assignment holding Target, Master, Catches, Found and an
 * optional Location. interact runs every NPC dialogue: it claims found parts, checks the level
 * gate, and picks or resumes a target, and it marks that assignment as "Active". recordCatch then
 * advances only the Active assignment. status renders the Active one. Every entry point goes
 * through state(), which also moves an old single catch counter into "LegacyCatches"; that counter
 * is paid out by any master once it reaches 5.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.economy.ActivityCoinRewards;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.expansion.ExpansionData;
import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.pet.SkillingPetRewards;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class HunterRumours {
    public static final String PLAYER_TAG = "AnotherscapeHunterRumours";
    private static final String LEGACY_TAG = "AnotherscapeHunterRumourCatches";
    public static final String LOCAL_POOL_TAG = "anotherscapeHunterRumourPool";
    public static final String LOCAL_PROFILE_TAG = "anotherscapeHunterRumourProfile";
    public static final String LOCAL_LOCATION_TAG = "anotherscapeHunterRumourLocation";
    private HunterRumours() {}

    /**
     * Reads the original through state(), so its legacy counter is migrated before the copy is
     * taken. Removing LEGACY_TAG from the clone stops a stale counter from being migrated again on
     * top of the copied state.
     */
    public static void copy(Player original, Player clone) {
        clone.getPersistentData().put(PLAYER_TAG, state(original).copy());
        clone.getPersistentData().remove(LEGACY_TAG);
    }

    /**
     * Creates the compound on first use and returns the one held in persistent data, so callers'
     * writes persist without a put. A legacy count is clamped to 0..5 (8 becomes 5, -2 becomes 0)
     * and its tag is removed, so migration runs once.
     */
    private static CompoundTag state(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(PLAYER_TAG)) data.put(PLAYER_TAG, new CompoundTag());
        CompoundTag state = data.getCompound(PLAYER_TAG);
        if (data.contains(LEGACY_TAG)) {
            state.putInt("LegacyCatches", Math.min(5, Math.max(0, data.getInt(LEGACY_TAG))));
            data.remove(LEGACY_TAG);
        }
        return state;
    }

    public static void interact(ServerPlayer player, String npcId, boolean sneaking) {
        interact(player, npcId, sneaking, new CompoundTag());
    }

    /**
     * Order matters: the scribe and guildmaster reply first, then a legacy payout, then claiming a
     * found part, then the level gate, then assigning. A found part can be claimed even if the
     * player's earned level is now below the tier.
     */
    public static void interact(ServerPlayer player, String npcId, boolean sneaking, CompoundTag masterData) {
        CompoundTag state = state(player);
        // Sneaking flips AllowRepeats before the status is shown, so the listing reflects the new
        // setting.
        if (npcId.equals("guild_scribe_verity")) {
            if (sneaking) {
                state.putBoolean("AllowRepeats", !state.getBoolean("AllowRepeats"));
                message(player, "Verity: back-to-back rumours "
                    + (state.getBoolean("AllowRepeats") ? "enabled." : "disabled."), ChatFormatting.AQUA);
            }
            player.sendSystemMessage(status(player));
            for (String key : assignmentKeys(state)) {
                CompoundTag held = state.getCompound(key);
                HunterCatalog.Master master = assignmentMaster(state, key);
                HunterCatalog.Creature target =
                    HunterCatalog.creature(held.getString("Target"));
                if (target != null) message(player,
                    masterName(master, held) + ": " + target.name()
                        + (held.getBoolean("Found") ? " - ready to claim."
                            : " - " + held.getInt("Catches") + "/"
                            + target.pityThreshold() + " catches."),
                    ChatFormatting.GRAY);
            }
            message(player, "Verity: " + state.getInt("Completed") + " rumours completed. "
                + "Speak to a different master to switch; each keeps your progress. "
                + "Unfinished rumours held by other masters block that creature. "
                + "Sneak-right-click me to toggle back-to-back rumours.", ChatFormatting.AQUA);
            return;
        }
        if (npcId.equals("guildmaster_apatura")) {
            message(player, "Apatura: investigate a named creature until you find its rare part, "
                + "then return to the master who assigned it. Gilman: Hunter 46; Cervus and "
                + "Ornus: 57; Aco and Teco: 72; Wolf: 91. These require earned levels. Use "
                + "/task for your rumour and the Skills Book for tools and habitats.",
                ChatFormatting.AQUA);
            return;
        }
        HunterCatalog.Master master = HunterCatalog.master(npcId);
        if (master == null) return;
        // A master is local when masterData carries a pool. The key becomes "npcId@profile", with
        // the pool string standing in when no profile is set, so each local profile keeps progress
        // separate from that NPC's ordinary assignment.
        boolean local = masterData.contains(LOCAL_POOL_TAG);
        String profile = masterData.getString(LOCAL_PROFILE_TAG);
        if (profile.isBlank()) profile = masterData.getString(LOCAL_POOL_TAG);
        String taskKey = local ? npcId + "@" + profile : npcId;
        HashSet<String> localPool = new HashSet<>(
            Arrays.asList(masterData.getString(LOCAL_POOL_TAG).split(",")));
        // Rebuilds the master with its targets limited to the comma-separated local pool;
        // candidates and the saved-target check below both use this filtered list.
        if (local) master = new HunterCatalog.Master(master.id(), master.name(),
            master.tier(), master.targets().stream().filter(localPool::contains).toList());

        // A completed legacy count pays a fixed 75 XP at multiplier 1 and ends the dialogue,
        // before any current assignment is looked at.
        int legacy = state.getInt("LegacyCatches");
        if (legacy >= 5) {
            state.remove("LegacyCatches");
            reward(player, state, 75L, 1);
            message(player, "Your saved five-catch rumour has been honoured. Speak again "
                + "for a new assignment.", ChatFormatting.GOLD);
            return;
        }

        CompoundTag task = state.getCompound(taskKey);
        // Claiming removes the assignment, clears Active if it pointed here, and saves the target
        // as Previous_<key>. That saved target lets the next pick from this master avoid repeating
        // it.
        if (task.getBoolean("Found")) {
            state.remove(taskKey);
            if (taskKey.equals(state.getString("Active"))) state.remove("Active");
            state.putString("Previous_" + taskKey, task.getString("Target"));
            reward(player, state, master.tier().experience, master.tier().rewardMultiplier);
            message(player, master.name()
                + ": rumour complete! Speak again for your next assignment.", ChatFormatting.GOLD);
            return;
        }

        int baseLevel = SkillProgress.baseLevel(player, "hunter");
        if (baseLevel < master.tier().level) {
            message(player, master.name() + " requires earned Hunter level "
                + master.tier().level + ".", ChatFormatting.RED);
            return;
        }

        // A new target is drawn only when the saved one is unknown, has no rare part, is above the
        // player's earned level, or has left the local pool. Otherwise the existing catches carry
        // over.
        HunterCatalog.Creature savedTarget = HunterCatalog.creature(task.getString("Target"));
        if (savedTarget == null || savedTarget.part().isEmpty()
            || savedTarget.level() > baseLevel
            || (local && !master.targets().contains(savedTarget.id()))) {
            // Unfinished targets held by any other assignment are excluded; found ones no longer
            // block.
            HashSet<String> blocked = new HashSet<>();
            for (String other : assignmentKeys(state)) {
                if (!other.equals(taskKey)) {
                    CompoundTag held = state.getCompound(other);
                    if (!held.getBoolean("Found")) blocked.add(held.getString("Target"));
                }
            }
            // An empty previous target disables the no-repeat filter when back-to-back rumours are
            // allowed.
            String previous = state.getBoolean("AllowRepeats") ? "" : state.getString("Previous_" + taskKey);
            List<HunterCatalog.Creature> pool = HunterCatalog.candidates(master, baseLevel, blocked, previous);
            if (pool.isEmpty()) {
                message(player, local
                    ? "No local rumour is available at your Hunter level, or these creatures are held by other masters."
                    : "All available rumours are held by other masters. Resume and complete one of those rumours first.",
                    ChatFormatting.YELLOW);
                return;
            }
            // Picks uniformly from the candidates; the Location is stored so messages name where
            // the rumour came from.
            HunterCatalog.Creature target = pool.get(player.getRandom().nextInt(pool.size()));
            task = new CompoundTag();
            task.putString("Target", target.id());
            task.putString("Master", npcId);
            if (local) task.putString("Location", masterData.getString(LOCAL_LOCATION_TAG));
            state.put(taskKey, task);
            message(player, master.name() + ": your new rumour is " + target.name()
                + " (Hunter " + target.level() + "). Find " + target.part()
                + " and return to me.", ChatFormatting.GOLD);
        }

        // Runs for new and resumed assignments alike, so talking to a master makes that assignment
        // the one recordCatch counts.
        state.putString("Active", taskKey);
        player.sendSystemMessage(status(player));
    }

    /**
     * The legacy counter rises on any known creature while it is between 1 and 4, so it stops at 5
     * and a migrated 0 never starts.
     */
    public static void recordCatch(ServerPlayer player, String creatureId) {
        HunterCatalog.Creature creature = HunterCatalog.creature(creatureId);
        if (creature == null) return;
        CompoundTag state = state(player);
        if (state.getInt("LegacyCatches") > 0 && state.getInt("LegacyCatches") < 5)
            state.putInt("LegacyCatches", state.getInt("LegacyCatches") + 1);
        String active = state.getString("Active");
        HunterCatalog.Master master = assignmentMaster(state, active);
        if (master == null) return;
        CompoundTag task = state.getCompound(active);
        // Only the Active assignment's own target counts, and only until its part is found.
        if (task.getBoolean("Found") || !creatureId.equals(task.getString("Target"))) return;
        if (creature.part().isEmpty()) return;
        // Catches are capped at the pity threshold. With a threshold of 10 and 9 saved catches,
        // this catch makes 10, and the part is then guaranteed without a roll.
        int catches = Math.min(creature.pityThreshold(), Math.max(0, task.getInt("Catches")) + 1);
        task.putInt("Catches", catches);
        // Below the threshold, each catch finds the part with a 1 in rarePartOneIn chance.
        if (catches < creature.pityThreshold()
            && player.getRandom().nextInt(creature.method().rarePartOneIn) != 0) return;
        task.putBoolean("Found", true);
        message(player, "You found " + creature.part() + "! Return to "
            + masterName(master, task) + ". The evidence is saved with your rumour.",
            ChatFormatting.GOLD);
    }

    /**
     * Picks one of three texts: no valid Active assignment, part found, or in progress. The legacy
     * counter is appended to any of them.
     */
    public static Component status(ServerPlayer player) {
        CompoundTag state = state(player);
        String active = state.getString("Active");
        HunterCatalog.Master master = assignmentMaster(state, active);
        CompoundTag task = master == null ? new CompoundTag() : state.getCompound(active);
        HunterCatalog.Creature creature = HunterCatalog.creature(task.getString("Target"));
        String text;
        if (master == null || creature == null) {
            text = "No active rumour. Speak to Huntmaster Gilman at earned Hunter 46. "
                + "Hunter Guild in Varlamore: the Burrow below the guild. World Spawn "
                + "representatives are scattered around the hub: Gilman by the north pond, "
                + "Cervus east of the farm, Ornus on the southern lawn, Aco beside the "
                + "stable approach, Teco by the travel court, Wolf near the southeast cherry "
                + "grove, Verity by the northwest guild and Apatura by the south commons. "
                + "Overworld villages: Gilman in plains, Cervus in taiga, Ornus and Aco "
                + "in savanna, Teco in desert, and Wolf in snowy villages.";
        } else if (task.getBoolean("Found")) {
            text = creature.part() + " found. Return to " + masterName(master, task)
                + " to claim " + master.tier().experience + " Hunter XP and coins.";
        } else {
            text = master.tier().label + " / " + masterName(master, task)
                + ": catch " + creature.name() + " (Hunter " + creature.level() + ") for "
                + creature.part() + ". " + task.getInt("Catches") + "/"
                + creature.pityThreshold() + " catches toward a guaranteed part (1/"
                + creature.method().rarePartOneIn + " each catch). Use "
                + creature.method().tool + ". "
                + (task.getString("Location").isBlank() ? creature.location()
                    : "Hunt on the surface of " + task.getString("Location") + ".");
        }
        int legacy = state.getInt("LegacyCatches");
        if (legacy > 0) text += " Saved old rumour: " + legacy
            + "/5 catches; return to any rumour master at 5/5.";
        return Component.literal("Hunter rumour: " + text).withStyle(ChatFormatting.AQUA);
    }

    /**
     * Ordinary keys are the master id itself. Local keys like "npc@profile" are not, so the master
     * is read from the stored Master field.
     */
    private static HunterCatalog.Master assignmentMaster(CompoundTag state, String key) {
        HunterCatalog.Master ordinary = HunterCatalog.master(key);
        return ordinary != null ? ordinary
            : HunterCatalog.master(state.getCompound(key).getString("Master"));
    }

    /**
     * Keeps only compound entries that resolve to a master, which excludes Active, Previous_*,
     * AllowRepeats, Completed and LegacyCatches.
     */
    private static List<String> assignmentKeys(CompoundTag state) {
        return state.getAllKeys().stream()
            .filter(key -> state.contains(key, Tag.TAG_COMPOUND)
                && assignmentMaster(state, key) != null).toList();
    }

    private static String masterName(HunterCatalog.Master master, CompoundTag task) {
        String location = task.getString("Location");
        return master.name() + (location.isBlank() ? "" : " at " + location);
    }

    /**
     * Coins are (50 + earned Hunter level × 3) × multiplier, then passed through
     * ActivityCoinRewards.increased. For example, level 60 at multiplier 2 gives 460 before that
     * step. A pet award is also logged to the collection log.
     */
    private static void reward(ServerPlayer player, CompoundTag state, long xp, int multiplier) {
        state.putInt("Completed", state.getInt("Completed") + 1);
        long coins = ActivityCoinRewards.increased((50L
            + SkillProgress.earnedLevel(player, "hunter") * 3L) * multiplier);
        CoinPouchData.addCoins(player, coins);
        SkillProgress.addExperience(player, "hunter", xp);
        if (SkillingPetRewards.tryAwardHunterTask(player)) {
            CollectionLogData.recordActivityReward(player, ActivityRewardSources.id("hunter_rumours"),
                List.of(ExpansionData.stack("baby_chinchompa", 1)));
        }
        AnotherScapeAdvancements.recordHunterRumour(player);
        message(player, "Reward: " + coins + " coins and " + xp
            + " Hunter XP. Baby chinchompa chance: 1/1,000.", ChatFormatting.GOLD);
    }

    private static void message(ServerPlayer player, String text, ChatFormatting colour) {
        player.sendSystemMessage(Component.literal(text).withStyle(colour));
    }
}
