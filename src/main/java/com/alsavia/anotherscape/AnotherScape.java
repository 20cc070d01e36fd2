/*
 * Bootstraps the mod when NeoForge constructs it. The constructor first hands the mod event bus to
 * each content holder, then attaches method listeners for events posted on that mod bus, then
 * subscribes many classes' static handlers to the game-wide NeoForge bus. The class keeps no
 * instance fields; its only fields are the static id and logger. Its one instance method,
 * addCreative, is reached through the mod bus each time a creative tab's contents are built. The
 * constructor only wires things up; the listed handlers do their work later, when the buses post
 * events to them.
 */
package com.alsavia.anotherscape;

import com.mojang.logging.LogUtils;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancementEvents;
import com.alsavia.anotherscape.arena.ColosseumNetworking;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.GwdDungeonSystem;
import com.alsavia.anotherscape.arena.InfernoAdmission;
import com.alsavia.anotherscape.arena.LeagueEchoBossAccess;
import com.alsavia.anotherscape.arena.MaidenCrabEncounterEvents;
import com.alsavia.anotherscape.arena.RaidCommands;
import com.alsavia.anotherscape.arena.RaidDeathEvents;
import com.alsavia.anotherscape.arena.RaidEvents;
import com.alsavia.anotherscape.arena.RaidNetworking;
import com.alsavia.anotherscape.arena.RaidPartyManager;
import com.alsavia.anotherscape.arena.RedDiamondPortalGateway;
import com.alsavia.anotherscape.arena.SchematicPlacementQueue;
import com.alsavia.anotherscape.block.OsrsPortalBlock;
import com.alsavia.anotherscape.combat.CombatAchievementData;
import com.alsavia.anotherscape.combat.CompetitiveCombatEvents;
import com.alsavia.anotherscape.combat.HallowfellCleaveEvents;
import com.alsavia.anotherscape.combat.SpecialAttackData;
import com.alsavia.anotherscape.combat.SpecialAttackNetworking;
import com.alsavia.anotherscape.death.GravestoneData;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.economy.CoinEconomyEvents;
import com.alsavia.anotherscape.economy.EconomyCommands;
import com.alsavia.anotherscape.economy.EconomyNetworking;
import com.alsavia.anotherscape.economy.PlayerTradeEvents;
import com.alsavia.anotherscape.emote.PlayerEmoteNetworking;
import com.alsavia.anotherscape.emote.PlayerEmoteServerState;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentEvents;
import com.alsavia.anotherscape.entity.BoatCannonEvents;
import com.alsavia.anotherscape.entity.BoatNetworking;
import com.alsavia.anotherscape.entity.GreatOlmEncounterEvents;
import com.alsavia.anotherscape.entity.OsrsNaturalSpawns;
import com.alsavia.anotherscape.entity.SailingCourses;
import com.alsavia.anotherscape.entity.SailingPortTasks;
import com.alsavia.anotherscape.entity.SailingSalvaging;
import com.alsavia.anotherscape.expansion.AdventureEvents;
import com.alsavia.anotherscape.expansion.ExpansionContent;
import com.alsavia.anotherscape.fishing.FishingBaitEvents;
import com.alsavia.anotherscape.fishing.FishingSpotInteraction;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.AnimalCageEvents;
import com.alsavia.anotherscape.item.ArmorStandAccessoryEvents;
import com.alsavia.anotherscape.item.BulkStackItems;
import com.alsavia.anotherscape.item.RaimentDyeEvents;
import com.alsavia.anotherscape.leaderboard.LeaderboardCommands;
import com.alsavia.anotherscape.leaderboard.LeaderboardNetworking;
import com.alsavia.anotherscape.leaderboard.LeaderboardService;
import com.alsavia.anotherscape.loot.ChestLootBeamEvents;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.loot.NpcLootNetworking;
import com.alsavia.anotherscape.loot.NpcLootPinData;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.magic.CombatSpellEvents;
import com.alsavia.anotherscape.magic.HighAlchemyCasting;
import com.alsavia.anotherscape.magic.MagicNetworking;
import com.alsavia.anotherscape.magic.SpellbookCommand;
import com.alsavia.anotherscape.minigame.BarrowsEncounter;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftEvents;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.pet.BossPetDrops;
import com.alsavia.anotherscape.pet.GertrudesCatCompanion;
import com.alsavia.anotherscape.pet.OsrsDogCompanion;
import com.alsavia.anotherscape.pet.PetLifecycleEvents;
import com.alsavia.anotherscape.pet.SkillingPetRewards;
import com.alsavia.anotherscape.player.AccountModeCommands;
import com.alsavia.anotherscape.player.ElytraRestrictionEvents;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;
import com.alsavia.anotherscape.player.GroupIronmanSystem;
import com.alsavia.anotherscape.player.ModeratorSpectateCommands;
import com.alsavia.anotherscape.player.NicknameCommands;
import com.alsavia.anotherscape.player.PlayerJoinCommands;
import com.alsavia.anotherscape.player.WaterExitAssist;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.quest.BloodMoonRisesQuest;
import com.alsavia.anotherscape.quest.PerilousMoonsQuest;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.random.RandomEventSystem;
import com.alsavia.anotherscape.rift.PublicRiftEvents;
import com.alsavia.anotherscape.server.ServerStatusCommand;
import com.alsavia.anotherscape.server.WorldSafetyEvents;
import com.alsavia.anotherscape.skill.AgilityCourseSystem;
import com.alsavia.anotherscape.skill.OsrsAccountCommands;
import com.alsavia.anotherscape.skill.ProductionSkills;
import com.alsavia.anotherscape.skill.SkillGameplayEvents;
import com.alsavia.anotherscape.skill.SkillNetworking;
import com.alsavia.anotherscape.skill.SkillingProjectData;
import com.alsavia.anotherscape.skill.TaskCommands;
import com.alsavia.anotherscape.structure.StructureExportPayloads;
import com.alsavia.anotherscape.world.OsrsThievingStalls;
import com.alsavia.anotherscape.world.SpawnCombatTrainerEvents;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.WorldSpawnArmorGallery;
import com.alsavia.anotherscape.world.WorldSpawnBuildProtection;
import com.alsavia.anotherscape.world.WorldSpawnCombatGearGallery;
import com.alsavia.anotherscape.world.WorldSpawnHub;
import com.alsavia.anotherscape.world.WorldSpawnHubPopulation;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;
import com.alsavia.anotherscape.world.osrs.DramenTreeSpiritEncounter;
import com.alsavia.anotherscape.world.osrs.EarlyOsrsQuestNpcs;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapNetworking;
import com.alsavia.anotherscape.world.osrs.OsrsMapPreparation;
import com.alsavia.anotherscape.world.osrs.OsrsPortalGateway;
import com.alsavia.anotherscape.world.osrs.OsrsResourceGatheringEvents;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;
import com.alsavia.anotherscape.world.osrs.OsrsSailingBountySpawns;
import com.alsavia.anotherscape.world.osrs.OsrsSharestoneNetwork;
import com.alsavia.anotherscape.world.osrs.PuroPuro;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;
import com.alsavia.anotherscape.world.osrs.VanillaMobOsrsMovement;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.slf4j.Logger;

