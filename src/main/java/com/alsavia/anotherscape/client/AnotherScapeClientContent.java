/*
 * Wires the mod's client-side content into NeoForge's mod-bus registration events: item property
 * functions, a shader, extra standalone models, replacement baked models for potions and
 * furnishing items, menu screens, key mappings, entity and block entity renderers, tint handlers,
 * reload listeners, model layers, player render layers, per-item client extensions and HUD layers.
 * The potion path is split across steps: standalone model ids are built in static lists, requested
 * in the RegisterAdditional handler, then fetched again in ModifyBakingResult and placed in a
 * wrapper whose overrides pick one by the 1-based index from HerbloreContent. The furnishing item
 * follows the same pattern, keyed by catalog object id. Armor extensions bake their models on
 * first use from layers registered in registerLayerDefinitions, so the two sets of layers must
 * match.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.ModBlockEntities;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.PartyHatItems;
import com.alsavia.anotherscape.client.entity.CoasterMinecartRenderer;
import com.alsavia.anotherscape.client.entity.DwarfCannonballRenderer;
import com.alsavia.anotherscape.client.entity.DwarfMulticannonRenderer;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;
import com.alsavia.anotherscape.client.entity.PlayerMannequinRenderer;
import com.alsavia.anotherscape.client.entity.PvmMechanicRenderer;
import com.alsavia.anotherscape.client.entity.SailingBoatRenderer;
import com.alsavia.anotherscape.client.entity.SailingShoalRenderer;
import com.alsavia.anotherscape.client.map.OsrsDistantHorizons;
import com.alsavia.anotherscape.client.map.OsrsDistantMeshRenderer;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;
import com.alsavia.anotherscape.client.map.OsrsTerrainColorResolver;
import com.alsavia.anotherscape.client.model.AncestralHatArmorModel;
import com.alsavia.anotherscape.client.model.MasoriArmorModel;
import com.alsavia.anotherscape.client.model.OsrsInspiredArmorModel;
import com.alsavia.anotherscape.client.model.PartyHatArmorModel;
import com.alsavia.anotherscape.client.model.TightSleeveArmorModel;
import com.alsavia.anotherscape.expansion.ExpansionContent;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.OffhandShieldItem;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Subscribed on the mod event bus and only on the client distribution, so these handlers run
 * during client startup and model or resource loading, never on a dedicated server.
 */
