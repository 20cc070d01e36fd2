/*
 * Registers this mod's herblore content on its deferred registers: a herb patch soil block,
 * fourteen herbs (each with a crop block, a seed item and a herb item), ten secondary ingredients,
 * custom effects, and unfinished and finished potions. register() must be given the mod event bus
 * so these registers take part in registration. Brewing recipes form a two-step chain: water plus
 * a herb gives an unfinished potion, and that unfinished potion plus a secondary gives a finished
 * one. Breaking grass or ferns can also drop a seed, limited by the player's farming level. The
 * model-index helpers turn a potion stack into its 1-based position in the unfinished or finished
 * list, or 0 if it is in neither.
 */
package com.alsavia.anotherscape.herblore;

import com.alsavia.anotherscape.ModCreativeTabs;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HerbloreContent {
    /**
     * All four registers use the same namespace and must stay declared above every field that
     * registers through them, because Java runs static initialisers in textual order and a
     * register declared lower down would still be null when used.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("anotherscape");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("anotherscape");
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "anotherscape");
    private static final DeferredRegister<Potion> POTIONS = DeferredRegister.create(Registries.POTION, "anotherscape");

    /**
     * Copies farmland behaviour and adds random ticks, and noLootTable makes breaking the soil
     * drop nothing from a loot table.
     */
    public static final DeferredBlock<HerbPatchBlock> HERB_PATCH_SOIL = BLOCKS.registerBlock(
            "herb_patch_soil",
            HerbPatchBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.FARMLAND).randomTicks().noLootTable()
    );

    /**
     * The third argument is the farming level needed for this seed to drop from grass in
     * onBlockDrops; for example, level 10 allows only guam and marrentill.
     */
    public static final HerbEntry GUAM = registerHerb("guam", "Guam leaf", 1);
    public static final HerbEntry MARRENTILL = registerHerb("marrentill", "Marrentill", 5);
    public static final HerbEntry TARROMIN = registerHerb("tarromin", "Tarromin", 12);
    public static final HerbEntry HARRALANDER = registerHerb("harralander", "Harralander", 20);
    public static final HerbEntry RANARR = registerHerb("ranarr", "Ranarr weed", 32);
    public static final HerbEntry TOADFLAX = registerHerb("toadflax", "Toadflax", 38);
    public static final HerbEntry IRIT = registerHerb("irit", "Irit leaf", 44);
    public static final HerbEntry AVANTOE = registerHerb("avantoe", "Avantoe", 50);
    public static final HerbEntry KWUARM = registerHerb("kwuarm", "Kwuarm", 56);
    public static final HerbEntry SNAPDRAGON = registerHerb("snapdragon", "Snapdragon", 62);
    public static final HerbEntry CADANTINE = registerHerb("cadantine", "Cadantine", 67);
    public static final HerbEntry LANTADYME = registerHerb("lantadyme", "Lantadyme", 73);
    public static final HerbEntry DWARF_WEED = registerHerb("dwarf_weed", "Dwarf weed", 79);
    public static final HerbEntry TORSTOL = registerHerb("torstol", "Torstol", 85);

    /**
     * onBlockDrops filters this list, and the creative tabs list herbs in this order.
     */
    public static final List<HerbEntry> HERBS = List.of(
            GUAM, MARRENTILL, TARROMIN, HARRALANDER, RANARR, TOADFLAX, IRIT, AVANTOE,
            KWUARM, SNAPDRAGON, CADANTINE, LANTADYME, DWARF_WEED, TORSTOL
    );

    public static final DeferredItem<Item> EYE_OF_NEWT = ingredient("eye_of_newt");
    public static final DeferredItem<Item> UNICORN_HORN_DUST = ingredient("unicorn_horn_dust");
    public static final DeferredItem<Item> LIMPWURT_ROOT = ingredient("limpwurt_root");
    public static final DeferredItem<Item> RED_SPIDERS_EGGS = ingredient("red_spiders_eggs");
    public static final DeferredItem<Item> SNAPE_GRASS = ingredient("snape_grass");
    public static final DeferredItem<Item> TOADS_LEGS = ingredient("toads_legs");
    public static final DeferredItem<Item> CHOCOLATE_DUST = ingredient("chocolate_dust");
    public static final DeferredItem<Item> WHITE_BERRIES = ingredient("white_berries");
    public static final DeferredItem<Item> DRAGON_SCALE_DUST = ingredient("dragon_scale_dust");
    public static final DeferredItem<Item> WINE_OF_ZAMORAK = ingredient("wine_of_zamorak");
    /**
     * Gives the creative-tab order of the secondaries.
     */
    public static final List<DeferredItem<Item>> SECONDARIES = List.of(
            EYE_OF_NEWT, UNICORN_HORN_DUST, LIMPWURT_ROOT, RED_SPIDERS_EGGS, SNAPE_GRASS,
            TOADS_LEGS, CHOCOLATE_DUST, WHITE_BERRIES, DRAGON_SCALE_DUST, WINE_OF_ZAMORAK
    );

    public static final DeferredHolder<MobEffect, MobEffect> PRAYER_RESTORE = EFFECTS.register(
            "prayer_restore",
            PrayerRestoreEffect::new
    );

    public static final DeferredHolder<MobEffect, MobEffect> CLEANSE_POISON = EFFECTS.register(
            "cleanse_poison",
            CleansePoisonEffect::new
    );

    public static final DeferredHolder<MobEffect, MobEffect> VENOM = EFFECTS.register(
            "venom",
            VenomEffect::new
    );

    /**
     * Each boost names the skill id it acts on, the formula that sizes the boost, and the effect
     * colour as a packed RGB value.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ATTACK_POWER = skillBoost("attack_power", "attack", PotionStatBoostModel.Formula.STANDARD_COMBAT, 0xEF6D45);
    public static final DeferredHolder<MobEffect, MobEffect> STRENGTH_POWER = skillBoost("strength_power", "strength", PotionStatBoostModel.Formula.STANDARD_COMBAT, 0xE34B3F);
    public static final DeferredHolder<MobEffect, MobEffect> DEFENCE_POWER = skillBoost("defence_power", "defence", PotionStatBoostModel.Formula.STANDARD_COMBAT, 0x6B87C9);
    public static final DeferredHolder<MobEffect, MobEffect> AGILITY_POWER = skillBoost("agility_power", "agility", PotionStatBoostModel.Formula.AGILITY, 0x4BBF65);
    public static final DeferredHolder<MobEffect, MobEffect> RANGED_POWER = skillBoost("ranged_power", "ranged", PotionStatBoostModel.Formula.RANGED, 0x4EA85D);

    /**
     * Each unfinished potion is registered as "<herb>_unfinished" with no effects.
     */
    public static final DeferredHolder<Potion, Potion> GUAM_UNFINISHED = unfinished("guam");
    public static final DeferredHolder<Potion, Potion> MARRENTILL_UNFINISHED = unfinished("marrentill");
    public static final DeferredHolder<Potion, Potion> TARROMIN_UNFINISHED = unfinished("tarromin");
    public static final DeferredHolder<Potion, Potion> HARRALANDER_UNFINISHED = unfinished("harralander");
    public static final DeferredHolder<Potion, Potion> RANARR_UNFINISHED = unfinished("ranarr");
    public static final DeferredHolder<Potion, Potion> TOADFLAX_UNFINISHED = unfinished("toadflax");
    public static final DeferredHolder<Potion, Potion> IRIT_UNFINISHED = unfinished("irit");
    public static final DeferredHolder<Potion, Potion> AVANTOE_UNFINISHED = unfinished("avantoe");
    public static final DeferredHolder<Potion, Potion> KWUARM_UNFINISHED = unfinished("kwuarm");
    public static final DeferredHolder<Potion, Potion> SNAPDRAGON_UNFINISHED = unfinished("snapdragon");
    public static final DeferredHolder<Potion, Potion> CADANTINE_UNFINISHED = unfinished("cadantine");
    public static final DeferredHolder<Potion, Potion> LANTADYME_UNFINISHED = unfinished("lantadyme");
    public static final DeferredHolder<Potion, Potion> DWARF_WEED_UNFINISHED = unfinished("dwarf_weed");
    public static final DeferredHolder<Potion, Potion> TORSTOL_UNFINISHED = unfinished("torstol");
    /**
     * List position sets the model index: guam is 1 and torstol is 14, so reordering shifts every
     * index that unfinishedPotionModelIndex returns.
     */
    public static final List<DeferredHolder<Potion, Potion>> UNFINISHED_POTIONS = List.of(
            GUAM_UNFINISHED, MARRENTILL_UNFINISHED, TARROMIN_UNFINISHED, HARRALANDER_UNFINISHED,
            RANARR_UNFINISHED, TOADFLAX_UNFINISHED, IRIT_UNFINISHED, AVANTOE_UNFINISHED,
            KWUARM_UNFINISHED, SNAPDRAGON_UNFINISHED, CADANTINE_UNFINISHED, LANTADYME_UNFINISHED,
            DWARF_WEED_UNFINISHED, TORSTOL_UNFINISHED
    );

    /**
     * Durations are in ticks, so 3600 is three minutes at 20 ticks per second, and an amplifier of
     * 1 is level II. The effects with a duration of 1 last a single tick.
     */
    public static final DeferredHolder<Potion, Potion> ATTACK_POTION = POTIONS.register("attack_potion", () -> new Potion("osrs_attack", new MobEffectInstance(ATTACK_POWER, 3600)));
    public static final DeferredHolder<Potion, Potion> ANTIPOISON = POTIONS.register("antipoison", () -> new Potion("osrs_antipoison", new MobEffectInstance(CLEANSE_POISON, 1)));
    /**
     * The potion helper builds the same single-effect Potion as a direct POTIONS.register call.
     */
    public static final DeferredHolder<Potion, Potion> STRENGTH_POTION = potion("strength_potion", "osrs_strength", () -> new MobEffectInstance(STRENGTH_POWER, 3600));
    public static final DeferredHolder<Potion, Potion> RESTORE_POTION = potion("restore_potion", "osrs_restore", () -> new MobEffectInstance(MobEffects.REGENERATION, 900));
    public static final DeferredHolder<Potion, Potion> PRAYER_POTION = POTIONS.register("prayer_potion", () -> new Potion("osrs_prayer", new MobEffectInstance(PRAYER_RESTORE, 1)));
    public static final DeferredHolder<Potion, Potion> AGILITY_POTION = potion("agility_potion", "osrs_agility", () -> new MobEffectInstance(AGILITY_POWER, 3600));
    public static final DeferredHolder<Potion, Potion> SUPER_ATTACK = POTIONS.register("super_attack", () -> new Potion("osrs_super_attack", new MobEffectInstance(ATTACK_POWER, 3600, 1)));
    public static final DeferredHolder<Potion, Potion> ENERGY_POTION = potion("energy_potion", "osrs_energy", () -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600));
    public static final DeferredHolder<Potion, Potion> SUPER_STRENGTH = potion("super_strength", "osrs_super_strength", () -> new MobEffectInstance(STRENGTH_POWER, 3600, 1));
    /**
     * Super restore pairs regeneration II with a level-II prayer restore that lasts one tick.
     */
    public static final DeferredHolder<Potion, Potion> SUPER_RESTORE = POTIONS.register("super_restore", () -> new Potion(
            "osrs_super_restore",
            new MobEffectInstance(MobEffects.REGENERATION, 900, 1),
            new MobEffectInstance(PRAYER_RESTORE, 1, 1)
    ));
    public static final DeferredHolder<Potion, Potion> SUPER_DEFENCE = potion("super_defence", "osrs_super_defence", () -> new MobEffectInstance(DEFENCE_POWER, 3600, 1));
    public static final DeferredHolder<Potion, Potion> ANTIFIRE_POTION = potion("antifire_potion", "osrs_antifire", () -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 7200));
    public static final DeferredHolder<Potion, Potion> RANGING_POTION = POTIONS.register("ranging_potion", () -> new Potion("osrs_ranging", new MobEffectInstance(RANGED_POWER, 3600)));
    public static final DeferredHolder<Potion, Potion> SUPER_COMBAT_POTION = POTIONS.register("super_combat_potion", () -> new Potion(
            "osrs_super_combat",
            new MobEffectInstance(ATTACK_POWER, 3600, 1),
            new MobEffectInstance(STRENGTH_POWER, 3600, 1),
            new MobEffectInstance(DEFENCE_POWER, 3600, 1)
    ));
    /**
     * List position sets the index that finishedPotionModelIndex returns, from attack potion at 1
     * to super combat at 14.
     */
    public static final List<DeferredHolder<Potion, Potion>> FINISHED_POTIONS = List.of(
            ATTACK_POTION, ANTIPOISON, STRENGTH_POTION, RESTORE_POTION, PRAYER_POTION,
            AGILITY_POTION, SUPER_ATTACK, ENERGY_POTION, SUPER_STRENGTH, SUPER_RESTORE,
            SUPER_DEFENCE, ANTIFIRE_POTION, RANGING_POTION, SUPER_COMBAT_POTION
    );

    /**
     * Holds only static registrations and handlers, so it is never instantiated.
     */
    private HerbloreContent() {
    }

    /**
     * Attaches each deferred register to the mod bus so its entries are added when the matching
     * registry event fires.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        EFFECTS.register(modEventBus);
        POTIONS.register(modEventBus);
    }

    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        // The vanilla ingredients tab and the mod's own tab get the same entries: each seed
        // followed by its herb, then the secondaries, then the unfinished potions as ordinary
        // potion bottles.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS || event.getTabKey() == ModCreativeTabs.OSRS_INGREDIENTS.getKey()) {
            for (HerbEntry herb : HERBS) {
                event.accept(herb.seed());
                event.accept(herb.herb());
            }
            SECONDARIES.forEach(event::accept);
            UNFINISHED_POTIONS.stream().map(HerbloreContent::potionStack).forEach(event::accept);
        }

        if (event.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
            // Only the splash and lingering stacks of all 28 custom potions are removed from food
            // and drinks, so the ordinary bottles stay in that tab.
            UNFINISHED_POTIONS.forEach(potion -> removeThrowableVariants(event, potion));
            FINISHED_POTIONS.forEach(potion -> removeThrowableVariants(event, potion));
        }
    }

    @SubscribeEvent
    public static void onRegisterBrewingRecipes(RegisterBrewingRecipesEvent event) {
        PotionBrewing.Builder builder = event.getBuilder();
        // Adds one recipe outside the herb chain: awkward potion plus emerald gives luck.
        builder.addMix(Potions.AWKWARD, Items.EMERALD, Potions.LUCK);

        // The first step starts from a water bottle, not an awkward potion, so a herb goes
        // straight into water.
        builder.addMix(Potions.WATER, GUAM.herb().get(), GUAM_UNFINISHED);
        builder.addMix(Potions.WATER, MARRENTILL.herb().get(), MARRENTILL_UNFINISHED);
        builder.addMix(Potions.WATER, TARROMIN.herb().get(), TARROMIN_UNFINISHED);
        builder.addMix(Potions.WATER, HARRALANDER.herb().get(), HARRALANDER_UNFINISHED);
        builder.addMix(Potions.WATER, RANARR.herb().get(), RANARR_UNFINISHED);
        builder.addMix(Potions.WATER, TOADFLAX.herb().get(), TOADFLAX_UNFINISHED);
        builder.addMix(Potions.WATER, IRIT.herb().get(), IRIT_UNFINISHED);
        builder.addMix(Potions.WATER, AVANTOE.herb().get(), AVANTOE_UNFINISHED);
        builder.addMix(Potions.WATER, KWUARM.herb().get(), KWUARM_UNFINISHED);
        builder.addMix(Potions.WATER, SNAPDRAGON.herb().get(), SNAPDRAGON_UNFINISHED);
        builder.addMix(Potions.WATER, CADANTINE.herb().get(), CADANTINE_UNFINISHED);
        builder.addMix(Potions.WATER, LANTADYME.herb().get(), LANTADYME_UNFINISHED);
        builder.addMix(Potions.WATER, DWARF_WEED.herb().get(), DWARF_WEED_UNFINISHED);
        builder.addMix(Potions.WATER, TORSTOL.herb().get(), TORSTOL_UNFINISHED);

        // The unfinished base picks the result when a secondary is reused: eye of newt gives
        // attack on guam and super attack on irit, and limpwurt root and red spiders' eggs are
        // reused the same way. Torstol takes vanilla netherite scrap.
        builder.addMix(GUAM_UNFINISHED, EYE_OF_NEWT.get(), ATTACK_POTION);
        builder.addMix(MARRENTILL_UNFINISHED, UNICORN_HORN_DUST.get(), ANTIPOISON);
        builder.addMix(TARROMIN_UNFINISHED, LIMPWURT_ROOT.get(), STRENGTH_POTION);
        builder.addMix(HARRALANDER_UNFINISHED, RED_SPIDERS_EGGS.get(), RESTORE_POTION);
        builder.addMix(RANARR_UNFINISHED, SNAPE_GRASS.get(), PRAYER_POTION);
        builder.addMix(TOADFLAX_UNFINISHED, TOADS_LEGS.get(), AGILITY_POTION);
        builder.addMix(IRIT_UNFINISHED, EYE_OF_NEWT.get(), SUPER_ATTACK);
        builder.addMix(AVANTOE_UNFINISHED, CHOCOLATE_DUST.get(), ENERGY_POTION);
        builder.addMix(KWUARM_UNFINISHED, LIMPWURT_ROOT.get(), SUPER_STRENGTH);
        builder.addMix(SNAPDRAGON_UNFINISHED, RED_SPIDERS_EGGS.get(), SUPER_RESTORE);
        builder.addMix(CADANTINE_UNFINISHED, WHITE_BERRIES.get(), SUPER_DEFENCE);
        builder.addMix(LANTADYME_UNFINISHED, DRAGON_SCALE_DUST.get(), ANTIFIRE_POTION);
        builder.addMix(DWARF_WEED_UNFINISHED, WINE_OF_ZAMORAK.get(), RANGING_POTION);
        builder.addMix(TORSTOL_UNFINISHED, Items.NETHERITE_SCRAP, SUPER_COMBAT_POTION);
    }

    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        // Herb crops are skipped here, so breaking one never adds a grass seed.
        if (event.getState().getBlock() instanceof HerbCropBlock) {
            return;
        }
        // The pattern match fails on a null or non-player breaker, so only players on the server
        // can get seeds.
        if (!(event.getBreaker() instanceof ServerPlayer player)) {
            return;
        }

        BlockState state = event.getState();
        boolean tall = state.is(Blocks.TALL_GRASS) || state.is(Blocks.LARGE_FERN);
        // Tall variants count as grass too, since grass here covers both short and tall grass and
        // ferns.
        boolean grass = tall || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN);
        if (!grass) {
            return;
        }

        // nextDouble is in [0, 1) and a seed drops only when the roll is below the chance. A roll
        // of 0.2 drops from tall grass (0.24) but not from short grass or a fern (0.12).
        double chance = tall ? 0.24D : 0.12D;
        if (event.getLevel().random.nextDouble() >= chance) {
            return;
        }

        // Keeps the herbs whose required level is at or below the player's. At level 20 that is
        // guam, marrentill, tarromin and harralander, each with a 1 in 4 chance.
        int farmingLevel = SkillProgress.level(player, "farming");
        List<HerbEntry> available = HERBS.stream()
                .filter(herb -> herb.farmingLevel() <= farmingLevel)
                .toList();
        // Only a level below 1 empties the filter, and guam is then used so a roll that passed
        // still drops a seed.
        if (available.isEmpty()) {
            available = List.of(GUAM);
        }
        HerbEntry reward = available.get(event.getLevel().random.nextInt(available.size()));
        // The seed spawns at the centre of the broken block's position.
        double x = event.getPos().getX() + 0.5D;
        double y = event.getPos().getY() + 0.5D;
        double z = event.getPos().getZ() + 0.5D;
        // The seed is added to the existing drop list, so the grass's normal drops remain.
        event.getDrops().add(new ItemEntity(event.getLevel(), x, y, z, new ItemStack(reward.seed().get())));
    }

    public static long brewingExperience(ItemStack stack) {
        // Delegates to HerbloreBrewing, which owns the experience rules.
        return HerbloreBrewing.brewingExperience(stack);
    }

    @SubscribeEvent
    public static void onPotionTooltip(ItemTooltipEvent event) {
        // A line is added only when a rule exists and grants positive experience, for example
        // "Brewing: Herblore level 3 · 25 XP" in dark green.
        HerbloreBrewing.tooltipRule(event.getItemStack())
                .filter(rule -> rule.experience() > 0L)
                .ifPresent(rule -> event.getToolTip().add(
                        Component.literal("Brewing: Herblore level " + rule.requiredLevel() + " · " + rule.experience() + " XP")
                                .withStyle(ChatFormatting.DARK_GREEN)
                ));
    }

    private static HerbEntry registerHerb(String id, String displayName, int farmingLevel) {
        // The crop gets its seed's id rather than the seed item, because the crop block is built
        // before that item exists.
        ResourceLocation seedId = ResourceLocation.fromNamespaceAndPath("anotherscape", id + "_seed");
        // The crop copies wheat, has no collision, ticks randomly, breaks instantly and uses crop
        // sounds, and is registered as "<id>_crop".
        DeferredBlock<HerbCropBlock> crop = BLOCKS.registerBlock(
                id + "_crop",
                properties -> new HerbCropBlock(seedId, properties),
                BlockBehaviour.Properties.ofFullCopy(Blocks.WHEAT).noCollission().randomTicks().instabreak().sound(SoundType.CROP)
        );
        // crop.get() runs inside the supplier, so it resolves only when the item registry fires,
        // after blocks are registered. As an ItemNameBlockItem the seed places the crop.
        DeferredItem<ItemNameBlockItem> seed = ITEMS.register(id + "_seed", () -> new ItemNameBlockItem(crop.get(), new Item.Properties()));
        // The harvested herb is a plain item registered under the bare herb id.
        DeferredItem<Item> herb = ITEMS.registerSimpleItem(id, new Item.Properties());
        return new HerbEntry(id, displayName, farmingLevel, crop, seed, herb);
    }

    private static DeferredItem<Item> ingredient(String id) {
        return ITEMS.registerSimpleItem(id, new Item.Properties());
    }

    private static DeferredHolder<Potion, Potion> unfinished(String herbId) {
        return POTIONS.register(herbId + "_unfinished", () -> new Potion(herbId + "_unfinished"));
    }

    private static DeferredHolder<Potion, Potion> potion(String id, String name, Supplier<MobEffectInstance> effect) {
        // effect.get() is deferred into the register supplier, so the custom effect holders it
        // names are resolved only when the potion is built.
        return POTIONS.register(id, () -> new Potion(name, effect.get()));
    }

    private static DeferredHolder<MobEffect, MobEffect> skillBoost(
            String id,
            String skillId,
            PotionStatBoostModel.Formula formula,
            int color
    ) {
        // Builds a SkillBoostEffect for the given skill id, formula and colour when the effect
        // registry fires.
        return EFFECTS.register(id, () -> new SkillBoostEffect(skillId, formula, color));
    }

    private static ItemStack potionStack(Holder<Potion> potion) {
        // Builds an ordinary drinkable bottle carrying the given potion.
        return PotionContents.createItemStack(Items.POTION, potion);
    }

    public static float unfinishedPotionModelIndex(ItemStack stack) {
        // Returns the 1-based position in UNFINISHED_POTIONS, or 0 for anything else.
        return potionModelIndex(stack, UNFINISHED_POTIONS);
    }

    public static float finishedPotionModelIndex(ItemStack stack) {
        // Returns the 1-based position in FINISHED_POTIONS, or 0 for anything else.
        return potionModelIndex(stack, FINISHED_POTIONS);
    }

    public static boolean isOsrsPotion(ItemStack stack) {
        // True when the stack matches either list, since both lookups return 0 only on no match.
        return unfinishedPotionModelIndex(stack) > 0.0F || finishedPotionModelIndex(stack) > 0.0F;
    }

    /**
     * Removes a potion's Splash and Lingering variants from the creative tabs.
     */
    private static void removeThrowableVariants(BuildCreativeModeTabContentsEvent event, Holder<Potion> potion) {
        // PARENT_AND_SEARCH_TABS removes each stack from both the tab itself and creative search.
        CreativeModeTab.TabVisibility visibility = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
        event.remove(PotionContents.createItemStack(Items.SPLASH_POTION, potion), visibility);
        event.remove(PotionContents.createItemStack(Items.LINGERING_POTION, potion), visibility);
    }

    /**
     * A stack with no potion contents component, or contents without a potion, gives 0. Otherwise
     * the list is scanned in order and the first matching holder returns its index plus 1. For
     * example, the irit unfinished potion at index 6 gives 7.0, and a vanilla potion gives 0.
     */
    private static float potionModelIndex(ItemStack stack, List<DeferredHolder<Potion, Potion>> potions) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null || contents.potion().isEmpty()) {
            return 0.0F;
        }
        Holder<Potion> potion = contents.potion().orElseThrow();
        for (int index = 0; index < potions.size(); index++) {
            if (potion.is(potions.get(index))) {
                return index + 1.0F;
            }
        }
        return 0.0F;
    }

    /**
     * Bundles one herb's id, display name, required farming level and its deferred crop, seed and
     * herb handles. The handles can be resolved only after registration has run.
     */
    public record HerbEntry(
            String id,
            String displayName,
            int farmingLevel,
            DeferredBlock<HerbCropBlock> crop,
            DeferredItem<ItemNameBlockItem> seed,
            DeferredItem<Item> herb
    ) {
    }
}