/**
 * NeoForge finds this class through the annotation and constructs it once during mod loading. The
 * annotation value must equal the mod id declared in the mod metadata file, which is how the
 * loader pairs the class with that entry.
 */
@Mod(AnotherScape.MOD_ID)
public class AnotherScape {
    /**
     * The annotation above reads this constant, so changing the string changes the mod id itself,
     * not just a label.
     */
    public static final String MOD_ID = "anotherscape";
    /**
     * LogUtils.getLogger() returns an SLF4J logger named after the calling class, here
     * AnotherScape. Being public and static, it can be used without an instance of the mod.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge supplies the mod's own event bus as the constructor argument. That bus carries
     * loading and registration events, which is why the registries and the first group of
     * listeners go to it rather than to NeoForge.EVENT_BUS.
     */
    public AnotherScape(IEventBus modEventBus) {
        // Seventeen holders, down to ModCreativeTabs, are each handed the same mod bus, in the
        // written order. HerbloreContent and OsrsGeneratedContent reappear later, on the game bus
        // and in addCreative.
        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        // ModItems, SmithingArmorItems, PartyHatItems and GithubWeaponItems receive the bus here
        // and are called again from addCreative. A holder added to this list reaches creative tabs
        // through addCreative only if it also gets an addCreativeEntries call there.
        ModItems.register(modEventBus);
        ExpansionContent.register(modEventBus);
        AdventureEvents.register(modEventBus);
        SmithingArmorItems.register(modEventBus);
        PartyHatItems.register(modEventBus);
        ModMenus.register(modEventBus);
        ModRecipes.register(modEventBus);
        HerbloreContent.register(modEventBus);
        MagicProjectileItems.register(modEventBus);
        PortalGunItems.register(modEventBus);
        ModEntities.register(modEventBus);
        ModSounds.register(modEventBus);
        GithubWeaponItems.register(modEventBus);
        OsrsGeneratedContent.register(modEventBus);
        ModCreativeTabs.register(modEventBus);

        // addListener with a method reference takes the event type from the method's single
        // parameter. Each entry therefore subscribes to whatever mod-bus event that method
        // accepts, and the method runs only when the bus posts that event during loading.
        modEventBus.addListener(OsrsGeneratedContent::registerAttributes);
        // ModEntities, like OsrsGeneratedContent on the line above, appears twice: once receiving
        // the bus in the first group and once as a listener here. The two uses are independent of
        // each other.
        modEventBus.addListener(ModEntities::registerAttributes);
        // OsrsNaturalSpawns is split across both buses. registerSpawnPlacements listens on the mod
        // bus here, while supplementAquaticSpawns is added to NeoForge.EVENT_BUS further down.
        modEventBus.addListener(OsrsNaturalSpawns::registerSpawnPlacements);
        // This reference is bound to the constructed instance, which keeps that object reachable
        // from the bus. addCreative is the only non-static handler wired up in this constructor.
        modEventBus.addListener(this::addCreative);
        modEventBus.addListener(BulkStackItems::modifyDefaults);
        // Thirteen networking entries, from EconomyNetworking through StructureExportPayloads, are
        // attached as listeners rather than called directly. Each register method takes effect
        // only when the mod bus posts the event its parameter type names.
        modEventBus.addListener(EconomyNetworking::register);
        modEventBus.addListener(PortalGunNetworking::register);
        modEventBus.addListener(NpcLootNetworking::register);
        modEventBus.addListener(SkillNetworking::register);
        modEventBus.addListener(LeaderboardNetworking::register);
        modEventBus.addListener(MagicNetworking::register);
        modEventBus.addListener(SpecialAttackNetworking::register);
        modEventBus.addListener(OsrsMapNetworking::register);
        modEventBus.addListener(BoatNetworking::register);
        modEventBus.addListener(PlayerEmoteNetworking::register);
        modEventBus.addListener(RaidNetworking::register);
        modEventBus.addListener(ColosseumNetworking::register);
        modEventBus.addListener(StructureExportPayloads::register);

        // Passing a Class to NeoForge.EVENT_BUS.register subscribes only that class's static
        // methods annotated with SubscribeEvent. Instance methods are not picked up, so any new
        // handler in one of these classes must be static to be called.
        NeoForge.EVENT_BUS.register(BossPetDrops.class);
        NeoForge.EVENT_BUS.register(GertrudesCatCompanion.class);
        NeoForge.EVENT_BUS.register(PetLifecycleEvents.class);
        NeoForge.EVENT_BUS.register(OsrsDogCompanion.class);
        NeoForge.EVENT_BUS.register(AnotherScapeAdvancementEvents.class);
        NeoForge.EVENT_BUS.register(SkillingPetRewards.class);
        NeoForge.EVENT_BUS.register(OsrsNpcDrops.class);
        NeoForge.EVENT_BUS.register(ChestLootBeamEvents.class);
        NeoForge.EVENT_BUS.register(NpcLootPinData.class);
        NeoForge.EVENT_BUS.register(CollectionLogData.class);
        NeoForge.EVENT_BUS.register(LeaderboardService.class);
        NeoForge.EVENT_BUS.register(LeaderboardCommands.class);
        NeoForge.EVENT_BUS.register(RunicEnchantmentEvents.class);
        NeoForge.EVENT_BUS.register(SpecialAttackData.class);
        NeoForge.EVENT_BUS.register(CombatAchievementData.class);
        NeoForge.EVENT_BUS.register(GravestoneData.class);
        NeoForge.EVENT_BUS.register(DiaryData.class);
        NeoForge.EVENT_BUS.register(SkillingProjectData.class);
        NeoForge.EVENT_BUS.register(PrayerData.class);
        NeoForge.EVENT_BUS.register(PlayerEmoteServerState.class);
        NeoForge.EVENT_BUS.register(QuestData.class);
        NeoForge.EVENT_BUS.register(BloodMoonRisesQuest.class);
        NeoForge.EVENT_BUS.register(PerilousMoonsQuest.class);
        NeoForge.EVENT_BUS.register(RandomEventSystem.class);
        NeoForge.EVENT_BUS.register(PublicRiftEvents.class);
        NeoForge.EVENT_BUS.register(ServerStatusCommand.class);
        NeoForge.EVENT_BUS.register(FishingBaitEvents.class);
        NeoForge.EVENT_BUS.register(FishingSpotInteraction.class);
        // The raid and arena classes, like every other entry in this block, are subscribed
        // independently. Each contributes only its own static handlers, and none depends on
        // another having been registered first.
        NeoForge.EVENT_BUS.register(RaidEvents.class);
        NeoForge.EVENT_BUS.register(RaidDeathEvents.class);
        NeoForge.EVENT_BUS.register(InfernoAdmission.class);
        NeoForge.EVENT_BUS.register(MaidenCrabEncounterEvents.class);
        NeoForge.EVENT_BUS.register(GreatOlmEncounterEvents.class);
        NeoForge.EVENT_BUS.register(EmeraldBossDistrict.class);
        NeoForge.EVENT_BUS.register(LeagueEchoBossAccess.class);
        NeoForge.EVENT_BUS.register(GwdDungeonSystem.class);
        NeoForge.EVENT_BUS.register(RaidCommands.class);
        NeoForge.EVENT_BUS.register(RaidPartyManager.class);
        NeoForge.EVENT_BUS.register(TaskCommands.class);
        NeoForge.EVENT_BUS.register(AgilityCourseSystem.class);
        NeoForge.EVENT_BUS.register(OsrsAccountCommands.class);
        NeoForge.EVENT_BUS.register(NicknameCommands.class);
        NeoForge.EVENT_BUS.register(AccountModeCommands.class);
        NeoForge.EVENT_BUS.register(PlayerJoinCommands.class);
        NeoForge.EVENT_BUS.register(ModeratorSpectateCommands.class);
        NeoForge.EVENT_BUS.register(GroupIronmanSystem.class);
        NeoForge.EVENT_BUS.register(GroupIronmanDropRules.class);
        NeoForge.EVENT_BUS.register(ElytraRestrictionEvents.class);
        NeoForge.EVENT_BUS.register(WaterExitAssist.class);
        NeoForge.EVENT_BUS.register(EconomyCommands.class);
        NeoForge.EVENT_BUS.register(PortalGunEvents.class);
        NeoForge.EVENT_BUS.register(RedDiamondPortalGateway.class);
        NeoForge.EVENT_BUS.register(OsrsPortalBlock.class);
        NeoForge.EVENT_BUS.register(OsrsMapDimension.class);
        NeoForge.EVENT_BUS.register(WorldSafetyEvents.class);
        NeoForge.EVENT_BUS.register(VanillaMobOsrsMovement.class);
        NeoForge.EVENT_BUS.register(EarlyOsrsQuestNpcs.class);
        NeoForge.EVENT_BUS.register(TutorialIslandQuest.class);
        NeoForge.EVENT_BUS.register(OsrsPortalGateway.class);
        NeoForge.EVENT_BUS.register(SkillGameplayEvents.class);
        NeoForge.EVENT_BUS.register(ProductionSkills.class);
        NeoForge.EVENT_BUS.register(OsrsResourceGatheringEvents.class);
        // Unlike its neighbours, OsrsThievingStalls is not registered on a bus here. Its install
        // method is called directly, once, at this point in construction; what it sets up is
        // defined in that class.
        OsrsThievingStalls.install();
        NeoForge.EVENT_BUS.register(DramenTreeSpiritEncounter.class);
        NeoForge.EVENT_BUS.register(OsrsSharestoneNetwork.class);
        NeoForge.EVENT_BUS.register(PuroPuro.class);
        NeoForge.EVENT_BUS.register(CoinEconomyEvents.class);
        NeoForge.EVENT_BUS.register(PlayerTradeEvents.class);
        NeoForge.EVENT_BUS.register(AnimalCageEvents.class);
        NeoForge.EVENT_BUS.register(ArmorStandAccessoryEvents.class);
        NeoForge.EVENT_BUS.register(RaimentDyeEvents.class);
        NeoForge.EVENT_BUS.register(CombatSpellEvents.class);
        NeoForge.EVENT_BUS.register(BoatCannonEvents.class);
        NeoForge.EVENT_BUS.register(OsrsSailingActivities.class);
        NeoForge.EVENT_BUS.register(SailingSalvaging.class);
        NeoForge.EVENT_BUS.register(SailingPortTasks.class);
        NeoForge.EVENT_BUS.register(SailingCourses.class);
        NeoForge.EVENT_BUS.register(OsrsSailingBountySpawns.class);
        NeoForge.EVENT_BUS.register(HighAlchemyCasting.class);
        // HerbloreContent was already given the mod bus at the top and feeds addCreative below.
        // Registering the class here as well subscribes its static game-bus handlers, so this one
        // class takes part on both buses.
        NeoForge.EVENT_BUS.register(HerbloreContent.class);
        NeoForge.EVENT_BUS.register(SpellbookCommand.class);
        NeoForge.EVENT_BUS.register(GuardiansOfTheRiftEvents.class);
        NeoForge.EVENT_BUS.register(BarrowsEncounter.class);
        NeoForge.EVENT_BUS.register(SkillingBossEvents.class);
        NeoForge.EVENT_BUS.register(PlayerOwnedHouseSystem.class);
        NeoForge.EVENT_BUS.register(SchematicPlacementQueue.class);
        NeoForge.EVENT_BUS.register(SpawnHubDimension.class);
        NeoForge.EVENT_BUS.register(WorldSpawnHub.class);
        NeoForge.EVENT_BUS.register(WorldSpawnArmorGallery.class);
        NeoForge.EVENT_BUS.register(WorldSpawnCombatGearGallery.class);
        NeoForge.EVENT_BUS.register(WorldSpawnHubPopulation.class);
        NeoForge.EVENT_BUS.register(SpawnCombatTrainerEvents.class);
        NeoForge.EVENT_BUS.register(WorldSpawnBuildProtection.class);
        NeoForge.EVENT_BUS.register(WorldSpawnPvpProtection.class);
        NeoForge.EVENT_BUS.register(CompetitiveCombatEvents.class);
        NeoForge.EVENT_BUS.register(HallowfellCleaveEvents.class);
        // These five entries subscribe single methods instead of whole classes, so only the named
        // methods listen, each for the event type of its parameter. Other annotated methods in
        // OsrsNaturalSpawns, OsrsMapChunkMaterializer or OsrsMapPreparation are not picked up by
        // these calls.
        NeoForge.EVENT_BUS.addListener(OsrsNaturalSpawns::supplementAquaticSpawns);
        // The three OsrsMapChunkMaterializer methods are added as separate listeners, one per
        // event type named by their parameters. Removing one of the lines leaves the other two
        // subscribed.
        NeoForge.EVENT_BUS.addListener(OsrsMapChunkMaterializer::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(OsrsMapChunkMaterializer::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(OsrsMapChunkMaterializer::onServerTick);
        // OsrsMapPreparation::onServerTick is a listener in its own right, separate from
        // OsrsMapChunkMaterializer::onServerTick above. Each is called on its own whenever its
        // event is posted.
        NeoForge.EVENT_BUS.addListener(OsrsMapPreparation::onServerTick);

        // This is logged at the end of the constructor, so the message appears only after every
        // registration and listener call above has returned without throwing.
        LOGGER.info("AnotherScape loaded.");
    }

    /**
     * This is the mod-bus handler for BuildCreativeModeTabContentsEvent, which is posted once for
     * each creative tab, vanilla or modded, as that tab's contents are built.
     */
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Tabs that ModCreativeTabs reports as managed are skipped entirely, so none of the
        // helpers below receives the event for them. For every other tab key, all eight helpers
        // are called in turn.
        if (ModCreativeTabs.isManagedTab(event.getTabKey())) return;
        // The eight helpers receive the same event object one after another in the written order,
        // ModBlocks first and OsrsGeneratedContent last. This call order is the order in which
        // they see each non-managed tab.
        ModBlocks.addCreativeEntries(event);
        ModItems.addCreativeEntries(event);
        SmithingArmorItems.addCreativeEntries(event);
        PartyHatItems.addCreativeEntries(event);
        GithubWeaponItems.addCreativeEntries(event);
        HerbloreContent.addCreativeEntries(event);
        PortalGunItems.addCreativeEntries(event);
        // OsrsGeneratedContent is wired in three places in this class: its register call with the
        // mod bus, its registerAttributes listener, and this creative-tab step.
        OsrsGeneratedContent.addCreativeEntries(event);
    }
}
