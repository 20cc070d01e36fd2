/*
 * Game tests for the Hunter rumour system and catch interactions. Each test builds fake players
 * and registry-created NPCs through the private helpers at the bottom of the file. The tests then
 * drive either HunterRumours directly or the NPC interaction handler in CoinEconomyEvents. Rumour
 * state is read back from the player's persistent data under "AnotherscapeHunterRumours", and
 * Hunter level is forced by overwriting the skill-progress tag. Several tests write into task
 * compounds obtained from that state, so they depend on those compounds being the live stored tags
 * rather than copies.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.CoinEconomyEvents;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the anotherscape_hunter batch, and every test runs in the "pvm_empty"
 * structure with a 100-tick timeout.
 */
@GameTestHolder("anotherscape_hunter")
@PrefixGameTestTemplate(false)
public final class HunterRumourGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void assignmentsRespectGameModeAndKeepIndependentProgress(GameTestHelper h) {
        // A level 45 player catches crimson_swift with no rumour assigned, and the legacy counter
        // must stay at 0.
        FakePlayer p = player(h, 45); HunterRumours.recordCatch(p, "crimson_swift");
        // At level 45 in Survival, Gilman must refuse to assign anything, so Active stays empty.
        h.assertValueEqual(state(p).getInt("LegacyCatches"), 0, "New players cannot bank unassigned catches"); HunterRumours.interact(p, "huntmaster_gilman", false);
        h.assertTrue(state(p).getString("Active").isEmpty(), "Survival requires the earned rumour tier"); long xp = SkillProgress.experience(p, "hunter");
        // Switching to Creative lets the highest-tier master assign, and the XP snapshot taken
        // just before proves that assignment grants no Hunter XP.
        p.setGameMode(GameType.CREATIVE); HunterRumours.interact(p, "guild_hunter_wolf", false);
        h.assertValueEqual(state(p).getString("Active"), "guild_hunter_wolf", "Creative unlocks the highest rumour tier");
        h.assertValueEqual(SkillProgress.experience(p, "hunter"), xp, "Creative does not grant earned Hunter XP");
        // The whole state tag is compared against a copy made before the click, so a refused
        // Survival interaction must leave every key untouched, not just Active.
        p.setGameMode(GameType.SURVIVAL); CompoundTag saved = state(p).copy(); HunterRumours.interact(p, "huntmaster_gilman", false);
        h.assertValueEqual(state(p), saved, "Survival requirements return after leaving Creative");
        // At level 99 every master gives out a task, and HashSet.add returns false on a repeat
        // target, so two masters sharing an unfinished target fails the assertion.
        setLevel(p, 99); p.setGameMode(GameType.SURVIVAL); HashSet<String> assigned = new HashSet<>();
        for (HunterCatalog.Master master : HunterCatalog.MASTERS) { HunterRumours.interact(p, master.id(), false); CompoundTag task = state(p).getCompound(master.id());
        // Setting Catches to 2 through the fetched compound only works because getCompound returns
        // the stored tag, and the later reads depend on that write landing in the player's state.
        h.assertTrue(assigned.add(task.getString("Target")), "Other masters' unfinished targets are blocked"); h.assertTrue(master.targets().contains(task.getString("Target")), "Assignment belongs to the master's pool"); task.putInt("Catches", 2); }
        HunterRumours.interact(p, "huntmaster_gilman", false); h.assertValueEqual(state(p).getCompound("huntmaster_gilman").getInt("Catches"), 2, "Switching resumes progress");
        // After the Gilman click the wolf task is no longer active, so a catch of its exact target
        // must leave its count at 2.
        CompoundTag paused = state(p).getCompound("guild_hunter_wolf"); HunterRumours.recordCatch(p, paused.getString("Target")); h.assertValueEqual(paused.getInt("Catches"), 2, "Paused rumours do not progress");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void matchingCatchesGuaranteeProofAndOnlyAssigningMasterPaysOnce(GameTestHelper h) {
        // Level 91 is used so the wolf guild master can assign, and the task and target are
        // captured once and reused throughout the test.
        FakePlayer p = player(h, 91); String master = "guild_hunter_wolf"; HunterRumours.interact(p, master, false);
        CompoundTag task = state(p).getCompound(master); HunterCatalog.Creature target = HunterCatalog.creature(task.getString("Target"));
        HunterRumours.recordCatch(p, "crimson_swift"); HunterRumours.recordCatch(p, "baby_impling");
        h.assertValueEqual(task.getInt("Catches"), 0, "Unrelated catches and implings do not count");
        // Catches is set one below the pity threshold, so the next matching catch reaches it. For
        // example, a threshold of 10 gives 9 and then 10. Every inventory slot is filled with 64
        // stone so that no evidence item can fit.
        task.putInt("Catches", target.pityThreshold() - 1); for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        // The second matching catch must leave Catches at exactly the threshold, so counting stops
        // once Found is set.
        HunterRumours.recordCatch(p, target.id()); h.assertTrue(task.getBoolean("Found"), "Pity threshold guarantees evidence even with a full inventory"); HunterRumours.recordCatch(p, target.id()); h.assertValueEqual(task.getInt("Catches"), target.pityThreshold(), "Further catches cannot duplicate proof");
        // The coins and XP snapshots are taken before a different master is clicked, and that
        // master must not pay out for the wolf master's evidence.
        long coins = CoinPouchData.carried(p); long xp = SkillProgress.experience(p, "hunter"); HunterRumours.interact(p, "guild_hunter_teco", false); h.assertValueEqual(CoinPouchData.carried(p), coins, "Another master cannot claim the evidence");
        // The exact XP of 5000 and coin gain of 2584 are pinned here, so any change to the reward
        // amounts or the coin multiplier will break these assertions.
        HunterRumours.interact(p, master, false); h.assertValueEqual(SkillProgress.experience(p, "hunter"), xp + 5000, "Master reward XP is paid once");
        h.assertValueEqual(CoinPouchData.carried(p), coins + 2584, "Master reward uses activity coin multiplier"); long rewarded = CoinPouchData.carried(p);
        // The same master is clicked a third time: coins must not move, the new target must differ
        // from the finished one, and Completed must stay at 1.
        HunterRumours.interact(p, master, false); h.assertValueEqual(CoinPouchData.carried(p), rewarded, "A second click assigns a new task without paying again"); h.assertFalse(state(p).getCompound(master).getString("Target").equals(target.id()), "Default settings avoid consecutive repeats"); h.assertValueEqual(state(p).getInt("Completed"), 1, "Completion counted once"); h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void savedEvidenceCloneAndLegacyProgressSurvive(GameTestHelper h) throws Exception {
        // A legacy counter of 4 is planted in persistent data before any catch. An impling and an
        // unrelated creature are then recorded before the Gilman click, so completion has to come
        // from the migrated legacy value.
        FakePlayer p = player(h, 72); p.getPersistentData().putInt("AnotherscapeHunterRumourCatches", 4); HunterRumours.recordCatch(p, "baby_impling"); HunterRumours.recordCatch(p, "crimson_swift"); HunterRumours.interact(p, "huntmaster_gilman", false);
        h.assertValueEqual(state(p).getInt("Completed"), 1, "Saved legacy rumour is honoured"); h.assertFalse(p.getPersistentData().contains("AnotherscapeHunterRumourCatches"), "Legacy counter migrates once");
        // Proof is forced by setting Found directly on the aco task, and the scribe interaction
        // with the boolean true adds settings state that the clone comparison also covers.
        HunterRumours.interact(p, "guild_hunter_aco", false); state(p).getCompound("guild_hunter_aco").putBoolean("Found", true); HunterRumours.interact(p, "guild_scribe_verity", true);
        // A second fake player stands in as the clone target, and whole-tag equality covers
        // assignments, proof, Completed and settings at once.
        FakePlayer clone = player(h, 72); HunterRumours.copy(p, clone); h.assertTrue(state(clone).equals(state(p)), "Assignments, proof, records and settings survive cloning");
        // Clearing Found on the original afterwards must not reach the clone, which is only
        // possible if copy duplicated nested compounds.
        state(p).getCompound("guild_hunter_aco").putBoolean("Found", false); h.assertTrue(state(clone).getCompound("guild_hunter_aco").getBoolean("Found"), "Clone state is a deep copy");
        // The clone's state is converted to SNBT text and parsed back, simulating a save and load
        // before the aco master is asked to pay.
        CompoundTag roundTrip = TagParser.parseTag(state(clone).toString()); clone.getPersistentData().put("AnotherscapeHunterRumours", roundTrip); HunterRumours.interact(clone, "guild_hunter_aco", false);
        h.assertValueEqual(state(clone).getInt("Completed"), 2, "Serialized proof can be claimed after loading");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void realInteractionsRequireToolsAndLevelsAndIgnoreRemovedCreatures(GameTestHelper h) {
        // At level 1 the lizard net alone is not enough, and the lizard must survive because
        // catching is level locked.
        FakePlayer p = player(h, 1); OsrsNpcEntity lizard = npc(h, "swamp_lizard"); p.setItemSlot(EquipmentSlot.MAINHAND, item("lizard_net")); interact(p, lizard); h.assertFalse(lizard.isRemoved(), "Locked catch leaves the creature alive");
        // Level 29 with an empty hand must still fail, and the next step shows that 29 is enough
        // once the net is held.
        setLevel(p, 29); p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); interact(p, lizard); h.assertFalse(lizard.isRemoved(), "Missing tool leaves the creature alive");
        p.setItemSlot(EquipmentSlot.MAINHAND, item("lizard_net")); long xp = SkillProgress.experience(p, "hunter"); interact(p, lizard); h.assertTrue(lizard.isRemoved(), "Correct level and tool catch the creature"); h.assertTrue(SkillProgress.experience(p, "hunter") > xp, "Successful catch awards XP");
        // The lizard is already removed at this point, so a second interaction must award no XP at
        // all.
        long after = SkillProgress.experience(p, "hunter"); interact(p, lizard); h.assertValueEqual(SkillProgress.experience(p, "hunter"), after, "Duplicate interaction cannot award XP again");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void entireHunterRosterHasModelsRewardsAndWorkingGuildRoles(GameTestHelper h) {
        FakePlayer p = player(h, 99);
        for (HunterCatalog.Creature creature : HunterCatalog.CREATURES) {
            OsrsNpcEntity npc = npc(h, creature.id()); OsrsGeneratedContent.NpcLoot loot = OsrsGeneratedContent.npcLoot(id(creature.id()));
            boolean butterfly = creature.method() == HunterCatalog.Method.BUTTERFLY;
            // Butterflies are exempt from the loot check, while every other creature needs at
            // least one drop with effectiveOneIn of 1 or less, meaning a drop on every catch.
            h.assertTrue(butterfly || (loot != null && loot.drops().stream().anyMatch(d -> d.effectiveOneIn() <= 1)), creature.id() + " has a guaranteed catch reward");
            // The main-hand tool follows the catch method: bird snare for BIRD, lizard net for
            // NET, butterfly net for BUTTERFLY, and empty for any other method. Butterflies also
            // get a jar placed in hotbar slot 8.
            if (butterfly) p.getInventory().setItem(8, item("butterfly_jar")); p.setItemSlot(EquipmentSlot.MAINHAND, creature.method() == HunterCatalog.Method.BIRD ? item("bird_snare") : creature.method() == HunterCatalog.Method.NET ? item("lizard_net") : butterfly ? item("butterfly_net") : ItemStack.EMPTY); interact(p, npc);
            h.assertTrue(npc.isRemoved(), creature.id() + " can actually be caught");
        }
        // Each master NPC is clicked through the real interaction handler, and the last one
        // clicked must become Active.
        for (HunterCatalog.Master master : HunterCatalog.MASTERS) { interact(p, npc(h, master.id())); h.assertValueEqual(state(p).getString("Active"), master.id(), master.name() + " assigns through NPC interaction"); }
        String active = state(p).getString("Active");
        // The Active value recorded after the master loop must survive clicks on both staff NPCs,
        // and neither staff NPC may be removed.
        for (String staff : List.of("guild_scribe_verity", "guildmaster_apatura")) { OsrsNpcEntity npc = npc(h, staff); interact(p, npc); h.assertFalse(npc.isRemoved(), "Guild staff cannot be caught as animals"); h.assertValueEqual(state(p).getString("Active"), active, "Support staff preserve the active rumour"); }
        h.succeed();
    }

    /**
     * The fixed seed makes the random rolls below repeat the same way on every run.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void randomAssignmentsStayWithinEarnedLevelAndRepairLockedTargets(GameTestHelper h) { FakePlayer p = player(h, 46); p.getRandom().setSeed(461191L);
        for (int level : new int[]{46, 47, 51, 57, 65, 72, 74, 75, 79, 80, 90, 91, 99}) { setLevel(p, level);
            // Masters whose tier level is above the current level are skipped. For each remaining
            // master, state is wiped before every one of 32 rolls so each click is a fresh
            // assignment. More than one distinct target must appear, and every target must be
            // catchable at that level, have a non-empty part, and be neither an imp nor an
            // impling.
            for (HunterCatalog.Master master : HunterCatalog.MASTERS) { if (master.tier().level > level) continue; HashSet<String> seen = new HashSet<>(); for (int roll = 0; roll < 32; roll++) { p.getPersistentData().remove("AnotherscapeHunterRumours"); HunterRumours.interact(p, master.id(), false); String target = state(p).getCompound(master.id()).getString("Target"); HunterCatalog.Creature creature = HunterCatalog.creature(target); h.assertTrue(creature != null && creature.level() <= level && !creature.part().isEmpty(), "Every assignment is catchable at earned Hunter " + level); h.assertFalse(target.endsWith("_impling") || target.equals("imp"), "No imp or impling rumours"); seen.add(target); } h.assertTrue(seen.size() > 1, "Assignments randomly vary within the eligible pool"); } }
        // The saved Gilman target is overwritten with a species the assertions treat as above
        // level 46, along with 8 catches, to simulate stale saved data.
        p.getPersistentData().remove("AnotherscapeHunterRumours"); setLevel(p, 46); HunterRumours.interact(p, "huntmaster_gilman", false); CompoundTag task = state(p).getCompound("huntmaster_gilman"); task.putString("Target", "moonlight_antelope"); task.putInt("Catches", 8);
        // On the next click the target must drop to level 46 or below and Catches must reset to 0,
        // so progress never carries across species.
        HunterRumours.interact(p, "huntmaster_gilman", false); CompoundTag replacement = state(p).getCompound("huntmaster_gilman"); h.assertTrue(HunterCatalog.creature(replacement.getString("Target")).level() <= 46, "Saved targets above current level are replaced"); h.assertValueEqual(replacement.getInt("Catches"), 0, "Replacement cannot inherit another species' catches"); h.succeed(); }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void insectsRequireNetLevelAndEmptyJarAndOnlyButterfliesAdvanceRumours(GameTestHelper h) {
        // Level 14 with a net and an empty butterfly jar must still fail on ruby_harvest because
        // of its level requirement.
        FakePlayer p = player(h, 14); OsrsNpcEntity butterfly = npc(h, "ruby_harvest"); p.setItemSlot(EquipmentSlot.MAINHAND, item("butterfly_net")); p.getInventory().setItem(8, item("butterfly_jar")); interact(p, butterfly); h.assertFalse(butterfly.isRemoved(), "Butterfly level requirement is enforced");
        // Three failures are checked in order at level 46: no net, then a net paired with an
        // impling jar instead of a butterfly jar.
        setLevel(p, 46); p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); interact(p, butterfly); h.assertFalse(butterfly.isRemoved(), "Butterflies require a net"); p.setItemSlot(EquipmentSlot.MAINHAND, item("butterfly_net")); p.getInventory().setItem(8, item("impling_jar")); interact(p, butterfly); h.assertFalse(butterfly.isRemoved(), "An impling jar cannot catch a butterfly");
        // The Gilman task is forced onto ruby_harvest with 19 catches, so the single catch that
        // follows is expected to set Found.
        HunterRumours.interact(p, "huntmaster_gilman", false); CompoundTag task = state(p).getCompound("huntmaster_gilman"); task.putString("Target", "ruby_harvest"); task.putInt("Catches", 19); p.getInventory().setItem(8, item("butterfly_jar")); long xp = SkillProgress.experience(p, "hunter"); interact(p, butterfly);
        // The XP gain of exactly 24 must not repeat on a second click at the removed butterfly.
        h.assertTrue(butterfly.isRemoved() && task.getBoolean("Found"), "Butterfly catch completes its assigned rumour"); h.assertValueEqual(SkillProgress.experience(p, "hunter"), xp + 24, "Butterfly XP awarded once"); interact(p, butterfly); h.assertValueEqual(SkillProgress.experience(p, "hunter"), xp + 24, "Removed butterfly cannot be caught twice");
        // The inventory is scanned for stacks with HunterCatch custom data, and the last match
        // wins. That jar has its custom name stripped and is used on a fresh butterfly, which must
        // survive, so emptiness is not judged by the name.
        ItemStack filled = ItemStack.EMPTY; for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) { ItemStack stack = p.getInventory().getItem(slot); if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).contains("HunterCatch")) filled = stack.copy(); } h.assertFalse(filled.isEmpty(), "Catch returns a marked filled jar"); p.getInventory().clearContent(); filled.remove(DataComponents.CUSTOM_NAME); p.getInventory().setItem(8, filled); p.setItemSlot(EquipmentSlot.MAINHAND, item("butterfly_net")); OsrsNpcEntity second = npc(h, "ruby_harvest"); interact(p, second); h.assertFalse(second.isRemoved(), "Removing a filled jar's name does not make it empty");
        // The rumour is reset first. For each of the twelve impling types, the inventory is
        // cleared, a net and impling jar are equipped, and the level is set one below the type's
        // implingLevel, where the catch must fail. At exactly that level the catch succeeds for
        // exactly implingExperience XP, a repeat gives nothing, and rumour catches stay at 0.
        task.putBoolean("Found", false); task.putInt("Catches", 0); for (String tier : List.of("baby", "young", "gourmet", "earth", "essence", "eclectic", "nature", "magpie", "ninja", "crystal", "dragon", "lucky")) { String type = tier + "_impling"; OsrsNpcEntity impling = npc(h, type); p.getInventory().clearContent(); p.setItemSlot(EquipmentSlot.MAINHAND, item("butterfly_net")); p.getInventory().setItem(8, item("impling_jar")); setLevel(p, CoinEconomyEvents.implingLevel(type) - 1); interact(p, impling); h.assertFalse(impling.isRemoved(), type + " is level gated"); setLevel(p, CoinEconomyEvents.implingLevel(type)); xp = SkillProgress.experience(p, "hunter"); interact(p, impling); h.assertTrue(impling.isRemoved(), type + " is catchable at its level"); h.assertValueEqual(SkillProgress.experience(p, "hunter"), xp + CoinEconomyEvents.implingExperience(type), type + " awards the configured XP"); interact(p, impling); h.assertValueEqual(SkillProgress.experience(p, "hunter"), xp + CoinEconomyEvents.implingExperience(type), type + " cannot award duplicate XP"); h.assertValueEqual(task.getInt("Catches"), 0, "Implings never advance rumours"); }
        // The imp_gwd NPC is not a Hunter creature, so an interaction carrying whatever gear is
        // left over from the loop must leave it alive.
        OsrsNpcEntity imp = npc(h, "imp_gwd"); interact(p, imp); h.assertFalse(imp.isRemoved(), "The imp remains outside Hunter catch interactions");
        h.succeed();
    }
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void killingHunterWildlifeNeedsNoHunterLevelAndGivesNoHunterXp(GameTestHelper h) {
        // A Gilman task is assigned at level 46 before the level drops to 1, so a task compound
        // exists for kills to potentially advance.
        FakePlayer p = player(h, 46); HunterRumours.interact(p, "huntmaster_gilman", false); CompoundTag task = state(p).getCompound("huntmaster_gilman");
        setLevel(p, 1); long xp = SkillProgress.experience(p, "hunter");
        for (EntityType<OsrsNpcEntity> type : OsrsGeneratedContent.naturalAnySpawnTypes()) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type); if (!OsrsGeneratedContent.isHunterNpc(key)) continue;
            // The task target is set to each creature's own path, so any kill that counted toward
            // rumours would show up. Health is set to 1 and the NPC is placed relative to the test
            // structure.
            task.putString("Target", key.getPath()); OsrsNpcEntity npc = type.create(h.getLevel()); npc.moveTo(h.absoluteVec(new Vec3(16.0, 4.0, 16.0))); npc.setHealth(1.0F);
            // The 1000-damage player attack must kill the NPC at Hunter level 1 without changing
            // XP, catches or Found. The finally block discards the NPC even when an assertion
            // throws.
            try { npc.hurt(npc.damageSources().playerAttack(p), 1000.0F); h.assertFalse(npc.isAlive(), "Hunter level 1 can kill " + key.getPath());
            h.assertValueEqual(SkillProgress.experience(p, "hunter"), xp, "Kills give no Hunter XP"); h.assertValueEqual(task.getInt("Catches"), 0, "Kills do not advance rumours"); h.assertFalse(task.getBoolean("Found"), "Kills cannot find a rumour part"); }
            finally { npc.discard(); }
        }
        h.succeed();
    }

    /**
     * If the key is absent, getCompound hands back a fresh empty tag that is not stored, so writes
     * through it only persist once HunterRumours has created the compound.
     */
    private static CompoundTag state(FakePlayer p) { return p.getPersistentData().getCompound("AnotherscapeHunterRumours"); }
    /**
     * The handler is called directly with a main-hand EntityInteract event rather than posting it
     * on the event bus, so no other listeners run.
     */
    private static void interact(FakePlayer p, OsrsNpcEntity npc) { CoinEconomyEvents.onNpcInteract(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, npc)); }
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("anotherscape", path); }
    private static ItemStack item(String path) { return new ItemStack(BuiltInRegistries.ITEM.get(id(path))); }
    /**
     * create only constructs the entity for the test level, so interactions see an NPC that was
     * never added to the world.
     */
    private static OsrsNpcEntity npc(GameTestHelper h, String path) { return (OsrsNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(id(path)).create(h.getLevel()); }
    /**
     * A random UUID keeps each fake player distinct even when two share a level, as the clone
     * tests need. Players start in Survival.
     */
    private static FakePlayer player(GameTestHelper h, int level) { FakePlayer p = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "HunterTest")); p.setGameMode(GameType.SURVIVAL); setLevel(p, level); return p; }
    /**
     * The whole AnotherscapeSkillProgress tag is replaced with only Hunter experience for the
     * given level, so each call overwrites the previous level and erases any other skill data.
     */
    private static void setLevel(FakePlayer p, int level) { CompoundTag skills = new CompoundTag(), xp = new CompoundTag(); xp.putLong("hunter", SkillsBookData.experienceForLevel(level)); skills.put("Experience", xp); p.getPersistentData().put("AnotherscapeSkillProgress", skills); }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void islandMastersKeepLocalPoolsAndIndependentSavedEvidence(GameTestHelper h) {
        // Two Gilman NPCs get different island profiles and two-species pools, and the assertions
        // expect state keys of the form "huntmaster_gilman@profile".
        FakePlayer p = player(h, 99); OsrsNpcEntity first = npc(h, "huntmaster_gilman"); localMaster(first, "moonwell", "ruby_harvest,prickly_kebbit");
        // The first NPC is saved without its id and loaded into a fresh NPC, which checks that the
        // pool and profile tags survive entity serialization.
        OsrsNpcEntity second = npc(h, "huntmaster_gilman"); localMaster(second, "willowfen", "swamp_lizard,tropical_wagtail"); CompoundTag saved = new CompoundTag(); first.saveWithoutId(saved);
        OsrsNpcEntity restored = npc(h, "huntmaster_gilman"); restored.load(saved); HashSet<String> seen = new HashSet<>();
        // Each of 80 rolls starts from wiped state. The target must come from the moonwell pool,
        // and both species must appear at least once.
        for (int i = 0; i < 80; i++) { p.getPersistentData().remove("AnotherscapeHunterRumours"); interact(p, restored); String target = state(p).getCompound("huntmaster_gilman@moonwell").getString("Target");
            h.assertTrue(Set.of("ruby_harvest", "prickly_kebbit").contains(target), "Saved NPC only assigns local species"); seen.add(target); }
        h.assertValueEqual(seen.size(), 2, "Both local species are offered"); CompoundTag firstTask = state(p).getCompound("huntmaster_gilman@moonwell");
        // Exactly pityThreshold matching catches are recorded, enough to set Found on the local
        // task.
        String target = firstTask.getString("Target"); for (int i = 0; i < HunterCatalog.creature(target).pityThreshold(); i++) HunterRumours.recordCatch(p, target); h.assertTrue(firstTask.getBoolean("Found"), "Local catches award saved evidence");
        interact(p, second); h.assertValueEqual(state(p).getString("Active"), "huntmaster_gilman@willowfen", "Same NPC type on another island has separate progress");
        // Neither the willowfen master nor a plain Gilman call may raise Completed, because the
        // evidence belongs to the moonwell key.
        h.assertValueEqual(state(p).getInt("Completed"), 0, "Other island cannot claim the evidence"); HunterRumours.interact(p, "huntmaster_gilman", false);
        h.assertValueEqual(state(p).getInt("Completed"), 0, "Ordinary Gilman cannot claim island evidence"); FakePlayer clone = player(h, 99); HunterRumours.copy(p, clone);
        // The clone claims through the restored moonwell NPC, and a second click must leave
        // Completed at 1.
        interact(clone, restored); h.assertValueEqual(state(clone).getInt("Completed"), 1, "Saved local evidence survives cloning and pays once");
        interact(clone, restored); h.assertValueEqual(state(clone).getInt("Completed"), 1, "Repeated click cannot pay twice");
        // With a two-species pool, avoiding a repeat leaves only the other species, so the new
        // target must differ.
        h.assertFalse(state(clone).getCompound("huntmaster_gilman@moonwell").getString("Target").equals(target), "Repeat filtering uses the local pool");
        h.assertTrue(HunterRumours.status(clone).getString().contains("moonwell"), "Task directions identify this island"); h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void unavailableIslandRumoursNeverFallBackToGlobalCreatures(GameTestHelper h) {
        FakePlayer p = player(h, 46); OsrsNpcEntity master = npc(h, "huntmaster_gilman");
        // The same NPC is reconfigured with three pools: empty, a single species, and a mix of an
        // unknown id, the imp, and a creature. Each must leave Active empty instead of falling
        // back to the global roster.
        for (String pool : List.of("", "chinchompa", "unknown,imp,crimson_swift")) { localMaster(master, "test", pool); interact(p, master);
            h.assertTrue(state(p).getString("Active").isEmpty(), "Empty, locked and unsupported rosters stay unassigned"); }
        // A held task on another master takes the only local species, and that block must not let
        // an outside creature be assigned.
        localMaster(master, "test", "ruby_harvest"); CompoundTag held = new CompoundTag(); held.putString("Target", "ruby_harvest"); state(p).put("guild_hunter_cervus", held); interact(p, master);
        // Once the block is removed, a Previous key marks ruby_harvest as the last target, yet the
        // next click must still assign it because no other local species exists.
        h.assertTrue(state(p).getString("Active").isEmpty(), "Blocking all local species cannot add outside creatures"); state(p).remove("guild_hunter_cervus"); state(p).putString("Previous_huntmaster_gilman@test", "ruby_harvest");
        interact(p, master); h.assertValueEqual(state(p).getCompound("huntmaster_gilman@test").getString("Target"), "ruby_harvest", "Single local species can repeat when necessary"); h.succeed();
    }

    /**
     * All three keys are written to the NPC's persistent data, with the same value used as both
     * the profile and the location.
     */
    private static void localMaster(OsrsNpcEntity master, String profile, String pool) {
        master.getPersistentData().putString("anotherscapeHunterRumourPool", pool); master.getPersistentData().putString("anotherscapeHunterRumourProfile", profile); master.getPersistentData().putString("anotherscapeHunterRumourLocation", profile);
    }
}