@EventBusSubscriber(modid = "anotherscape", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AnotherScapeClientContent {
    /**
     * Sideways offset applied to the blocking arm's pose, 0.21875 = 7/16 of a unit, toward
     * positive x in the hand's render space.
     */
    private static final double BLOCKING_SHIELD_RIGHT_OFFSET = 0.21875D;
    /**
     * Upward offset applied together with the sideways one, a quarter of a unit.
     */
    private static final double BLOCKING_SHIELD_UP_OFFSET = 0.25D;
    /**
     * Registry id used in registerClientExtensions to find the item that gets
     * FANG_OF_THE_HOUND_TRANSFORM.
     */
    private static final ResourceLocation FANG_OF_THE_HOUND = ResourceLocation.fromNamespaceAndPath("anotherscape", "fang_of_the_hound");
    /**
     * Order matters: the potion wrapper maps an unfinished index n to element n - 1 of this list,
     * so index 1 selects the guam model and index 14 the torstol model.
     */
    private static final List<ModelResourceLocation> UNFINISHED_POTION_MODELS = List.of(
        unfinishedPotionModel("guam"),
        unfinishedPotionModel("marrentill"),
        unfinishedPotionModel("tarromin"),
        unfinishedPotionModel("harralander"),
        unfinishedPotionModel("ranarr"),
        unfinishedPotionModel("toadflax"),
        unfinishedPotionModel("irit"),
        unfinishedPotionModel("avantoe"),
        unfinishedPotionModel("kwuarm"),
        unfinishedPotionModel("snapdragon"),
        unfinishedPotionModel("cadantine"),
        unfinishedPotionModel("lantadyme"),
        unfinishedPotionModel("dwarf_weed"),
        unfinishedPotionModel("torstol")
    );
    /**
     * Same 1-based mapping as the unfinished list: finished index 1 selects attack_potion and 14
     * selects super_combat_potion, so reordering changes which model each potion shows.
     */
    private static final List<ModelResourceLocation> FINISHED_POTION_MODELS = List.of(
            potionModel("attack_potion"),
            potionModel("antipoison"),
            potionModel("strength_potion"),
            potionModel("restore_potion"),
            potionModel("prayer_potion"),
            potionModel("agility_potion"),
            potionModel("super_attack"),
            potionModel("energy_potion"),
            potionModel("super_strength"),
            potionModel("super_restore"),
            potionModel("super_defence"),
            potionModel("antifire_potion"),
            potionModel("ranging_potion"),
            potionModel("super_combat_potion")
    );
    /**
     * Built once at class initialisation from the furnishing catalog, keyed by object id; used
     * both to request the models and to look them up after baking.
     */
    private static final Map<Integer, ModelResourceLocation> POH_FURNITURE_MODELS = pohFurnitureModels();

    // Shifts the blocking arm's shield into view while it is raised.
    private static final IClientItemExtensions BLOCKING_SHIELD_TRANSFORM = new IClientItemExtensions() {
        // Every path returns false, so the default hand transform still runs; the only effect is
        // the extra translation pushed onto the pose first.
        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProgress, float swingProgress) {
            // Acts only while the player is actively using an item with the block animation and
            // use ticks remain; otherwise nothing is changed.
            if (player.isUsingItem() && player.getUseItemRemainingTicks() > 0 && itemInHand.getUseAnimation() == UseAnim.BLOCK) {
                InteractionHand blockingHand = player.getUsedItemHand();
                // Turns the hand into a screen side: main hand maps to the main arm and the off
                // hand to the opposite arm, so a left-handed player blocking with the off hand
                // shifts the RIGHT arm.
                HumanoidArm blockingArm = blockingHand == InteractionHand.MAIN_HAND
                        ? player.getMainArm()
                        : player.getMainArm().getOpposite();
                // Only the arm actually holding the raised shield moves; a shield in the other
                // hand keeps its normal position.
                if (arm != blockingArm) {
                    return false;
                }
                poseStack.translate(BLOCKING_SHIELD_RIGHT_OFFSET, BLOCKING_SHIELD_UP_OFFSET, 0.0D);
                return false;
            }
            return false;
        }
    };
    /**
     * Custom first-person swing for the fang item; it returns true, so this pose fully replaces
     * the default hand transform and swing.
     */
    private static final IClientItemExtensions FANG_OF_THE_HOUND_TRANSFORM = new IClientItemExtensions() {
        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProgress, float swingProgress) {
            // Sign that mirrors every x offset and rotation, so a left-arm render is the right-arm
            // pose flipped.
            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            // swipe = sin(sqrt(p)*pi) is 0 at the start and end of a swing and peaks at p = 0.25;
            // followThrough = sin(p*p*pi) peaks later, near p = 0.71. At p = 0.25, swipe = 1 and
            // followThrough is about 0.195.
            float swipe = Mth.sin(Mth.sqrt(swingProgress) * (float) Math.PI);
            float followThrough = Mth.sin(swingProgress * swingProgress * (float) Math.PI);

            // Rest position beside the body; equipProgress drops the item by up to 0.6, so a fully
            // unequipped item sits at y = -1.12.
            poseStack.translate(side * 0.56F, -0.52F + equipProgress * -0.6F, -0.72F);
            // Moves the blade across during the swipe; 6.2831855 is 2*pi, so the vertical bob
            // rises to +0.08 at p = 0.0625 and dips to -0.08 at p = 0.5625, while depth follows a
            // single half-sine over the swing.
            poseStack.translate(side * -0.42F * swipe, 0.08F * Mth.sin(Mth.sqrt(swingProgress) * 6.2831855F), -0.18F * Mth.sin(swingProgress * (float) Math.PI));
            // Main yaw of the swing: at p = 0.25 on the right arm it is -92 + 24 * 0.195, about
            // -87 degrees, and it returns to 0 when p reaches 1.
            poseStack.mulPose(Axis.YP.rotationDegrees(side * (-92.0F * swipe + 24.0F * followThrough)));
            // Roll and the following pitch scale only with swipe, so both reach their full -28 and
            // -14 degrees at p = 0.25 and vanish at rest.
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * (-28.0F * swipe)));
            poseStack.mulPose(Axis.XP.rotationDegrees(-14.0F * swipe));
            return true;
        }
    };

    /**
     * Holds only static handlers and is never instantiated.
     */
    private AnotherScapeClientContent() {
    }

    /**
     * Also starts the Distant Horizons integration, only when that mod is loaded, and sets up the
     * emote animation layer on the event thread; the item property registrations go through
     * enqueueWork so they run later on the main thread.
     */
    @SubscribeEvent
    public static void registerItemProperties(FMLClientSetupEvent event) {
        if (ModList.get().isLoaded("distanthorizons")) {
            OsrsDistantHorizons.initialize();
        }
        PlayerEmoteClient.setupAnimationLayer();
        event.enqueueWork(() -> {
            // Looked up by key from the expansion map and unwrapped immediately, so the 3rd age
            // bow entry must already be registered when this work runs.
            var thirdAgeBow = ExpansionContent.ALL.get("3rd_age_bow").get();
            // Bow pull progress: use ticks elapsed divided by 20, for example 0.5 after 10 ticks
            // of drawing; 0 for any entity not using this exact stack, or when there is no entity,
            // as in GUI renders.
            ItemProperties.register(
                thirdAgeBow,
                ResourceLocation.withDefaultNamespace("pull"),
                (stack, level, entity, seed) -> entity != null && entity.getUseItem() == stack
                    ? (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / 20.0F
                    : 0.0F
            );
            // Flag for JSON overrides: 1 only while the entity is using this exact stack,
            // otherwise 0.
            ItemProperties.register(
                thirdAgeBow,
                ResourceLocation.withDefaultNamespace("pulling"),
                (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0F : 0.0F
            );
            // Exposes the same 1-based unfinished-potion index that the potion wrapper reads, so
            // model JSON overrides can also react to it; the finished index below works the same
            // way.
            ItemProperties.register(
                Items.POTION,
                ResourceLocation.fromNamespaceAndPath("anotherscape", "unfinished_potion"),
                (stack, level, entity, seed) -> com.alsavia.anotherscape.herblore.HerbloreContent.unfinishedPotionModelIndex(stack)
            );
            ItemProperties.register(
                Items.POTION,
                ResourceLocation.fromNamespaceAndPath("anotherscape", "finished_potion"),
                (stack, level, entity, seed) -> com.alsavia.anotherscape.herblore.HerbloreContent.finishedPotionModelIndex(stack)
            );
        });
    }

    /**
     * Shader loading is delegated to the distant mesh renderer; its IOException propagates to the
     * event.
     */
    @SubscribeEvent
    public static void registerDistantSceneShader(RegisterShadersEvent event) throws IOException {
        OsrsDistantMeshRenderer.registerShader(event);
    }

    /**
     * Standalone models are baked only when requested here; each id the two wrap handlers look up
     * must appear, or those handlers find it missing and leave their base model unwrapped.
     */
    @SubscribeEvent
    public static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
        UNFINISHED_POTION_MODELS.forEach(event::register);
        FINISHED_POTION_MODELS.forEach(event::register);
        POH_FURNITURE_MODELS.values().forEach(event::register);
    }

    /**
     * Replaces the vanilla potion inventory model with a wrapper that adds the 28 herblore models,
     * or leaves it alone when the potion model or any one of those models failed to bake.
     */
    @SubscribeEvent
    public static void wrapPotionModel(ModelEvent.ModifyBakingResult event) {
        ModelResourceLocation potionModelId = ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(Items.POTION));
        BakedModel potionModel = event.getModels().get(potionModelId);
        if (potionModel == null) {
            return;
        }
        // Stream.toList keeps null elements, so a missing model becomes a null entry that the
        // anyMatch check below catches.
        List<BakedModel> unfinishedModels = UNFINISHED_POTION_MODELS.stream()
            .map(event.getModels()::get)
            .toList();
        List<BakedModel> finishedModels = FINISHED_POTION_MODELS.stream()
            .map(event.getModels()::get)
            .toList();
        if (unfinishedModels.stream().anyMatch(java.util.Objects::isNull) || finishedModels.stream().anyMatch(java.util.Objects::isNull)) {
            return;
        }
        // The wrapper takes over the potion model's id, so every later potion render goes through
        // its overrides.
        event.getModels().put(potionModelId, new OsrsPotionBakedModel(potionModel, unfinishedModels, finishedModels));
    }

    /**
     * Swaps in a wrapper for the furnishing item that picks a per-object model; a single missing
     * furniture model makes the loop return before anything is replaced.
     */
    @SubscribeEvent
    public static void wrapPohFurnitureModel(ModelEvent.ModifyBakingResult event) {
        ModelResourceLocation baseModelId = ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(ModItems.POH_FURNISHING.get()));
        BakedModel baseModel = event.getModels().get(baseModelId);
        if (baseModel == null) {
            return;
        }
        Map<Integer, BakedModel> furnishingModels = new java.util.LinkedHashMap<>();
        for (var entry : POH_FURNITURE_MODELS.entrySet()) {
            BakedModel model = event.getModels().get(entry.getValue());
            if (model == null) {
                return;
            }
            furnishingModels.put(entry.getKey(), model);
        }
        // Map.copyOf gives the wrapper an unmodifiable map that later changes to the builder
        // cannot affect.
        event.getModels().put(baseModelId, new PohFurnitureBakedModel(baseModel, Map.copyOf(furnishingModels)));
    }

    /**
     * Binds each menu type to the screen that opens for it; several menus share a screen class,
     * such as the six portable storage containers.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.EMERALD_ENCHANTING.get(), EmeraldEnchantingScreen::new);
        event.register(ModMenus.AWAKENERS_ORB.get(), BossTeleportOrbScreen::new);
        event.register(ModMenus.WORLDWEAVERS_ORB.get(), AwakenersOrbScreen::new);
        event.register(ModMenus.ECHO_BOSS_CHOICE.get(), EchoBossChoiceScreen::new);
        event.register(ModMenus.TELEPORT_JEWELRY.get(), TeleportJewelryScreen::new);
        event.register(ModMenus.RAID_PARTY_BOARD.get(), RaidPartyBoardScreen::new);
        event.register(ModMenus.PRIVATE_BANK.get(), PrivateBankScreen::new);
        event.register(ModMenus.GROUP_STORAGE.get(), PrivateBankScreen::new);
        event.register(ModMenus.FISH_BARREL.get(), FishingStorageScreen::new);
        event.register(ModMenus.TACKLE_BOX.get(), FishingStorageScreen::new);
        event.register(ModMenus.RUNE_POUCH.get(), PortableStorageScreen::new);
        event.register(ModMenus.HERB_SACK.get(), PortableStorageScreen::new);
        event.register(ModMenus.SEED_BOX.get(), PortableStorageScreen::new);
        event.register(ModMenus.GEM_BAG.get(), PortableStorageScreen::new);
        event.register(ModMenus.LOG_BASKET.get(), PortableStorageScreen::new);
        event.register(ModMenus.PLANK_SACK.get(), PortableStorageScreen::new);
        event.register(ModMenus.GRAND_EXCHANGE.get(), GrandExchangeScreen::new);
        event.register(ModMenus.PRIZE_WHEEL.get(), PrizeWheelScreen::new);
        event.register(ModMenus.DAILY_QUEST_BOARD.get(), DailyQuestScreen::new);
        event.register(ModMenus.PLAYER_TRADE.get(), PlayerTradeScreen::new);
        event.register(ModMenus.STARTER_PET_CHOICE.get(), StarterPetChoiceScreen::new);
        event.register(ModMenus.FAIRY_RING.get(), FairyRingScreen::new);
        event.register(ModMenus.QUETZAL_TRANSPORT.get(), QuetzalTransportScreen::new);
        event.register(ModMenus.OSRS_QUICK_TRAVEL.get(), OsrsQuickTravelScreen::new);
        event.register(ModMenus.COLOSSEUM_MUTATION.get(), ColosseumMutationScreen::new);
    }

    /**
     * Each feature registers its own key mappings; this handler only collects them.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        PlayerEmoteClient.registerKeyMapping(event);
        PrayerKeyBindings.register(event);
        ProspectorHelmetKeyBindings.register(event);
        LargeBoatKeyBindings.register(event);
        SpecialAttackKeyBindings.register(event);
        OsrsWorldMapKeyBinding.register(event);
    }

    /**
     * Boat variants share SailingBoatRenderer and three NPC types share OsrsNpcRenderer; the rift
     * invader reuses the vanilla zombie renderer.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.COASTER_MINECART.get(), CoasterMinecartRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.EMERALD_ENCHANTING_TABLE.get(), EmeraldEnchantingTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COSMIC_ORB.get(), CosmicOrbRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RUNE_ALTAR.get(), RuneAltarRenderer::new);
        event.registerEntityRenderer(ModEntities.BANKER.get(), OsrsNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.EXCHANGE_CLERK.get(), OsrsNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.WARDEN_CORE.get(), OsrsNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.PVM_MECHANIC.get(), PvmMechanicRenderer::new);
        event.registerEntityRenderer(ModEntities.RIFT_INVADER.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.DWARF_MULTICANNON.get(), DwarfMulticannonRenderer::new);
        event.registerEntityRenderer(ModEntities.DWARF_CANNONBALL.get(), DwarfCannonballRenderer::new);
        event.registerEntityRenderer(ModEntities.RAFT.get(), SailingBoatRenderer::new);
        event.registerEntityRenderer(ModEntities.SAILING_SHOAL.get(), SailingShoalRenderer::new);
        event.registerEntityRenderer(ModEntities.SKIFF.get(), SailingBoatRenderer::new);
        event.registerEntityRenderer(ModEntities.SLOOP.get(), SailingBoatRenderer::new);
        event.registerEntityRenderer(ModEntities.METAL_BOAT.get(), SailingBoatRenderer::new);
        event.registerEntityRenderer(ModEntities.LARGE_METAL_BOAT.get(), SailingBoatRenderer::new);
        event.registerEntityRenderer(ModEntities.PLAYER_MANNEQUIN.get(), PlayerMannequinRenderer::new);
    }

    /**
     * Tints the map collision block with the colour resolved for its level and position, whatever
     * the tint index.
     */
    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        event.register(
            (state, level, pos, tintIndex) -> OsrsTerrainColorResolver.color(level, pos),
            ModBlocks.OSRS_MAP_COLLISION.get()
        );
    }

    /**
     * Takes over potion tinting: layers above 0 and potions recognised as OSRS potions get -1,
     * meaning no tint, while layer 0 of other potions uses the potion contents colour forced
     * opaque, with PotionContents.EMPTY standing in when the component is absent.
     */
    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register(
                (stack, tintIndex) -> tintIndex > 0 || com.alsavia.anotherscape.herblore.HerbloreContent.isOsrsPotion(stack)
                    ? -1
                    : FastColor.ARGB32.opaque(stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getColor()),
                Items.POTION
        );
    }

    /**
     * On each client resource reload, cached map textures are dropped and distant mesh resources
     * invalidated, so both are rebuilt from the newly loaded resources.
     */
    @SubscribeEvent
    public static void registerClientReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resources -> OsrsMapAssetRenderer.clearTextureCache());
        event.registerReloadListener((ResourceManagerReloadListener) resources -> OsrsDistantMeshRenderer.invalidateResources());
    }

    /**
     * Layer definitions must exist before any armor extension below bakes its layer on first use.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(AncestralHatArmorModel.LAYER, AncestralHatArmorModel::createLayer);
        event.registerLayerDefinition(MasoriArmorModel.LAYER, MasoriArmorModel::createLayer);
        event.registerLayerDefinition(TightSleeveArmorModel.LAYER, TightSleeveArmorModel::createLayer);
        event.registerLayerDefinition(PartyHatArmorModel.LAYER, PartyHatArmorModel::createLayer);
        event.registerLayerDefinition(PartyHatArmorModel.INFERNAL_LAYER, PartyHatArmorModel::createInfernalLayer);
        event.registerLayerDefinition(PartyHatArmorModel.RAINBOW_LAYER, PartyHatArmorModel::createRainbowLayer);
        // Registers one layer per profile for each of the four armor slots; this slot list must
        // match the slots the inspired-armor extension accepts, or a lazy bake would find no
        // definition for its layer.
        for (OsrsInspiredArmorModel.Profile profile : OsrsInspiredArmorModel.Profile.values()) {
            for (EquipmentSlot slot : List.of(
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET
            )) {
                event.registerLayerDefinition(OsrsInspiredArmorModel.layer(profile, slot), () -> OsrsInspiredArmorModel.createLayer(profile, slot));
            }
        }
    }

    /**
     * Adds the tiered elytra and Torag's hammers layers to every player skin renderer, skipping
     * skins without one; the sparkling armor layer attaches itself.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new TieredElytraLayer<>(renderer, event.getEntityModels()));
                renderer.addLayer(new ToragsHammersLayer(renderer, event.getContext().getItemInHandRenderer()));
            }
        }
        SparklingArmorLayer.addToPlayerRenderers(event);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Every registered item that is an OffhandShieldItem gets the blocking-shield transform,
        // found by scanning the whole item registry at event time.
        Item[] shields = BuiltInRegistries.ITEM.stream()
                .filter(OffhandShieldItem.class::isInstance)
                .toArray(Item[]::new);
        event.registerItem(BLOCKING_SHIELD_TRANSFORM, shields);
        event.registerItem(FANG_OF_THE_HOUND_TRANSFORM, BuiltInRegistries.ITEM.get(FANG_OF_THE_HOUND));
        // Ancestral hat head model, baked on first request and then reused for every wearer;
        // requests for other slots get the original model.
        event.registerItem(
                new IClientItemExtensions() {
                    private AncestralHatArmorModel<LivingEntity> model;

                    @Override
                    public HumanoidModel<?> getHumanoidArmorModel(
                            LivingEntity entity,
                            ItemStack stack,
                            EquipmentSlot slot,
                            HumanoidModel<?> original
                    ) {
                        if (slot != EquipmentSlot.HEAD) {
                            return original;
                        }
                        if (model == null) {
                            model = new AncestralHatArmorModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(AncestralHatArmorModel.LAYER));
                        }
                        return model;
                    }
                },
                OsrsGeneratedContent.ANCESTRAL_HAT.get()
        );
        // One extension for all party hats that caches three models: the infernal and rainbow hats
        // each get their own layer, and every other party hat shares the default one.
        event.registerItem(
                new IClientItemExtensions() {
                    private PartyHatArmorModel<LivingEntity> model;
                    private PartyHatArmorModel<LivingEntity> infernalModel;
                    private PartyHatArmorModel<LivingEntity> rainbowModel;

                    @Override
                    public HumanoidModel<?> getHumanoidArmorModel(
                            LivingEntity entity,
                            ItemStack stack,
                            EquipmentSlot slot,
                            HumanoidModel<?> original
                    ) {
                        if (slot != EquipmentSlot.HEAD) {
                            return original;
                        }
                        if (stack.is(PartyHatItems.INFERNAL_PARTYHAT.get())) {
                            if (infernalModel == null) {
                                infernalModel = new PartyHatArmorModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(PartyHatArmorModel.INFERNAL_LAYER));
                            }
                            return infernalModel;
                        }
                        if (stack.is(PartyHatItems.RAINBOW_PARTYHAT.get())) {
                            if (rainbowModel == null) {
                                rainbowModel = new PartyHatArmorModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(PartyHatArmorModel.RAINBOW_LAYER));
                            }
                            return rainbowModel;
                        }
                        if (model == null) {
                            model = new PartyHatArmorModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(PartyHatArmorModel.LAYER));
                        }
                        return model;
                    }
                },
                PartyHatItems.allItems()
        );
        // Both Masori pieces share a single lazily baked model, used for the head and chest slots.
        event.registerItem(
                new IClientItemExtensions() {
                    private MasoriArmorModel<LivingEntity> model;

                    @Override
                    public HumanoidModel<?> getHumanoidArmorModel(
                            LivingEntity entity,
                            ItemStack stack,
                            EquipmentSlot slot,
                            HumanoidModel<?> original
                    ) {
                        if (slot != EquipmentSlot.HEAD && slot != EquipmentSlot.CHEST) {
                            return original;
                        }
                        if (model == null) {
                            model = new MasoriArmorModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(MasoriArmorModel.LAYER));
                        }
                        return model;
                    }
                },
                OsrsGeneratedContent.MASORI_MASK.get(),
                OsrsGeneratedContent.MASORI_BODY.get()
        );
        // Caches one model per profile and slot in nested EnumMaps, so each pair is baked once,
        // for example (profile, CHEST) bakes layer(profile, CHEST) on first request.
        event.registerItem(
                new IClientItemExtensions() {
                    private final EnumMap<OsrsInspiredArmorModel.Profile, EnumMap<EquipmentSlot, OsrsInspiredArmorModel<LivingEntity>>> models =
                            new EnumMap<>(OsrsInspiredArmorModel.Profile.class);

                    @Override
                    public HumanoidModel<?> getHumanoidArmorModel(
                            LivingEntity entity,
                            ItemStack stack,
                            EquipmentSlot slot,
                            HumanoidModel<?> original
                    ) {
                        OsrsInspiredArmorModel.Profile profile = OsrsInspiredArmorRegistry.profile(stack.getItem());
                        // Because && binds tighter than ||, this returns the original model when
                        // the item has no profile or the slot is not one of the four armor slots.
                        if (profile == null
                                || slot != EquipmentSlot.HEAD
                                        && slot != EquipmentSlot.CHEST
                                        && slot != EquipmentSlot.LEGS
                                        && slot != EquipmentSlot.FEET) {
                            return original;
                        }
                        EnumMap<EquipmentSlot, OsrsInspiredArmorModel<LivingEntity>> bySlot =
                                models.computeIfAbsent(profile, ignored -> new EnumMap<>(EquipmentSlot.class));
                        return bySlot.computeIfAbsent(
                                slot,
                                requestedSlot -> new OsrsInspiredArmorModel<>(Minecraft.getInstance().getEntityModels()
                                        .bakeLayer(OsrsInspiredArmorModel.layer(profile, requestedSlot)))
                        );
                    }
                },
                inspiredArmorItems()
        );
        // Mod-namespace chest ArmorItems that get the tight-sleeve model, leaving out the Masori
        // body and inspired-armor items, which already received their own extension above.
        Item[] fittedChestArmor = BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof ArmorItem armorItem
                        && armorItem.getEquipmentSlot() == EquipmentSlot.CHEST
                        && "anotherscape".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())
                        && item != OsrsGeneratedContent.MASORI_BODY.get()
                        && !OsrsInspiredArmorRegistry.supports(item))
                .toArray(Item[]::new);
        event.registerItem(
                new IClientItemExtensions() {
                    private TightSleeveArmorModel<LivingEntity> model;

                    @Override
                    public HumanoidModel<?> getHumanoidArmorModel(
                            LivingEntity entity,
                            ItemStack stack,
                            EquipmentSlot slot,
                            HumanoidModel<?> original
                    ) {
                        // Only the chest slot swaps models; any other slot keeps the original.
                        if (slot != EquipmentSlot.CHEST) {
                            return original;
                        }
                        if (model == null) {
                            model = new TightSleeveArmorModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(TightSleeveArmorModel.LAYER));
                        }
                        return model;
                    }
                },
                fittedChestArmor
        );
    }

    /**
     * Every registered item that the inspired-armor registry supports, computed when the
     * extensions are registered.
     */
    private static Item[] inspiredArmorItems() {
        return BuiltInRegistries.ITEM.stream()
                .filter(OsrsInspiredArmorRegistry::supports)
                .toArray(Item[]::new);
    }

    /**
     * Appends the _unfinished suffix, so "guam" becomes the standalone model
     * anotherscape:item/guam_unfinished.
     */
    private static ModelResourceLocation unfinishedPotionModel(String herbId) {
        return potionModel(herbId + "_unfinished");
    }

    /**
     * Builds a standalone model id under the mod's item model folder, for example
     * anotherscape:item/antipoison.
     */
    private static ModelResourceLocation potionModel(String potionId) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("anotherscape", "item/" + potionId));
    }

    /**
     * Maps each catalog object id to a model under item/poh_furniture with an "o" prefix, for
     * example id 42 to item/poh_furniture/o42; when two entries share an id, the later one wins.
     */
    private static Map<Integer, ModelResourceLocation> pohFurnitureModels() {
        Map<Integer, ModelResourceLocation> result = new java.util.LinkedHashMap<>();
        for (var entry : com.alsavia.anotherscape.poh.PohFurnitureCatalog.entries()) {
            result.put(
                    entry.objectId(),
                    ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                            "anotherscape",
                            "item/poh_furniture/o" + entry.objectId()
                    ))
            );
        }
        // The returned map is unmodifiable and, being built by Map.copyOf, does not keep the
        // catalog's order.
        return Map.copyOf(result);
    }

    /**
     * Delegates all rendering to the vanilla potion model and changes only which model the item
     * overrides resolve to.
     */
    private static final class OsrsPotionBakedModel extends BakedModelWrapper<BakedModel> {
        private final ItemOverrides overrides;

        private OsrsPotionBakedModel(BakedModel originalModel, List<BakedModel> unfinishedModels, List<BakedModel> finishedModels) {
            super(originalModel);
            ItemOverrides originalOverrides = originalModel.getOverrides();
            this.overrides = new ItemOverrides() {
                @Override
                public @Nullable BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
                    // The index comes back as a float where 0 means none; subtracting 1 gives -1
                    // for none, so an unfinished index of 3 selects element 2, the tarromin model.
                    int index = (int) com.alsavia.anotherscape.herblore.HerbloreContent.unfinishedPotionModelIndex(stack) - 1;
                    if (index >= 0 && index < unfinishedModels.size()) {
                        return unfinishedModels.get(index);
                    }
                    // Tried only when the unfinished index is out of range; a finished index of 14
                    // selects element 13, and values outside 1 to 14 fall through.
                    index = (int) com.alsavia.anotherscape.herblore.HerbloreContent.finishedPotionModelIndex(stack) - 1;
                    if (index >= 0 && index < finishedModels.size()) {
                        return finishedModels.get(index);
                    }
                    // With neither index in range, the original potion overrides decide as before.
                    return originalOverrides.resolve(originalModel, stack, level, entity, seed);
                }
            };
        }

        @Override
        public ItemOverrides getOverrides() {
            return overrides;
        }
    }

    /**
     * Wraps the furnishing item model so each stack can show the model for its catalog object.
     */
    private static final class PohFurnitureBakedModel extends BakedModelWrapper<BakedModel> {
        private final ItemOverrides overrides;

        private PohFurnitureBakedModel(BakedModel originalModel, Map<Integer, BakedModel> furnishingModels) {
            super(originalModel);
            ItemOverrides originalOverrides = originalModel.getOverrides();
            this.overrides = new ItemOverrides() {
                @Override
                public @Nullable BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
                    var entry = com.alsavia.anotherscape.item.PohFurnitureItem.entry(stack);
                    // A stack without a catalog entry, or whose object id has no baked model,
                    // falls back to the original overrides.
                    BakedModel furnishingModel = entry == null ? null : furnishingModels.get(entry.objectId());
                    return furnishingModel != null
                            ? furnishingModel
                            : originalOverrides.resolve(originalModel, stack, level, entity, seed);
                }
            };
        }

        @Override
        public ItemOverrides getOverrides() {
            return overrides;
        }
    }

    /**
     * HUD overlays and the training goal display each register their own GUI layers.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        WildernessHudOverlay.register(event);
        MagicChargeHudOverlay.register(event);
        SpecialAttackHudOverlay.register(event);
        PrayerHudOverlay.register(event);
        ExperienceDropHudOverlay.register(event);
        QuestTrackerHudOverlay.register(event);
        TrainingGoalClient.register(event);
        NpcLootPinHudOverlay.register(event);
    }
}
