/*
 * Registers the generated NPC entity types, pets, spawn eggs, gem ore blocks and items, and
 * answers id-keyed questions about them for the rest of the mod. Each registration helper queues
 * an entry in one of three DeferredRegisters while the static fields initialise, and records the
 * returned holder in NPC_TYPES, PET_ITEMS, SPAWN_EGGS or TAB_ITEMS so later lookups can find it by
 * path. Calling register() on the mod bus forces that class initialisation first, so every entry
 * is queued before the registers attach. The public lookups take a ResourceLocation and only
 * answer for this mod's namespace. The natural-spawn type lists are resolved lazily, after
 * registration.
 */
package com.alsavia.anotherscape.generated;

import com.alsavia.anotherscape.arena.OsrsArenaSchematic;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.item.ArenaSchematicItem;
import com.alsavia.anotherscape.item.BossJarItem;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.item.DawnbringerItem;
import com.alsavia.anotherscape.item.DescribedTrinketItem;
import com.alsavia.anotherscape.item.DwarfMulticannonItem;
import com.alsavia.anotherscape.item.ElementalStaffItem;
import com.alsavia.anotherscape.item.OffhandShieldItem;
import com.alsavia.anotherscape.item.OsrsFishItem;
import com.alsavia.anotherscape.item.RaidSchematicSaverItem;
import com.alsavia.anotherscape.item.RingOfShadowsTabletItem;
import com.alsavia.anotherscape.item.RuneTomeItem;
import com.alsavia.anotherscape.item.TeleportJewelryItem;
import com.alsavia.anotherscape.item.TeleportTabletItem;
import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The generated NPCs, pets, their items and spawn eggs, and the lookups keyed by entity type id.
 * Every id is "anotherscape:<path>", the field name in lower case; pet entities drop their
 * "_PET_ENTITY" or "_PET_FORM_ENTITY" suffix, and pet items are registered under the pet's path.
 */
public final class OsrsGeneratedContent {
    /**
     * Serves as the namespace of all three registers and as the filter in path():
     * "anotherscape:cow" is answered by the lookups, while "minecraft:cow" is treated as unknown
     * even though "cow" is one of the listed paths.
     */
    private static final String MOD_ID = "anotherscape";
    /**
     * Receives one entity type per npc() call as the static fields initialise; register() attaches
     * it to the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MOD_ID);
    /**
     * Holds every item this class creates: pet items, spawn eggs, the block items of block() and
     * every item() entry. The unlit torch alias is added to it in register().
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * Used only by block(). Each block it receives is paired with a BlockItem of the same path in
     * ITEMS.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    /**
     * Maps each NPC and pet path to its entity holder, filled by npc() in field order; pets are
     * keyed by their suffix-free path. registerAttributes, types and nextPetTransmogForm all read
     * this map.
     */
    private static final Map<String, DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>>> NPC_TYPES = new LinkedHashMap<>();
    /**
     * Maps a pet path to the item that summons it, filled by pet(). The boss jars, bossPetDropItem
     * and bossPetItemForForm resolve pets through this map; pet forms get no entry of their own.
     */
    private static final Map<String, DeferredItem<BossPetItem>> PET_ITEMS = new LinkedHashMap<>();
    /**
     * Holds only NPCs registered with spawnEgg true; the pet entities pass false. Insertion order
     * is registration order, and addCreativeEntries walks the map in that order, so eggs appear in
     * the spawn-egg tab in field order.
     */
    private static final Map<String, DeferredItem<DeferredSpawnEggItem>> SPAWN_EGGS = new LinkedHashMap<>();
    /**
     * Maps a vanilla tab key to its items in registration order. item() and block() append to the
     * lists, creating a list the first time a tab is used, and addCreativeEntries reads them back.
     */
    private static final Map<ResourceKey<CreativeModeTab>, List<DeferredItem<? extends Item>>> TAB_ITEMS = new LinkedHashMap<>();
    /**
     * The base pet paths, one per *_PET_ENTITY field. Together with PET_FORMS this set decides
     * isBossPetEntity; these paths are also listed in PASSIVE, so the pets register as CREATURE.
     */
    private static final Set<String> PETS = Set.of("abyssal_orphan", "akkhito", "babi", "baby_chinchompa", "baby_mole", "baron", "beaver", "beef", "bernese_mountain_dog_puppy_1", "bernese_mountain_dog_puppy_2", "bernese_mountain_dog_puppy_3", "blood_moon_pet", "bloodhound", "blue_moon_pet", "border_collie_puppy_1", "border_collie_puppy_2", "border_collie_puppy_3", "bran", "butch", "callisto_cub", "chihuahua_puppy_1", "chihuahua_puppy_2", "chihuahua_puppy_3", "chompy_chick", "corgi_puppy_1", "corgi_puppy_2", "corgi_puppy_3", "dom", "eclipse_moon_pet", "gertrudes_kitten", "giant_squirrel", "greyhound_puppy_1", "greyhound_puppy_2", "greyhound_puppy_3", "gull", "hellpuppy", "herbi", "heron", "huberte", "husky_puppy_1", "husky_puppy_2", "husky_puppy_3", "ikkle_hydra_serpentine", "jal_nib_rek", "kalphite_princess", "kephriti", "labrador_puppy_1", "labrador_puppy_2", "labrador_puppy_3", "lil_bloat", "lil_creator", "lil_destructor", "lil_maiden", "lil_nylo", "lil_sot", "lil_viathan", "lil_xarp", "lil_zik", "little_nightmare", "maggot_marquess", "moxi", "muphin", "nexling", "nid", "noon", "olmlet", "pet_chaos_elemental", "pet_dagannoth_prime", "pet_dagannoth_rex", "pet_dagannoth_supreme", "pet_dark_core", "pet_general_graardor", "pet_kraken", "pet_kree_arra", "pet_kril_tsutsaroth", "pet_smoke_devil", "pet_snakeling", "pet_zilyana", "phoenix", "prince_black_dragon", "pug_puppy_1", "pug_puppy_2", "pug_puppy_3", "puppadile", "rock_golem", "rocky", "samoyed_puppy_1", "samoyed_puppy_2", "samoyed_puppy_3", "scorpias_offspring", "scurry", "shiba_puppy_1", "shiba_puppy_2", "shiba_puppy_3", "skotos", "smol_heredit", "smolcano", "soup", "spaniel_puppy_1", "spaniel_puppy_2", "spaniel_puppy_3", "sraracha", "tangleroot", "tektiny", "temple_guardian", "tiny_tempor", "tumekens_guardian", "tzrek_jad", "vasa_minirio", "venenatis_spiderling", "vespina", "vetion_jr", "vorki", "wisp", "yami", "yorkie_puppy_1", "yorkie_puppy_2", "yorkie_puppy_3", "youngllef", "zebo");
    /**
     * Alternate pet looks. Each has an entity of its own among the *_PET_FORM_ENTITY fields but no
     * item, and lookups reach the summoning pet through FORM_BASES.
     */
    private static final Set<String> PET_FORMS = Set.of("baby_chinchompa_black", "baby_chinchompa_gold", "baby_chinchompa_grey", "baby_chinchompa_herbi", "baby_chinchompa_quetzin", "beaver_arctic_pine", "beaver_camphor", "beaver_ironwood", "beaver_jatoba", "beaver_magic", "beaver_mahogany", "beaver_maple", "beaver_oak", "beaver_redwood", "beaver_rosewood", "beaver_teak", "beaver_willow", "beaver_yew", "bernese_mountain_dog_dog_1", "bernese_mountain_dog_dog_2", "bernese_mountain_dog_dog_3", "border_collie_dog_1", "border_collie_dog_2", "border_collie_dog_3", "chihuahua_dog_1", "chihuahua_dog_2", "chihuahua_dog_3", "corgi_dog_1", "corgi_dog_2", "corgi_dog_3", "corporeal_critter", "elidinis_damaged_guardian", "elidinis_guardian", "fox", "gertrudes_cat", "gertrudes_cat_black", "gertrudes_cat_brown", "gertrudes_cat_grey_and_blue", "gertrudes_cat_grey_and_brown", "gertrudes_cat_white", "gertrudes_hell_kitten", "gertrudes_hellcat", "gertrudes_kitten_black", "gertrudes_kitten_brown", "gertrudes_kitten_grey_and_blue", "gertrudes_kitten_grey_and_brown", "gertrudes_kitten_white", "gertrudes_overgrown_cat", "gertrudes_overgrown_cat_black", "gertrudes_overgrown_cat_brown", "gertrudes_overgrown_cat_grey_and_blue", "gertrudes_overgrown_cat_grey_and_brown", "gertrudes_overgrown_cat_white", "gertrudes_overgrown_hellcat", "giant_squirrel_bone", "giant_squirrel_dark", "great_blue_heron", "greyhound_dog_1", "greyhound_dog_2", "greyhound_dog_3", "husky_dog_1", "husky_dog_2", "husky_dog_3", "ikkle_hydra_electric", "ikkle_hydra_fire", "ikkle_hydra_five_headed", "kalphite_princess_airborne", "labrador_dog_1", "labrador_dog_2", "labrador_dog_3", "little_parasite", "midnight", "muphin_melee", "muphin_shielded", "pet_snakeling_magma", "pet_snakeling_tanzanite", "pheasant", "phoenix_blue", "phoenix_green", "phoenix_purple", "phoenix_white", "pug_dog_1", "pug_dog_2", "pug_dog_3", "ric", "rock_golem_adamantite", "rock_golem_amethyst", "rock_golem_blurite", "rock_golem_coal", "rock_golem_copper", "rock_golem_daeyalt", "rock_golem_elemental", "rock_golem_gold", "rock_golem_granite", "rock_golem_iron", "rock_golem_lead", "rock_golem_lovakite", "rock_golem_mithril", "rock_golem_nickel", "rock_golem_rubium", "rock_golem_runite", "rock_golem_silver", "rock_golem_tin", "rocky_red", "rocky_ziggy", "samoyed_dog_1", "samoyed_dog_2", "samoyed_dog_3", "shiba_dog_1", "shiba_dog_2", "shiba_dog_3", "spaniel_dog_1", "spaniel_dog_2", "spaniel_dog_3", "sraracha_blue", "sraracha_orange", "tangleroot_crystal", "tangleroot_dragonfruit", "tangleroot_herb", "tangleroot_redwood", "tangleroot_white_lily", "tumekens_damaged_guardian", "yorkie_dog_1", "yorkie_dog_2", "yorkie_dog_3");
    // Pets, Hunter wildlife, masters, thieving NPCs, townsfolk and farm or sea animals.
    private static final Set<String> PASSIVE = Set.of("abyssal_orphan", "achilka_14727", "achilka_14728", "achilka_14729", "aeonisig_raispher", "ahab", "akkhito", "albatross", "aleck", "ali_morrisane", "ambassador_ferrnook", "ambassador_spanfipple", "antonia_13984", "antonia_13985", "apothecary", "apprentice_workman", "aris", "art_critic_jacques", "arthur_the_clue_hunter", "asyff", "auguste", "baba_yaga", "babi", "baby_chinchompa", "baby_chinchompa_black", "baby_chinchompa_gold", "baby_chinchompa_grey", "baby_chinchompa_herbi", "baby_chinchompa_quetzin", "baby_impling", "baby_mole", "baraek", "barb_tailed_kebbit", "barfy_bill", "barge_guard_8012", "baron", "bartender_blue_moon_inn", "bartender_dancing_donkey_inn", "bartender_jolly_boar_inn", "bartender_rusty_anchor_inn", "beaver", "beaver_arctic_pine", "beaver_camphor", "beaver_ironwood", "beaver_jatoba", "beaver_magic", "beaver_mahogany", "beaver_maple", "beaver_oak", "beaver_redwood", "beaver_rosewood", "beaver_teak", "beaver_willow", "beaver_yew", "beef", "belona", "benny", "bernese_mountain_dog_dog_1", "bernese_mountain_dog_dog_2", "bernese_mountain_dog_dog_3", "bernese_mountain_dog_puppy_1", "bernese_mountain_dog_puppy_2", "bernese_mountain_dog_puppy_3", "betty", "bill_teach_4016", "black_chinchompa", "black_salamander", "black_warlock", "blood_moon_pet", "bloodhound", "blue_moon_pet", "bob_barter_herbs", "border_collie_dog_1", "border_collie_dog_2", "border_collie_dog_3", "border_collie_puppy_1", "border_collie_puppy_2", "border_collie_puppy_3", "bran", "brian", "brugsen_bursen", "butch", "cabin_boy_colin_7967", "callisto_cub", "cap_n_hand", "captain_barnaby_8763", "captain_barnaby_8764", "captain_barnaby_9250", "captain_bentley_6650", "captain_bleemadge_10459", "captain_dalbur_10452", "captain_errdo_10467", "captain_klemfoodle_10479", "captain_magoro_7471", "captain_rovin", "captain_shanks_5364", "captain_shoracks_7178", "captain_tobias_14979", "carnivorous_chinchompa", "cassie", "cecilia", "cerulean_twitch", "chaeldar", "charlie_the_tramp", "chicken", "chihuahua_dog_1", "chihuahua_dog_2", "chihuahua_dog_3", "chihuahua_puppy_1", "chihuahua_puppy_2", "chihuahua_puppy_3", "chinchompa", "chompy_chick", "clue_turtle", "cook_blue_moon_inn", "cook_jolly_boar_inn", "cook_lumbridge", "cooking_tutor", "copper_longtail", "corgi_dog_1", "corgi_dog_2", "corgi_dog_3", "corgi_puppy_1", "corgi_puppy_2", "corgi_puppy_3", "corporeal_critter", "cow", "crafting_tutor", "crimson_swift", "crystal_impling", "curator_haig_halen", "customs_officer_14985", "da_vinci", "dark_kebbit", "dashing_kebbit", "david_varrock_museum", "death", "dimintheis", "dolphin", "dolphin_calf", "dom", "donie", "doomsayer", "dragon_impling", "draul_leptoc", "drunken_dwarf", "duradel", "dusuri", "dwarf_mining_guild", "dwarven_boatman_7726", "dwarven_ferryman_4896", "dwarven_ferryman_4897", "earth_impling", "eclectic_impling", "eclipse_moon_pet", "efa", "elf_archer", "elidinis_damaged_guardian", "elidinis_guardian", "eliza", "elsie", "embertailed_jerboa", "emily", "essence_impling", "falador_guard", "farid_morrisane_ores_and_bars", "farmer", "father_aereck", "father_lawrence", "felkrash", "ferret", "fishing_spot", "flynn", "fox", "frigatebird", "frizzy_skernip", "gadrin", "garden_supplier", "gee", "gelin", "gem_trader", "genie", "gerrant", "gertrudes_cat", "gertrudes_cat_black", "gertrudes_cat_brown", "gertrudes_cat_grey_and_blue", "gertrudes_cat_grey_and_brown", "gertrudes_cat_white", "gertrudes_hell_kitten", "gertrudes_hellcat", "gertrudes_kitten", "gertrudes_kitten_black", "gertrudes_kitten_brown", "gertrudes_kitten_grey_and_blue", "gertrudes_kitten_grey_and_brown", "gertrudes_kitten_white", "gertrudes_overgrown_cat", "gertrudes_overgrown_cat_black", "gertrudes_overgrown_cat_brown", "gertrudes_overgrown_cat_grey_and_blue", "gertrudes_overgrown_cat_grey_and_brown", "gertrudes_overgrown_cat_white", "gertrudes_overgrown_hellcat", "ghost_captain_3005", "giant_clam", "giant_squirrel", "giant_squirrel_bone", "giant_squirrel_dark", "gnormadium_avlafrim_7517", "golden_warbler", "gourmet_impling", "great_blue_heron", "greyhound_dog_1", "greyhound_dog_2", "greyhound_dog_3", "greyhound_puppy_1", "greyhound_puppy_2", "greyhound_puppy_3", "grimesquit", "grum", "guard", "guild_hunter_aco", "guild_hunter_cervus", "guild_hunter_ornus", "guild_hunter_teco", "guild_hunter_wolf", "guild_scribe_verity", "guildmaster_apatura", "gull", "hairdresser", "ham_member", "hans", "hatius_cosaintus", "hellpuppy", "herbi", "herbiboar", "heron", "herquin", "heskel", "historian_minas", "hofuthand_weapons_and_armour", "holgart_5070", "holgart_7789", "hooknosed_jack", "hops_biohazard", "horned_graahk", "horvik", "huberte", "huntmaster_gilman", "husky_dog_1", "husky_dog_2", "husky_dog_3", "husky_puppy_1", "husky_puppy_2", "husky_puppy_3", "iffie", "ikkle_hydra_electric", "ikkle_hydra_fire", "ikkle_hydra_five_headed", "ikkle_hydra_serpentine", "incapacitated_pyromancer", "information_clerk", "jack_seagull", "jal_nib_rek", "jarvald_10407", "jarvald_5937", "jobless_jim", "johnathon", "julie", "juliet", "kalphite_princess", "kalphite_princess_airborne", "kathy_corkat_4299", "katrine", "kaylee", "kephriti", "king_roald", "klarense", "knight_falador_party_room", "konar_quo_maten", "krystilia", "labrador_dog_1", "labrador_dog_2", "labrador_dog_3", "labrador_puppy_1", "labrador_puppy_2", "labrador_puppy_3", "lil_bloat", "lil_creator", "lil_destructor", "lil_maiden", "lil_nylo", "lil_sot", "lil_viathan", "lil_xarp", "lil_zik", "little_nightmare", "little_parasite", "lokar_searunner_3855", "lokar_searunner_9306", "longbow_ben", "lowe", "lucky_impling", "lucy", "lumbridge_guide", "lumdo_1454", "lundail", "mage_of_zamorak", "mage_shopkeeper", "maggot_marquess", "magic_combat_tutor", "magpie_impling", "man", "maniacal_monkey", "marfet", "maria_gunnars_1882", "maria_gunnars_1883", "marlo", "master_farmer", "master_smithing_tutor", "mazchna", "megan", "melee_combat_tutor", "midnight", "monk_of_entrana_1165", "monk_of_entrana_1168", "moonlight_antelope", "moonlight_moth", "mord_gunnars_1900", "mord_gunnars_1940", "mortimer", "moxi", "muphin", "muphin_melee", "muphin_shielded", "murky_matt_runes", "nahta", "nature_impling", "nevet", "nexling", "nid", "nieve", "ninja_impling", "noon", "norman", "olmlet", "orange_salamander", "orlando_smith", "osprey", "oziach", "paladin", "party_pete", "pest_squire", "pest_void_knight", "pet_chaos_elemental", "pet_dagannoth_prime", "pet_dagannoth_rex", "pet_dagannoth_supreme", "pet_dark_core", "pet_general_graardor", "pet_kraken", "pet_kree_arra", "pet_kril_tsutsaroth", "pet_smoke_devil", "pet_snakeling", "pet_snakeling_magma", "pet_snakeling_tanzanite", "pet_zilyana", "pheasant", "phillipa", "phingspet", "phoenix", "phoenix_blue", "phoenix_green", "phoenix_purple", "phoenix_white", "pirate_pete_601", "pirate_pete_602", "pox", "prayer_tutor", "prickly_kebbit", "prince_black_dragon", "pug_dog_1", "pug_dog_2", "pug_dog_3", "pug_puppy_1", "pug_puppy_2", "pug_puppy_3", "puppadile", "pyre_fox", "pyromancer", "queen_ellamaria", "quetzin", "quiz_master", "ranged_combat_tutor", "red_salamander", "redbeard_frank", "regath", "reldo", "relobo_blinyo_logs", "ric", "rock_golem", "rock_golem_adamantite", "rock_golem_amethyst", "rock_golem_blurite", "rock_golem_coal", "rock_golem_copper", "rock_golem_daeyalt", "rock_golem_elemental", "rock_golem_gold", "rock_golem_granite", "rock_golem_iron", "rock_golem_lead", "rock_golem_lovakite", "rock_golem_mithril", "rock_golem_nickel", "rock_golem_rubium", "rock_golem_runite", "rock_golem_silver", "rock_golem_tin", "rocky", "rocky_red", "rocky_ziggy", "romeo", "ruby_harvest", "ruff_chase", "ruff_stray_dog", "ruff_talia", "rug_merchant_17", "rug_merchant_18", "rug_merchant_19", "rug_merchant_20", "rug_merchant_22", "sabre_toothed_kebbit", "sabre_toothed_kyatt", "sailor_3680", "sailor_3936", "samoyed_dog_1", "samoyed_dog_2", "samoyed_dog_3", "samoyed_puppy_1", "samoyed_puppy_2", "samoyed_puppy_3", "sandicrahb_7483", "sandicrahb_7484", "sandwich_lady", "sapphire_glacialis", "sawmill_operator", "scorpias_offspring", "scurry", "seaman_lorris", "seaman_morris_8631", "seaman_thresnor", "security_guard", "shiba_dog_1", "shiba_dog_2", "shiba_dog_3", "shiba_puppy_1", "shiba_puppy_2", "shiba_puppy_3", "shilop", "sir_amik_varze", "sir_prysin", "sir_rebral", "skotos", "smithing_apprentice", "smol_heredit", "smolcano", "snowy_knight", "soup", "spaniel_dog_1", "spaniel_dog_2", "spaniel_dog_3", "spaniel_puppy_1", "spaniel_puppy_2", "spaniel_puppy_3", "spined_larupia", "spotted_kebbit", "spria", "squire_1769", "squire_1770", "sraracha", "sraracha_blue", "sraracha_orange", "steve", "sunlight_antelope", "sunlight_moth", "surok_magis", "swamp_lizard", "tangleroot", "tangleroot_crystal", "tangleroot_dragonfruit", "tangleroot_herb", "tangleroot_redwood", "tangleroot_white_lily", "tau", "tea_seller", "tecu_salamander", "teicuh", "tektiny", "temple_guardian", "tern", "the_collector", "the_face", "thyria", "tina", "tiny_tempor", "toa_exit_ghost", "toby", "torrcs", "town_crier", "trader_crewmember_15446", "tramp", "treznor", "tropical_wagtail", "tumekens_damaged_guardian", "tumekens_guardian", "turael", "tutab", "tzhaar_mej_roh", "tzrek_jad", "vannaka", "varrock_general_store_shopkeeper", "varrock_guard", "vasa_minirio", "venenatis_spiderling", "veos_10726", "veos_8630", "vespina", "vetion_jr", "void_knight_magic_squire", "vorki", "vyrewatch_sentinel", "wayne", "wealthy_citizen", "white_rabbit", "wild_kebbit", "wilough", "wise_old_man", "wisp", "wizard", "wizard_akutha", "woman", "workman", "wydin", "wyson_the_gardener", "yami", "yorkie_dog_1", "yorkie_dog_2", "yorkie_dog_3", "yorkie_puppy_1", "yorkie_puppy_2", "yorkie_puppy_3", "young_impling", "youngllef", "zaff", "zebo");
    // HunterCatalog.CREATURES and the implings.
    private static final Set<String> HUNTER_NPCS = Set.of("baby_impling", "barb_tailed_kebbit", "black_chinchompa", "black_salamander", "black_warlock", "carnivorous_chinchompa", "cerulean_twitch", "chinchompa", "copper_longtail", "crimson_swift", "crystal_impling", "dark_kebbit", "dashing_kebbit", "dragon_impling", "earth_impling", "eclectic_impling", "embertailed_jerboa", "essence_impling", "ferret", "golden_warbler", "gourmet_impling", "herbiboar", "horned_graahk", "lucky_impling", "magpie_impling", "maniacal_monkey", "moonlight_antelope", "moonlight_moth", "nature_impling", "ninja_impling", "orange_salamander", "prickly_kebbit", "pyre_fox", "red_salamander", "ruby_harvest", "sabre_toothed_kebbit", "sabre_toothed_kyatt", "sapphire_glacialis", "snowy_knight", "spined_larupia", "spotted_kebbit", "sunlight_antelope", "sunlight_moth", "swamp_lizard", "tecu_salamander", "tropical_wagtail", "white_rabbit", "wild_kebbit", "young_impling");
    // HunterCatalog creatures caught with Method.BIRD.
    private static final Set<String> HUNTER_BIRDS = Set.of("cerulean_twitch", "copper_longtail", "crimson_swift", "golden_warbler", "tropical_wagtail");
    // HunterCatalog.MASTERS.
    private static final Set<String> HUNTER_RUMOUR_MASTERS = Set.of("guild_hunter_aco", "guild_hunter_cervus", "guild_hunter_ornus", "guild_hunter_teco", "guild_hunter_wolf", "huntmaster_gilman");
    // Hunter wildlife spawns only where it sees the sky.
    private static final Set<String> SURFACE_SPAWNS = Set.of("baby_impling", "barb_tailed_kebbit", "black_chinchompa", "black_salamander", "black_warlock", "carnivorous_chinchompa", "cerulean_twitch", "chinchompa", "copper_longtail", "crimson_swift", "crystal_impling", "dark_kebbit", "dashing_kebbit", "dragon_impling", "earth_impling", "eclectic_impling", "embertailed_jerboa", "essence_impling", "ferret", "golden_warbler", "gourmet_impling", "herbiboar", "horned_graahk", "lucky_impling", "magpie_impling", "maniacal_monkey", "moonlight_antelope", "moonlight_moth", "nature_impling", "ninja_impling", "orange_salamander", "prickly_kebbit", "pyre_fox", "red_salamander", "ruby_harvest", "sabre_toothed_kebbit", "sabre_toothed_kyatt", "sapphire_glacialis", "snowy_knight", "spined_larupia", "spotted_kebbit", "sunlight_antelope", "sunlight_moth", "swamp_lizard", "tecu_salamander", "tropical_wagtail", "white_rabbit", "wild_kebbit", "young_impling");
    // The village masters of HunterNaturalSpawnGameTests.
    private static final Set<String> VILLAGE_SPAWNS = Set.of("chaeldar", "duradel", "guild_hunter_aco", "guild_hunter_cervus", "guild_hunter_ornus", "guild_hunter_teco", "guild_hunter_wolf", "guild_scribe_verity", "guildmaster_apatura", "huntmaster_gilman", "konar_quo_maten", "krystilia", "mazchna", "mortimer", "nieve", "spria", "steve", "turael", "vannaka");
    // Rare sea encounters: 1 in 64.
    private static final Set<String> RARE_AQUATIC = Set.of("clue_turtle", "giant_clam");
    // Implings, butterflies and moths, sea birds and flying Vespula.
    private static final Set<String> HOVERING = Set.of("albatross", "baby_impling", "black_warlock", "crystal_impling", "dragon_impling", "earth_impling", "eclectic_impling", "essence_impling", "frigatebird", "gourmet_impling", "lucky_impling", "magpie_impling", "moonlight_moth", "nature_impling", "ninja_impling", "osprey", "ruby_harvest", "sapphire_glacialis", "snowy_knight", "sunlight_moth", "tern", "vespula_flying", "young_impling");
    // The aquatic roster.
    private static final Set<String> SUBMERGED = Set.of("armoured_kraken", "bull_shark", "butterfly_ray", "clue_turtle", "dolphin", "dolphin_calf", "eagle_ray", "giant_clam", "great_white_shark", "hammerhead_shark", "manta_ray_bounty", "narwhal", "orca", "pygmy_kraken", "sea_mogre", "spined_kraken", "stingray", "tiger_shark", "vampyre_kraken", "veiled_kraken");
    // The TzHaar and their kin.
    private static final Set<String> LAVA_WALKERS = Set.of("jal_ak", "jal_akrek_ket", "jal_akrek_mej", "jal_akrek_xil", "jal_imkot", "jal_mejjak", "jal_mejrah", "jal_nib", "jal_xil", "jal_zek", "ket_zek", "tok_xil", "tz_kek", "tz_kek_split", "tz_kih", "tzhaar_ket", "tzhaar_mej", "tzhaar_mej_roh", "tzhaar_xil", "tzkal_zuk", "tztok_jad", "yt_hurkot", "yt_mejkot");
    /**
     * burnsInDaylight matches these exact paths only, so the thrall_skeleton_* and thrall_zombie_*
     * NPCs do not burn.
     */
    private static final Set<String> DAYLIGHT_BURNERS = Set.of("skeleton", "zombie");
    // Ghosts.
    private static final Set<String> TRANSLUCENT = Set.of("ghost_captain_3005", "thrall_ghost_greater", "thrall_ghost_lesser", "thrall_ghost_superior", "toa_exit_ghost");
    // Pet form -> the pet whose item summons it.
    private static final Map<String, String> FORM_BASES = Map.ofEntries(Map.entry("baby_chinchompa_black", "baby_chinchompa"), Map.entry("baby_chinchompa_gold", "baby_chinchompa"), Map.entry("baby_chinchompa_grey", "baby_chinchompa"), Map.entry("baby_chinchompa_herbi", "baby_chinchompa"), Map.entry("baby_chinchompa_quetzin", "baby_chinchompa"), Map.entry("beaver_arctic_pine", "beaver"), Map.entry("beaver_camphor", "beaver"), Map.entry("beaver_ironwood", "beaver"), Map.entry("beaver_jatoba", "beaver"), Map.entry("beaver_magic", "beaver"), Map.entry("beaver_mahogany", "beaver"), Map.entry("beaver_maple", "beaver"), Map.entry("beaver_oak", "beaver"), Map.entry("beaver_redwood", "beaver"), Map.entry("beaver_rosewood", "beaver"), Map.entry("beaver_teak", "beaver"), Map.entry("beaver_willow", "beaver"), Map.entry("beaver_yew", "beaver"), Map.entry("bernese_mountain_dog_dog_1", "bernese_mountain_dog_puppy_1"), Map.entry("bernese_mountain_dog_dog_2", "bernese_mountain_dog_puppy_2"), Map.entry("bernese_mountain_dog_dog_3", "bernese_mountain_dog_puppy_3"), Map.entry("border_collie_dog_1", "border_collie_puppy_1"), Map.entry("border_collie_dog_2", "border_collie_puppy_2"), Map.entry("border_collie_dog_3", "border_collie_puppy_3"), Map.entry("chihuahua_dog_1", "chihuahua_puppy_1"), Map.entry("chihuahua_dog_2", "chihuahua_puppy_2"), Map.entry("chihuahua_dog_3", "chihuahua_puppy_3"), Map.entry("corgi_dog_1", "corgi_puppy_1"), Map.entry("corgi_dog_2", "corgi_puppy_2"), Map.entry("corgi_dog_3", "corgi_puppy_3"), Map.entry("corporeal_critter", "pet_dark_core"), Map.entry("elidinis_damaged_guardian", "tumekens_guardian"), Map.entry("elidinis_guardian", "tumekens_guardian"), Map.entry("gertrudes_cat", "gertrudes_kitten"), Map.entry("gertrudes_cat_black", "gertrudes_kitten"), Map.entry("gertrudes_cat_brown", "gertrudes_kitten"), Map.entry("gertrudes_cat_grey_and_blue", "gertrudes_kitten"), Map.entry("gertrudes_cat_grey_and_brown", "gertrudes_kitten"), Map.entry("gertrudes_cat_white", "gertrudes_kitten"), Map.entry("gertrudes_hell_kitten", "gertrudes_kitten"), Map.entry("gertrudes_hellcat", "gertrudes_kitten"), Map.entry("gertrudes_kitten_black", "gertrudes_kitten"), Map.entry("gertrudes_kitten_brown", "gertrudes_kitten"), Map.entry("gertrudes_kitten_grey_and_blue", "gertrudes_kitten"), Map.entry("gertrudes_kitten_grey_and_brown", "gertrudes_kitten"), Map.entry("gertrudes_kitten_white", "gertrudes_kitten"), Map.entry("gertrudes_overgrown_cat", "gertrudes_kitten"), Map.entry("gertrudes_overgrown_cat_black", "gertrudes_kitten"), Map.entry("gertrudes_overgrown_cat_brown", "gertrudes_kitten"), Map.entry("gertrudes_overgrown_cat_grey_and_blue", "gertrudes_kitten"), Map.entry("gertrudes_overgrown_cat_grey_and_brown", "gertrudes_kitten"), Map.entry("gertrudes_overgrown_cat_white", "gertrudes_kitten"), Map.entry("gertrudes_overgrown_hellcat", "gertrudes_kitten"), Map.entry("giant_squirrel_bone", "giant_squirrel"), Map.entry("giant_squirrel_dark", "giant_squirrel"), Map.entry("great_blue_heron", "heron"), Map.entry("greyhound_dog_1", "greyhound_puppy_1"), Map.entry("greyhound_dog_2", "greyhound_puppy_2"), Map.entry("greyhound_dog_3", "greyhound_puppy_3"), Map.entry("husky_dog_1", "husky_puppy_1"), Map.entry("husky_dog_2", "husky_puppy_2"), Map.entry("husky_dog_3", "husky_puppy_3"), Map.entry("kalphite_princess_airborne", "kalphite_princess"), Map.entry("labrador_dog_1", "labrador_puppy_1"), Map.entry("labrador_dog_2", "labrador_puppy_2"), Map.entry("labrador_dog_3", "labrador_puppy_3"), Map.entry("little_parasite", "little_nightmare"), Map.entry("midnight", "noon"), Map.entry("muphin_melee", "muphin"), Map.entry("muphin_shielded", "muphin"), Map.entry("pet_snakeling_magma", "pet_snakeling"), Map.entry("pet_snakeling_tanzanite", "pet_snakeling"), Map.entry("phoenix_blue", "phoenix"), Map.entry("phoenix_green", "phoenix"), Map.entry("phoenix_purple", "phoenix"), Map.entry("phoenix_white", "phoenix"), Map.entry("pug_dog_1", "pug_puppy_1"), Map.entry("pug_dog_2", "pug_puppy_2"), Map.entry("pug_dog_3", "pug_puppy_3"), Map.entry("rock_golem_adamantite", "rock_golem"), Map.entry("rock_golem_amethyst", "rock_golem"), Map.entry("rock_golem_blurite", "rock_golem"), Map.entry("rock_golem_coal", "rock_golem"), Map.entry("rock_golem_copper", "rock_golem"), Map.entry("rock_golem_daeyalt", "rock_golem"), Map.entry("rock_golem_elemental", "rock_golem"), Map.entry("rock_golem_gold", "rock_golem"), Map.entry("rock_golem_granite", "rock_golem"), Map.entry("rock_golem_iron", "rock_golem"), Map.entry("rock_golem_lead", "rock_golem"), Map.entry("rock_golem_lovakite", "rock_golem"), Map.entry("rock_golem_mithril", "rock_golem"), Map.entry("rock_golem_nickel", "rock_golem"), Map.entry("rock_golem_rubium", "rock_golem"), Map.entry("rock_golem_runite", "rock_golem"), Map.entry("rock_golem_silver", "rock_golem"), Map.entry("rock_golem_tin", "rock_golem"), Map.entry("rocky_red", "rocky"), Map.entry("rocky_ziggy", "rocky"), Map.entry("samoyed_dog_1", "samoyed_puppy_1"), Map.entry("samoyed_dog_2", "samoyed_puppy_2"), Map.entry("samoyed_dog_3", "samoyed_puppy_3"), Map.entry("shiba_dog_1", "shiba_puppy_1"), Map.entry("shiba_dog_2", "shiba_puppy_2"), Map.entry("shiba_dog_3", "shiba_puppy_3"), Map.entry("spaniel_dog_1", "spaniel_puppy_1"), Map.entry("spaniel_dog_2", "spaniel_puppy_2"), Map.entry("spaniel_dog_3", "spaniel_puppy_3"), Map.entry("sraracha_blue", "sraracha"), Map.entry("sraracha_orange", "sraracha"), Map.entry("tangleroot_crystal", "tangleroot"), Map.entry("tangleroot_dragonfruit", "tangleroot"), Map.entry("tangleroot_herb", "tangleroot"), Map.entry("tangleroot_redwood", "tangleroot"), Map.entry("tangleroot_white_lily", "tangleroot"), Map.entry("tumekens_damaged_guardian", "tumekens_guardian"), Map.entry("yorkie_dog_1", "yorkie_puppy_1"), Map.entry("yorkie_dog_2", "yorkie_puppy_2"), Map.entry("yorkie_dog_3", "yorkie_puppy_3"));
    // Pet -> its default mogs, in the order a right-click cycles them.
    private static final Map<String, List<String>> TRANSMOG_CYCLES = Map.ofEntries(Map.entry("baby_chinchompa", List.of("baby_chinchompa", "baby_chinchompa_black", "baby_chinchompa_gold", "baby_chinchompa_grey", "baby_chinchompa_herbi", "baby_chinchompa_quetzin")), Map.entry("beaver", List.of("beaver", "beaver_arctic_pine", "beaver_camphor", "beaver_ironwood", "beaver_jatoba", "beaver_magic", "beaver_mahogany", "beaver_maple", "beaver_oak", "beaver_redwood", "beaver_rosewood", "beaver_teak", "beaver_willow", "beaver_yew")), Map.entry("giant_squirrel", List.of("giant_squirrel", "giant_squirrel_bone", "giant_squirrel_dark")), Map.entry("heron", List.of("heron", "great_blue_heron")), Map.entry("kalphite_princess", List.of("kalphite_princess", "kalphite_princess_airborne")), Map.entry("little_nightmare", List.of("little_nightmare", "little_parasite")), Map.entry("muphin", List.of("muphin", "muphin_melee", "muphin_shielded")), Map.entry("noon", List.of("noon", "midnight")), Map.entry("pet_dark_core", List.of("pet_dark_core", "corporeal_critter")), Map.entry("pet_snakeling", List.of("pet_snakeling", "pet_snakeling_magma", "pet_snakeling_tanzanite")), Map.entry("rock_golem", List.of("rock_golem", "rock_golem_adamantite", "rock_golem_amethyst", "rock_golem_blurite", "rock_golem_coal", "rock_golem_copper", "rock_golem_daeyalt", "rock_golem_elemental", "rock_golem_gold", "rock_golem_granite", "rock_golem_iron", "rock_golem_lead", "rock_golem_lovakite", "rock_golem_mithril", "rock_golem_nickel", "rock_golem_rubium", "rock_golem_runite", "rock_golem_silver", "rock_golem_tin")), Map.entry("rocky", List.of("rocky", "rocky_red", "rocky_ziggy")), Map.entry("sraracha", List.of("sraracha", "sraracha_blue", "sraracha_orange")), Map.entry("tangleroot", List.of("tangleroot", "tangleroot_crystal", "tangleroot_dragonfruit", "tangleroot_herb", "tangleroot_redwood", "tangleroot_white_lily")), Map.entry("tumekens_guardian", List.of("tumekens_guardian", "elidinis_damaged_guardian", "elidinis_guardian", "tumekens_damaged_guardian")));
    // Boss -> the pet it drops, paired by the pets' and bosses' names.
    private static final Map<String, String> BOSS_PETS = Map.ofEntries(Map.entry("abyssal_sire", "abyssal_orphan"), Map.entry("akkha", "akkhito"), Map.entry("alchemical_hydra", "ikkle_hydra_serpentine"), Map.entry("amoxliatl", "moxi"), Map.entry("araxxor", "nid"), Map.entry("avatar_of_creation", "lil_creator"), Map.entry("avatar_of_destruction", "lil_destructor"), Map.entry("baba", "babi"), Map.entry("blood_moon", "blood_moon_pet"), Map.entry("blue_moon", "blue_moon_pet"), Map.entry("brutus", "beef"), Map.entry("callisto", "callisto_cub"), Map.entry("cerberus", "hellpuppy"), Map.entry("chaos_elemental", "pet_chaos_elemental"), Map.entry("chompy_bird", "chompy_chick"), Map.entry("commander_zilyana", "pet_zilyana"), Map.entry("corporeal_beast", "pet_dark_core"), Map.entry("corrupted_hunllef", "youngllef"), Map.entry("dagannoth_prime", "pet_dagannoth_prime"), Map.entry("dagannoth_rex", "pet_dagannoth_rex"), Map.entry("dagannoth_supreme", "pet_dagannoth_supreme"), Map.entry("doom_of_mokhaiotl", "dom"), Map.entry("duke_sucellus", "baron"), Map.entry("dusk", "noon"), Map.entry("eclipse_moon", "eclipse_moon_pet"), Map.entry("fire_giant", "bran"), Map.entry("general_graardor", "pet_general_graardor"), Map.entry("giant_mole", "baby_mole"), Map.entry("great_olm", "olmlet"), Map.entry("herbiboar", "herbi"), Map.entry("hueycoatl", "huberte"), Map.entry("hunllef_normal_gauntlet", "youngllef"), Map.entry("kalphite_queen", "kalphite_princess"), Map.entry("kephri", "kephriti"), Map.entry("king_black_dragon", "prince_black_dragon"), Map.entry("kraken", "pet_kraken"), Map.entry("kreearra", "pet_kree_arra"), Map.entry("kril_tsutsaroth", "pet_kril_tsutsaroth"), Map.entry("leviathan", "lil_viathan"), Map.entry("maggot_king", "maggot_marquess"), Map.entry("muttadile", "puppadile"), Map.entry("nex", "nexling"), Map.entry("nightmare", "little_nightmare"), Map.entry("nylocas_vasilias", "lil_nylo"), Map.entry("pestilent_bloat", "lil_bloat"), Map.entry("phantom_muspah", "muphin"), Map.entry("sarachnis", "sraracha"), Map.entry("scorpia", "scorpias_offspring"), Map.entry("scurrius", "scurry"), Map.entry("skotizo", "skotos"), Map.entry("sol_heredit", "smol_heredit"), Map.entry("sotetseg", "lil_sot"), Map.entry("tekton", "tektiny"), Map.entry("the_maiden_of_sugadinti", "lil_maiden"), Map.entry("thermonuclear_smoke_devil", "pet_smoke_devil"), Map.entry("tumekens_warden", "tumekens_guardian"), Map.entry("tzkal_zuk", "jal_nib_rek"), Map.entry("tztok_jad", "tzrek_jad"), Map.entry("vardorvis", "butch"), Map.entry("vasa_nistirio", "vasa_minirio"), Map.entry("venenatis", "venenatis_spiderling"), Map.entry("verzik", "lil_zik"), Map.entry("vespula", "vespina"), Map.entry("vetion", "vetion_jr"), Map.entry("vorkath", "vorki"), Map.entry("whisperer", "wisp"), Map.entry("xarpus", "lil_xarp"), Map.entry("yama", "yami"), Map.entry("zalcano", "smolcano"), Map.entry("zebak", "zebo"), Map.entry("zulrah", "pet_snakeling"), Map.entry("zulrah_magma", "pet_snakeling"), Map.entry("zulrah_tanzanite", "pet_snakeling"));
    /**
     * The project holds no pet drop rates for bosses, so every boss pet rolls at this one rate, the
     * example the drop code gives (1 in 5,000).
     */
    private static final int BOSS_PET_DENOMINATOR = 5_000;
    // Thieving level from OsrsThievingStallCatalog.pickpocketCounterpart; tier and coins follow CoinEconomyEvents' tier rule.
    private static final Map<String, Integer> THIEVING_LEVELS = Map.ofEntries(Map.entry("man", 1), Map.entry("woman", 1), Map.entry("farmer", 10), Map.entry("ham_member", 20), Map.entry("master_farmer", 38), Map.entry("falador_guard", 40), Map.entry("guard", 40), Map.entry("varrock_guard", 40), Map.entry("wealthy_citizen", 50), Map.entry("paladin", 70), Map.entry("vyrewatch_sentinel", 82), Map.entry("elf_archer", 90));
    /**
     * Cow is the only breedable NPC. isBreedableNpc reads the keys and breedingFood the value;
     * every other path gets NONE, and the enum's other foods are never mapped here.
     */
    private static final Map<String, BreedingFood> BREEDING_FOODS = Map.of("cow", BreedingFood.CARROT_OR_WHEAT);

    /**
     * The result of renderPlacement: SUBMERGED for paths in SUBMERGED, HOVER for paths in
     * HOVERING, GROUND for everything else.
     */
    public enum RenderPlacement { GROUND, HOVER, SUBMERGED }

    /**
     * NONE is what breedingFood returns for any path that is not in BREEDING_FOODS or is outside
     * this mod's namespace.
     */
    public enum BreedingFood { CARROT_OR_WHEAT, FROG_SPAWN, COOKIE, SWEET_BERRIES, NONE }

    /**
     * Built by thievingProfile from a pickpocket level. The tier runs 1 to 5, requiredLevel is the
     * level itself, and maximumCoins is always three times minimumCoins.
     */
    public record ThievingProfile(int tier, int requiredLevel, int minimumCoins, int maximumCoins) {
    }

    /**
     * One roll-based drop line. The chance per roll is numerator over denominator, and minCount to
     * maxCount is the stack size. Both drop lists built in this class use a null group.
     */
    public record NpcDrop(ResourceLocation itemId, @Nullable String group, int rolls, int numerator, int denominator, int minCount, int maxCount) {
        /**
         * One kill in this many gives the drop, counting every roll: 1/128 on one roll is 128, and
         * a drop whose numerator reaches its denominator is 1.
         */
        public int effectiveOneIn() {
            // Each of numerator, rolls and denominator is raised to at least 1, so a zero or
            // negative field can neither divide by zero nor give a negative chance. The product is
            // taken in double, so large counts cannot overflow an int. Example: 2 rolls at 3/128
            // give 6 / 128 = 0.046875.
            double perKill = Math.max(1, numerator) * (double) Math.max(1, rolls) / Math.max(1, denominator);
            // A chance of one or more per kill reports 1. Otherwise the inverse is rounded to the
            // nearest whole kill: 0.046875 gives 21.33, which becomes 21, and the giant rat's
            // 1/128 clue gives exactly 128.
            return perKill >= 1.0D ? 1 : (int) Math.round(1.0D / perKill);
        }
    }

    /**
     * An NPC's drops and its replace flag. Both tables built by npcLootTable pass false.
     */
    public record NpcLoot(List<NpcDrop> drops, boolean replace) {
    }

    /**
     * A transmog unlock an NPC may drop, with its one-in denominator; the item may be null.
     */
    public record BossPetTransmogDrop(@Nullable Item item, int denominator) {
    }

    // NPC entity types. The model size is set by the renderer; the body below is a plain one.
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUBY_HARVEST = npc("ruby_harvest", 0.6F, 1.95F, true);
    /**
     * Listed in PASSIVE, so registered as CREATURE. It is in HOVERING, so it renders as HOVER and
     * is left out of the Hunter catch loot; it spawns naturally at any time, only under open sky.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAPPHIRE_GLACIALIS = npc("sapphire_glacialis", 0.6F, 1.95F, true);
    /**
     * Same profile as the other hovering Hunter creatures: CREATURE, HOVER placement, any-time
     * surface spawn, and no catch drop because HOVERING excludes it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SNOWY_KNIGHT = npc("snowy_knight", 0.6F, 1.95F, true);
    /**
     * A hovering Hunter creature: HOVER placement, a natural any-time surface spawn, and no
     * catch-loot entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLACK_WARLOCK = npc("black_warlock", 0.6F, 1.95F, true);
    /**
     * A hovering moth: CREATURE, HOVER placement, a surface-only natural spawn and no bone or
     * feather drop.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SUNLIGHT_MOTH = npc("sunlight_moth", 0.6F, 1.95F, true);
    /**
     * Same flags as the sunlight moth: hunter creature, hovering, surface spawn, no catch loot.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MOONLIGHT_MOTH = npc("moonlight_moth", 0.6F, 1.95F, true);
    /**
     * A ground Hunter creature, so npcLootTable gives it a vanilla bone: one roll at 1/1 for a
     * count of 1, which effectiveOneIn reports as 1.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PRICKLY_KEBBIT = npc("prickly_kebbit", 0.6F, 1.95F, true);
    /**
     * Bone catch drop like the other kebbits; a passive CREATURE that spawns naturally only under
     * open sky.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SABRE_TOOTHED_KEBBIT = npc("sabre_toothed_kebbit", 0.6F, 1.95F, true);
    /**
     * Ground Hunter creature with the bone catch drop and a natural any-time spawn.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPOTTED_KEBBIT = npc("spotted_kebbit", 0.6F, 1.95F, true);
    /**
     * Ground Hunter creature: bone drop, CREATURE category, surface-only spawn.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DARK_KEBBIT = npc("dark_kebbit", 0.6F, 1.95F, true);
    /**
     * Listed in HUNTER_NPCS and not hovering, so it drops a bone when caught.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FERRET = npc("ferret", 0.6F, 1.95F, true);
    /**
     * Ground Hunter creature with a bone drop; passive, so CREATURE rather than MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WHITE_RABBIT = npc("white_rabbit", 0.6F, 1.95F, true);
    /**
     * Hunter creature on the ground, so it gets the bone catch drop and GROUND placement.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MANIACAL_MONKEY = npc("maniacal_monkey", 0.6F, 1.95F, true);
    /**
     * Not in PASSIVE, so MONSTER. Its spawn egg is published as GOBLIN_2485_SPAWN_EGG, which reads
     * SPAWN_EGGS only after this field has run npc().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GOBLIN_2485 = npc("goblin_2485", 0.6F, 1.95F, true);
    /**
     * A MONSTER and the one NPC outside the Hunter lists with a loot entry: a beginner clue scroll
     * at one roll of 1/128, count 1, so effectiveOneIn gives 128.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_RAT = npc("giant_rat", 0.6F, 1.95F, true);
    /**
     * A MONSTER with none of the lookup flags set; it uses the default body of 0.6 wide and 1.95
     * tall and gets a spawn egg.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TREE_SPIRIT = npc("tree_spirit", 0.6F, 1.95F, true);
    /**
     * MONSTER category, GROUND placement, no natural spawn list.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAVE_SLIME = npc("cave_slime", 0.6F, 1.95F, true);
    /**
     * The numeric suffix is part of both the registry path and the spawn-egg path, so the egg is
     * "black_demon_240_spawn_egg".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLACK_DEMON_240 = npc("black_demon_240", 0.6F, 1.95F, true);
    /**
     * MONSTER; like every NPC here it takes OsrsNpcEntity's default attributes in
     * registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREEN_DRAGON_260 = npc("green_dragon_260", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLUE_DRAGON = npc("blue_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLACK_DRAGON_252 = npc("black_dragon_252", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RED_DRAGON_247 = npc("red_dragon_247", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ABYSSAL_DEMON = npc("abyssal_demon", 0.6F, 1.95F, true);
    /**
     * Passive, so CREATURE, but it has no breeding food, so isBreedableNpc answers false.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHICKEN = npc("chicken", 0.6F, 1.95F, true);
    /**
     * Passive CREATURE and the only breedable NPC: breedingFood gives CARROT_OR_WHEAT.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COW = npc("cow", 0.6F, 1.95F, true);
    /**
     * Pickpocket level 1, so thievingProfile gives tier min(5, 1 / 20 + 1) = 1 and coins from 3 to
     * 9. In thievingNpcNames it follows "man", since ties in level sort by id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WOMAN = npc("woman", 0.6F, 1.95F, true);
    /**
     * Level 1 like woman, but "man" sorts first, so it heads thievingNpcNames with the display
     * name "Man".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAN = npc("man", 0.6F, 1.95F, true);
    /**
     * A passive townsperson: CREATURE, GROUND placement, no spawn list or thieving level.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LUMBRIDGE_GUIDE = npc("lumbridge_guide", 0.6F, 1.95F, true);
    /**
     * Listed in PASSIVE, so CREATURE despite its name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DEATH = npc("death", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WISE_OLD_MAN = npc("wise_old_man", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> OZIACH = npc("oziach", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MELEE_COMBAT_TUTOR = npc("melee_combat_tutor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RANGED_COMBAT_TUTOR = npc("ranged_combat_tutor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAGIC_COMBAT_TUTOR = npc("magic_combat_tutor", 0.6F, 1.95F, true);
    /**
     * Pickpocket level 20, so the tier is 20 / 20 + 1 = 2 and coins run from 3 × 2 × 2 = 12 to 36.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HAM_MEMBER = npc("ham_member", 0.6F, 1.95F, true);
    /**
     * A MONSTER; burnsInDaylight answers true for this exact path.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SKELETON = npc("skeleton", 0.6F, 1.95F, true);
    /**
     * A key in BOSS_PETS for baby_mole, so its pet item shows "1/5,000 from Giant Mole" and
     * bossPetDropDenominator gives 5,000.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_MOLE = npc("giant_mole", 0.6F, 1.95F, true);
    /**
     * Drops prince_black_dragon at the shared 1-in-5,000 pet rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KING_BLACK_DRAGON = npc("king_black_dragon", 0.6F, 1.95F, true);
    /**
     * Listed in LAVA_WALKERS, so walksOnLava answers true; not passive, so MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZ_KIH = npc("tz_kih", 0.6F, 1.95F, true);
    /**
     * Lava walker and MONSTER; its split form below is a separate type with the same flags.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZ_KEK = npc("tz_kek", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZ_KEK_SPLIT = npc("tz_kek_split", 0.6F, 1.95F, true);
    /**
     * Lava walker among the TzHaar NPCs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TOK_XIL = npc("tok_xil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YT_MEJKOT = npc("yt_mejkot", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KET_ZEK = npc("ket_zek", 0.6F, 1.95F, true);
    /**
     * Lava walker, and the BOSS_PETS key for tzrek_jad, rolled at 1 in 5,000.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZTOK_JAD = npc("tztok_jad", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_general_graardor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GENERAL_GRAARDOR = npc("general_graardor", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_zilyana; name() renders it "Commander Zilyana" in the pet's rate line.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COMMANDER_ZILYANA = npc("commander_zilyana", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_kree_arra; name() capitalises only the first letter of each word, giving
     * "Kreearra".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KREEARRA = npc("kreearra", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_kril_tsutsaroth.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KRIL_TSUTSAROTH = npc("kril_tsutsaroth", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SERGEANT_STRONGSTACK = npc("sergeant_strongstack", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SERGEANT_STEELWILL = npc("sergeant_steelwill", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SERGEANT_GRIMSPIKE = npc("sergeant_grimspike", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FERAL_VAMPYRE_GWD = npc("feral_vampyre_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GORAK_GWD = npc("gorak_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HOBGOBLIN_GWD = npc("hobgoblin_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ICEFIEND_GWD = npc("icefiend_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> IMP_GWD = npc("imp_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JOGRE_GWD = npc("jogre_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KNIGHT_OF_SARADOMIN = npc("knight_of_saradomin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> OGRE_GWD = npc("ogre_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ORK_GWD = npc("ork_gwd", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SARADOMIN_PRIEST = npc("saradomin_priest", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BANDOS_SPIRITUAL_RANGER = npc("bandos_spiritual_ranger", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BANDOS_SPIRITUAL_WARRIOR = npc("bandos_spiritual_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BANDOS_SPIRITUAL_MAGE = npc("bandos_spiritual_mage", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZAMORAK_SPIRITUAL_WARRIOR = npc("zamorak_spiritual_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZAMORAK_SPIRITUAL_RANGER = npc("zamorak_spiritual_ranger", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZAMORAK_SPIRITUAL_MAGE = npc("zamorak_spiritual_mage", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARMADYL_SPIRITUAL_WARRIOR = npc("armadyl_spiritual_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARMADYL_SPIRITUAL_RANGER = npc("armadyl_spiritual_ranger", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARMADYL_SPIRITUAL_MAGE = npc("armadyl_spiritual_mage", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> STARLIGHT = npc("starlight", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GROWLER = npc("growler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BREE = npc("bree", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WINGMAN_SKREE = npc("wingman_skree", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FLOCKLEADER_GEERIN = npc("flockleader_geerin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FLIGHT_KILISA = npc("flight_kilisa", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TSTANON_KARLAK = npc("tstanon_karlak", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BALFRUG_KREEYATH = npc("balfrug_kreeyath", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZAKLN_GRITCH = npc("zakln_gritch", 0.6F, 1.95F, true);
    /**
     * Boss key for kalphite_princess, the pet that the jar of sand is paired with.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KALPHITE_QUEEN = npc("kalphite_queen", 0.6F, 1.95F, true);
    /**
     * Not a BOSS_PETS key, so bossPetDropDenominator answers 0 and bossPetDropItem answers null
     * for this stage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KALPHITE_QUEEN_STAGE_2 = npc("kalphite_queen_stage_2", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_dark_core, whose transmog cycle also holds corporeal_critter.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORPOREAL_BEAST = npc("corporeal_beast", 0.6F, 1.95F, true);
    /**
     * Boss key for hellpuppy, which the jar of souls also names.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CERBERUS = npc("cerberus", 0.6F, 1.95F, true);
    /**
     * Boss key for ikkle_hydra_serpentine; the phase 2 to 4 types below are separate paths without
     * a pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ALCHEMICAL_HYDRA = npc("alchemical_hydra", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ALCHEMICAL_HYDRA_PHASE_2 = npc("alchemical_hydra_phase_2", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ALCHEMICAL_HYDRA_PHASE_3 = npc("alchemical_hydra_phase_3", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ALCHEMICAL_HYDRA_PHASE_4 = npc("alchemical_hydra_phase_4", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_kraken; cave_kraken and the sea krakens are not keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KRAKEN = npc("kraken", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_smoke_devil; name() gives "Thermonuclear Smoke Devil" in the rate line.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THERMONUCLEAR_SMOKE_DEVIL = npc("thermonuclear_smoke_devil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DUST_DEVIL = npc("dust_devil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHOKE_DEVIL = npc("choke_devil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GARGOYLE = npc("gargoyle", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MARBLE_GARGOYLE = npc("marble_gargoyle", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NECHRYAEL = npc("nechryael", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREATER_NECHRYAEL = npc("greater_nechryael", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NECHRYARCH = npc("nechryarch", 0.6F, 1.95F, true);
    /**
     * Boss key for vorki, which the jar of decay is paired with.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VORKATH = npc("vorkath", 0.6F, 1.95F, true);
    /**
     * One of three BOSS_PETS keys for pet_snakeling; together the three give the pet three rate
     * lines.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZULRAH = npc("zulrah", 0.6F, 1.95F, true);
    /**
     * Also drops pet_snakeling, shown as "Zulrah Tanzanite" and sorted after "Zulrah Magma".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZULRAH_TANZANITE = npc("zulrah_tanzanite", 0.6F, 1.95F, true);
    /**
     * Third key for pet_snakeling; each of the three forms rolls at 1 in 5,000.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZULRAH_MAGMA = npc("zulrah_magma", 0.6F, 1.95F, true);
    /**
     * Boss key for abyssal_orphan.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ABYSSAL_SIRE = npc("abyssal_sire", 0.6F, 1.95F, true);
    /**
     * Boss key for skotos, the pet of the jar of darkness.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SKOTIZO = npc("skotizo", 0.6F, 1.95F, true);
    /**
     * Boss key for sraracha, whose cycle adds blue and orange looks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SARACHNIS = npc("sarachnis", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HESPORI = npc("hespori", 0.6F, 1.95F, true);
    /**
     * Boss key for little_nightmare; its husks, parasite and sleepwalker are not keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NIGHTMARE = npc("nightmare", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NIGHTMARE_SLEEPWALKER = npc("nightmare_sleepwalker", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NIGHTMARE_HUSK_MAGIC = npc("nightmare_husk_magic", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NIGHTMARE_HUSK_RANGED = npc("nightmare_husk_ranged", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NIGHTMARE_PARASITE = npc("nightmare_parasite", 0.6F, 1.95F, true);
    /**
     * Boss key for nexling; its four generals below are not keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NEX = npc("nex", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FUMUS = npc("fumus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> UMBRA = npc("umbra", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CRUOR = npc("cruor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GLACIES = npc("glacies", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NEX_BLOOD_REAVER = npc("nex_blood_reaver", 0.6F, 1.95F, true);
    /**
     * Listed in LAVA_WALKERS like each of the Inferno creatures that follow.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_NIB = npc("jal_nib", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_MEJRAH = npc("jal_mejrah", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_AK = npc("jal_ak", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_IMKOT = npc("jal_imkot", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_AKREK_MEJ = npc("jal_akrek_mej", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_AKREK_XIL = npc("jal_akrek_xil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_AKREK_KET = npc("jal_akrek_ket", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_XIL = npc("jal_xil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_ZEK = npc("jal_zek", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YT_HURKOT = npc("yt_hurkot", 0.6F, 1.95F, true);
    /**
     * Lava walker and the BOSS_PETS key for jal_nib_rek; name() renders it "Tzkal Zuk".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZKAL_ZUK = npc("tzkal_zuk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_MEJJAK = npc("jal_mejjak", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCAVENGER_BEAST_CM = npc("scavenger_beast_cm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SKELETAL_MYSTIC_MELEE = npc("skeletal_mystic_melee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SKELETAL_MYSTIC_RANGED = npc("skeletal_mystic_ranged", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SKELETAL_MYSTIC_MAGIC = npc("skeletal_mystic_magic", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COX_GUARDIAN_CM = npc("cox_guardian_cm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VANGUARD_MELEE = npc("vanguard_melee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VANGUARD_RANGED = npc("vanguard_ranged", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VANGUARD_MAGIC = npc("vanguard_magic", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JEWELLED_CRAB_WHITE = npc("jewelled_crab_white", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JEWELLED_CRAB_RED = npc("jewelled_crab_red", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JEWELLED_CRAB_GREEN = npc("jewelled_crab_green", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JEWELLED_CRAB_BLUE = npc("jewelled_crab_blue", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DEATHLY_RANGER = npc("deathly_ranger", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DEATHLY_MAGE = npc("deathly_mage", 0.6F, 1.95F, true);
    /**
     * Boss key for olmlet; the head and hand types below are separate paths with no pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREAT_OLM = npc("great_olm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREAT_OLM_HEAD = npc("great_olm_head", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREAT_OLM_LEFT_HAND = npc("great_olm_left_hand", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREAT_OLM_RIGHT_HAND = npc("great_olm_right_hand", 0.6F, 1.95F, true);
    /**
     * Boss key for zebo.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZEBAK = npc("zebak", 0.6F, 1.95F, true);
    /**
     * Boss key for butch.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VARDORVIS = npc("vardorvis", 0.6F, 1.95F, true);
    /**
     * Boss key for baron.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DUKE_SUCELLUS = npc("duke_sucellus", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_viathan.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LEVIATHAN = npc("leviathan", 0.6F, 1.95F, true);
    /**
     * Boss key for wisp.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WHISPERER = npc("whisperer", 0.6F, 1.95F, true);
    /**
     * Drops youngllef; the normal Gauntlet Hunllef is a second key for the same pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_HUNLLEF = npc("corrupted_hunllef", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_RAT = npc("corrupted_rat", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_SPIDER = npc("corrupted_spider", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_BAT = npc("corrupted_bat", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_UNICORN = npc("corrupted_unicorn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_SCORPION = npc("corrupted_scorpion", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_WOLF = npc("corrupted_wolf", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_BEAR = npc("corrupted_bear", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_DRAGON = npc("corrupted_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORRUPTED_DARK_BEAST = npc("corrupted_dark_beast", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> OBOR = npc("obor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRYOPHYTA = npc("bryophyta", 0.6F, 1.95F, true);
    /**
     * Boss key for scorpias_offspring.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCORPIA = npc("scorpia", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_chaos_elemental.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHAOS_ELEMENTAL = npc("chaos_elemental", 0.6F, 1.95F, true);
    /**
     * Boss key for callisto_cub.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CALLISTO = npc("callisto", 0.6F, 1.95F, true);
    /**
     * Boss key for venenatis_spiderling.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VENENATIS = npc("venenatis", 0.6F, 1.95F, true);
    /**
     * Boss key for vetion_jr.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VETION = npc("vetion", 0.6F, 1.95F, true);
    /**
     * Boss key for akkhito.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AKKHA = npc("akkha", 0.6F, 1.95F, true);
    /**
     * Boss key for moxi.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AMOXLIATL = npc("amoxliatl", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> UNSTABLE_ICE = npc("unstable_ice", 0.6F, 1.95F, true);
    /**
     * Boss key for nid.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARAXXOR = npc("araxxor", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_creator.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AVATAR_OF_CREATION = npc("avatar_of_creation", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_destructor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AVATAR_OF_DESTRUCTION = npc("avatar_of_destruction", 0.6F, 1.95F, true);
    /**
     * Boss key for babi; the baboons below are not keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABA = npc("baba", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABOON_BRAWLER = npc("baboon_brawler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABOON_THROWER = npc("baboon_thrower", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABOON_MAGE = npc("baboon_mage", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABOON_SHAMAN = npc("baboon_shaman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CURSED_BABOON = npc("cursed_baboon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABOON_THRALL = npc("baboon_thrall", 0.6F, 1.95F, true);
    /**
     * Boss key for blood_moon_pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLOOD_MOON = npc("blood_moon", 0.6F, 1.95F, true);
    /**
     * Boss key for blue_moon_pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLUE_MOON = npc("blue_moon", 0.6F, 1.95F, true);
    /**
     * Boss key for chompy_chick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHOMPY_BIRD = npc("chompy_bird", 0.6F, 1.95F, true);
    /**
     * Boss key for pet_dagannoth_prime; each of the three kings has its own pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAGANNOTH_PRIME = npc("dagannoth_prime", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAGANNOTH_REX = npc("dagannoth_rex", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAGANNOTH_SUPREME = npc("dagannoth_supreme", 0.6F, 1.95F, true);
    /**
     * Boss key for eclipse_moon_pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECLIPSE_MOON = npc("eclipse_moon", 0.6F, 1.95F, true);
    /**
     * Not a BOSS_PETS key; the pet tumekens_guardian comes from the Tumeken warden.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELIDINIS_WARDEN = npc("elidinis_warden", 0.6F, 1.95F, true);
    /**
     * Second key for youngllef; its rate line reads "Hunllef Normal Gauntlet" and sorts after
     * "Corrupted Hunllef".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUNLLEF_NORMAL_GAUNTLET = npc("hunllef_normal_gauntlet", 0.6F, 1.95F, true);
    /**
     * Boss key for kephriti.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KEPHRI = npc("kephri", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SOLDIER_SCARAB = npc("soldier_scarab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPITTING_SCARAB = npc("spitting_scarab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARCANE_SCARAB = npc("arcane_scarab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AGILE_SCARAB = npc("agile_scarab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TOA_SCARAB_SWARM = npc("toa_scarab_swarm", 0.6F, 1.95F, true);
    /**
     * Boss key for puppadile; the small and large CM types below are not keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUTTADILE = npc("muttadile", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ICE_DEMON_CM = npc("ice_demon_cm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COX_ICEFIEND = npc("cox_icefiend", 0.6F, 1.95F, true);
    /**
     * Listed in HOVERING, so it renders as HOVER; the walking form below stands on the ground.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VESPULA_FLYING = npc("vespula_flying", 0.6F, 1.95F, true);
    /**
     * Not in HOVERING, so GROUND placement, unlike the flying form.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VESPULA_WALKING = npc("vespula_walking", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ABYSSAL_PORTAL = npc("abyssal_portal", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LUX_GRUB = npc("lux_grub", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VESPINE_SOLDIER = npc("vespine_soldier", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUTTADILE_SMALL_CM = npc("muttadile_small_cm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUTTADILE_LARGE_CM = npc("muttadile_large_cm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MEAT_TREE = npc("meat_tree", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> XARPUS_FEEDING = npc("xarpus_feeding", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> XARPUS_COMBAT = npc("xarpus_combat", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VERZIK_PHASE1 = npc("verzik_phase1", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VERZIK_PHASE2 = npc("verzik_phase2", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VERZIK_PHASE3 = npc("verzik_phase3", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VERZIK_PILLAR = npc("verzik_pillar", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_ATHANATOS = npc("nylocas_athanatos", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_ISCHYROS = npc("nylocas_ischyros", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_MATOMENOS = npc("nylocas_matomenos", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_TOXOBOLOS = npc("nylocas_toxobolos", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_HAGIOS = npc("nylocas_hagios", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_ISCHYROS_LARGE = npc("nylocas_ischyros_large", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_TOXOBOLOS_LARGE = npc("nylocas_toxobolos_large", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_HAGIOS_LARGE = npc("nylocas_hagios_large", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_nylo.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NYLOCAS_VASILIAS = npc("nylocas_vasilias", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_bloat.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PESTILENT_BLOAT = npc("pestilent_bloat", 0.6F, 1.95F, true);
    /**
     * Boss key for muphin, whose cycle adds melee and shielded looks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHANTOM_MUSPAH = npc("phantom_muspah", 0.6F, 1.95F, true);
    /**
     * Boss key for scurry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCURRIUS = npc("scurrius", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COLOSSEUM_JAGUAR_WARRIOR = npc("colosseum_jaguar_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COLOSSEUM_SERPENT_SHAMAN = npc("colosseum_serpent_shaman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COLOSSEUM_MINOTAUR = npc("colosseum_minotaur", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FREMENNIK_WARBAND_ARCHER = npc("fremennik_warband_archer", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FREMENNIK_WARBAND_SEER = npc("fremennik_warband_seer", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FREMENNIK_WARBAND_BERSERKER = npc("fremennik_warband_berserker", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAVELIN_COLOSSUS = npc("javelin_colossus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHOCKWAVE_COLOSSUS = npc("shockwave_colossus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COLOSSEUM_MANTICORE = npc("colosseum_manticore", 0.6F, 1.95F, true);
    /**
     * Boss key for smol_heredit; the echo version is a separate path with no pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SOL_HEREDIT = npc("sol_heredit", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_sot.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SOTETSEG = npc("sotetseg", 0.6F, 1.95F, true);
    /**
     * Boss key for tektiny.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TEKTON = npc("tekton", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_maiden; name() renders it "The Maiden Of Sugadinti".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THE_MAIDEN_OF_SUGADINTI = npc("the_maiden_of_sugadinti", 0.6F, 1.95F, true);
    /**
     * Boss key for tumekens_guardian, whose four-look cycle includes both Elidinis guardians.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TUMEKENS_WARDEN = npc("tumekens_warden", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARDEN_OBELISK = npc("warden_obelisk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAMAGED_TUMEKENS_WARDEN = npc("damaged_tumekens_warden", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAMAGED_ELIDINIS_WARDEN = npc("damaged_elidinis_warden", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARDEN_ENERGY_SIPHON = npc("warden_energy_siphon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARDEN_ZEBAK_PHANTOM = npc("warden_zebak_phantom", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARDEN_BABA_PHANTOM = npc("warden_baba_phantom", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARDEN_KEPHRI_PHANTOM = npc("warden_kephri_phantom", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARDEN_AKKHA_PHANTOM = npc("warden_akkha_phantom", 0.6F, 1.95F, true);
    /**
     * Boss key for vasa_minirio.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VASA_NISTIRIO = npc("vasa_nistirio", 0.6F, 1.95F, true);
    /**
     * Boss key for vespina; the flying and walking types above are separate paths.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VESPULA = npc("vespula", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_zik; the phase types above are not keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VERZIK = npc("verzik", 0.6F, 1.95F, true);
    /**
     * Boss key for lil_xarp; the feeding and combat types are not keys.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> XARPUS = npc("xarpus", 0.6F, 1.95F, true);
    /**
     * Boss key for yami.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YAMA = npc("yama", 0.6F, 1.95F, true);
    /**
     * Boss key for smolcano.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZALCANO = npc("zalcano", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JUNGLE_DEMON = npc("jungle_demon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DEMONIC_GORILLA = npc("demonic_gorilla", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DRAKE = npc("drake", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELVARG = npc("elvarg", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ANCIENT_WYVERN = npc("ancient_wyvern", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAWN = npc("dawn", 0.6F, 1.95F, true);
    /**
     * Boss key for noon, the pet of the jar of stone; dawn above is not a key.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DUSK = npc("dusk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ICE_DEMON = npc("ice_demon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_HYDRA = npc("lil_hydra", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRUTAL_BLACK_DRAGON = npc("brutal_black_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRUTAL_BLUE_DRAGON = npc("brutal_blue_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRUTAL_GREEN_DRAGON = npc("brutal_green_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRUTAL_RED_DRAGON = npc("brutal_red_dragon", 0.6F, 1.95F, true);
    /**
     * Boss key for dom.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DOOM_OF_MOKHAIOTL = npc("doom_of_mokhaiotl", 0.6F, 1.95F, true);
    /**
     * Boss key for beef; the demonic version below is not a key.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRUTUS = npc("brutus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DEMONIC_BRUTUS = npc("demonic_brutus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHELLBANE_GRYPHON = npc("shellbane_gryphon", 0.6F, 1.95F, true);
    /**
     * Boss key for maggot_marquess.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAGGOT_KING = npc("maggot_king", 0.6F, 1.95F, true);
    /**
     * A passive sea bird: CREATURE, HOVER placement and the standard standing body. It is not in
     * any natural spawn list, so naturalSpawnDimensionMask answers 0.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ALBATROSS = npc("albatross", 0.6F, 1.95F, true);
    /**
     * Aquatic: a 1.2-wide, 0.8-tall body and SUBMERGED placement. It is not passive, so it
     * registers as MONSTER while still spawning through the aquatic list.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARMOURED_KRAKEN = npc("armoured_kraken", 1.2F, 0.8F, true);
    /**
     * Same flat aquatic body and MONSTER category as the other sharks and krakens.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BULL_SHARK = npc("bull_shark", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BUTTERFLY_RAY = npc("butterfly_ray", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> EAGLE_RAY = npc("eagle_ray", 1.2F, 0.8F, true);
    /**
     * A hovering sea bird in PASSIVE; not in SUBMERGED, so CREATURE, with no natural spawn.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FRIGATEBIRD = npc("frigatebird", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREAT_WHITE_SHARK = npc("great_white_shark", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HAMMERHEAD_SHARK = npc("hammerhead_shark", 1.2F, 0.8F, true);
    /**
     * An aquatic spawn and a MONSTER; SUBMERGED placement.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MANTA_RAY_BOUNTY = npc("manta_ray_bounty", 1.2F, 0.8F, true);
    /**
     * Flat aquatic body, SUBMERGED placement, listed among the natural aquatic spawns.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NARWHAL = npc("narwhal", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ORCA = npc("orca", 1.2F, 0.8F, true);
    /**
     * Hovering passive sea bird, like the frigatebird.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> OSPREY = npc("osprey", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PYGMY_KRAKEN = npc("pygmy_kraken", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPINED_KRAKEN = npc("spined_kraken", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> STINGRAY = npc("stingray", 1.2F, 0.8F, true);
    /**
     * Hovering passive sea bird with no natural spawn.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TERN = npc("tern", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TIGER_SHARK = npc("tiger_shark", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VAMPYRE_KRAKEN = npc("vampyre_kraken", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VEILED_KRAKEN = npc("veiled_kraken", 1.2F, 0.8F, true);
    /**
     * In both PASSIVE and SUBMERGED, so npc() gives it WATER_CREATURE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DOLPHIN = npc("dolphin", 1.2F, 0.8F, true);
    /**
     * WATER_CREATURE like the adult, and also in the aquatic spawn list.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DOLPHIN_CALF = npc("dolphin_calf", 1.2F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SEA_MOGRE = npc("sea_mogre", 1.2F, 0.8F, true);
    /**
     * A 0.8-square, 0.6-tall body and WATER_CREATURE category. naturalSpawnChanceDenominator gives
     * it 64, a 1 in 64 rare sea encounter.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CLUE_TURTLE = npc("clue_turtle", 0.8F, 0.6F, true);
    /**
     * A 0.8 cube body and WATER_CREATURE, also rated 1 in 64 by RARE_AQUATIC.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_CLAM = npc("giant_clam", 0.8F, 0.8F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RED_CRAB = npc("red_crab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLUE_CRAB = npc("blue_crab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RAINBOW_CRAB = npc("rainbow_crab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_SPIDER = npc("giant_spider", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCORPION = npc("scorpion", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MOSS_GIANT = npc("moss_giant", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HILL_GIANT = npc("hill_giant", 0.6F, 1.95F, true);
    /**
     * MONSTER; the other daylight-burning path besides skeleton.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZOMBIE = npc("zombie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DEMON_BUTLER = npc("demon_butler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LESSER_DEMON = npc("lesser_demon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREATER_DEMON = npc("greater_demon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HELLHOUND = npc("hellhound", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLOODVELD = npc("bloodveld", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TUROTH = npc("turoth", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KURASK = npc("kurask", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BASILISK = npc("basilisk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAVE_HORROR = npc("cave_horror", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ABERRANT_SPECTRE = npc("aberrant_spectre", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CRAWLING_HAND = npc("crawling_hand", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CRUSHING_HAND = npc("crushing_hand", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAVE_BUG = npc("cave_bug", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAVE_CRAWLER = npc("cave_crawler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHASM_CRAWLER = npc("chasm_crawler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BANSHEE = npc("banshee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCREAMING_BANSHEE = npc("screaming_banshee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TWISTED_BANSHEE = npc("twisted_banshee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCREAMING_TWISTED_BANSHEE = npc("screaming_twisted_banshee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCKSLUG = npc("rockslug", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_ROCKSLUG = npc("giant_rockslug", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COCKATRICE = npc("cockatrice", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COCKATHRICE = npc("cockathrice", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MOONLIGHT_COCKATRICE = npc("moonlight_cockatrice", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PYREFIEND = npc("pyrefiend", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BASILISK_KNIGHT = npc("basilisk_knight", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FLAMING_PYRELORD = npc("flaming_pyrelord", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> INFERNAL_MAGE = npc("infernal_mage", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MALEVOLENT_MAGE = npc("malevolent_mage", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JELLY = npc("jelly", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARPED_JELLY = npc("warped_jelly", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHILLED_JELLY = npc("chilled_jelly", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VITREOUS_JELLY = npc("vitreous_jelly", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TERRORBIRD = npc("terrorbird", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUTATED_TERRORBIRD = npc("mutated_terrorbird", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TORTOISE = npc("tortoise", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUTATED_TORTOISE = npc("mutated_tortoise", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FEVER_SPIDER = npc("fever_spider", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRINE_RAT = npc("brine_rat", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DESERT_LIZARD = npc("desert_lizard", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MOLANISK = npc("molanisk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAGANNOTH = npc("dagannoth", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KILLERWATT = npc("killerwatt", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HARPIE_BUG_SWARM = npc("harpie_bug_swarm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DEVIANT_SPECTRE = npc("deviant_spectre", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ANCIENT_ZYGOMITE = npc("ancient_zygomite", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAVE_ABOMINATION = npc("cave_abomination", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ABHORRENT_SPECTRE = npc("abhorrent_spectre", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> INSATIABLE_BLOODVELD = npc("insatiable_bloodveld", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPIKED_TUROTH = npc("spiked_turoth", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KING_KURASK = npc("king_kurask", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MONSTROUS_BASILISK = npc("monstrous_basilisk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BASILISK_SENTINEL = npc("basilisk_sentinel", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ANKOU = npc("ankou", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AQUANITE = npc("aquanite", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELDER_AQUANITE = npc("elder_aquanite", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARAXYTE = npc("araxyte", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DREADBORN_ARAXYTE = npc("dreadborn_araxyte", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AVIANSIE = npc("aviansie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAVE_KRAKEN = npc("cave_kraken", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CYCLOPS = npc("cyclops", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> EARTH_WARRIOR = npc("earth_warrior", 0.6F, 1.95F, true);
    /**
     * Boss key for bran, so a plain slayer monster carries the 1-in-5,000 pet roll.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FIRE_GIANT = npc("fire_giant", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FLESH_CRAWLER = npc("flesh_crawler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ICE_GIANT = npc("ice_giant", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ICE_WARRIOR = npc("ice_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KALPHITE_WORKER = npc("kalphite_worker", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KALPHITE_SOLDIER = npc("kalphite_soldier", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KALPHITE_GUARDIAN = npc("kalphite_guardian", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIZARDMAN = npc("lizardman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIZARDMAN_BRUTE = npc("lizardman_brute", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIZARDMAN_SHAMAN = npc("lizardman_shaman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MINOTAUR = npc("minotaur", 0.6F, 1.95F, true);
    /**
     * Not in SUBMERGED, unlike the sea mogre, so it uses the standard body and GROUND placement.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MOGRE = npc("mogre", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> OTHERWORLDLY_BEING = npc("otherworldly_being", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GEMSTONE_CRAB = npc("gemstone_crab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_CRAB = npc("rock_crab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAND_CRAB = npc("sand_crab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_SEA_SNAKE = npc("giant_sea_snake", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHADOW_WARRIOR = npc("shadow_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SKELETAL_WYVERN = npc("skeletal_wyvern", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPITTING_WYVERN = npc("spitting_wyvern", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TALONED_WYVERN = npc("taloned_wyvern", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LONG_TAILED_WYVERN = npc("long_tailed_wyvern", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPIRITUAL_RANGER = npc("spiritual_ranger", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPIRITUAL_MAGE = npc("spiritual_mage", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPIRITUAL_WARRIOR = npc("spiritual_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SUQAH = npc("suqah", 0.6F, 1.95F, true);
    /**
     * Lava walker; the TzHaar tribe entries below share the flag.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZHAAR_KET = npc("tzhaar_ket", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZHAAR_XIL = npc("tzhaar_xil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZHAAR_MEJ = npc("tzhaar_mej", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WEREWOLF = npc("werewolf", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WYRM = npc("wyrm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHADOW_WYRM = npc("shadow_wyrm", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DARK_BEAST = npc("dark_beast", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NIGHT_BEAST = npc("night_beast", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREATER_ABYSSAL_DEMON = npc("greater_abyssal_demon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUARDIAN_DRAKE = npc("guardian_drake", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SMOKE_DEVIL = npc("smoke_devil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NUCLEAR_SMOKE_DEVIL = npc("nuclear_smoke_devil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REPUGNANT_SPECTRE = npc("repugnant_spectre", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TORMENTED_DEMON = npc("tormented_demon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRONZE_DRAGON = npc("bronze_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> IRON_DRAGON = npc("iron_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> STEEL_DRAGON = npc("steel_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FROST_DRAGON = npc("frost_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MITHRIL_DRAGON = npc("mithril_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ADAMANT_DRAGON = npc("adamant_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUNE_DRAGON = npc("rune_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SULPHUR_NAGUA = npc("sulphur_nagua", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FROST_NAGUA = npc("frost_nagua", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUEYCOATL = npc("hueycoatl", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUEYCOATL_TAIL = npc("hueycoatl_tail", 0.6F, 1.95F, true);
    /**
     * A slayer master: passive CREATURE, a natural day spawn, and requiresVillageNaturalSpawn
     * answers true.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TURAEL = npc("turael", 0.6F, 1.95F, true);
    /**
     * Day spawn placed only at villages, like each slayer master here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPRIA = npc("spria", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAZCHNA = npc("mazchna", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VANNAKA = npc("vannaka", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHAELDAR = npc("chaeldar", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NIEVE = npc("nieve", 0.6F, 1.95F, true);
    /**
     * Day and village spawn, passive.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DURADEL = npc("duradel", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KONAR_QUO_MATEN = npc("konar_quo_maten", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KRYSTILIA = npc("krystilia", 0.6F, 1.95F, true);
    /**
     * Day and village spawn, passive.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> STEVE = npc("steve", 0.6F, 1.95F, true);
    /**
     * Day and village spawn, passive.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MORTIMER = npc("mortimer", 0.6F, 1.95F, true);
    /**
     * A Hunter bird: npcLootTable gives it a vanilla feather at 1/1 instead of a bone.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CRIMSON_SWIFT = npc("crimson_swift", 0.6F, 1.95F, true);
    /**
     * Hunter bird with the feather catch drop; ground placement, since HOVERING holds no Hunter
     * birds.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GOLDEN_WARBLER = npc("golden_warbler", 0.6F, 1.95F, true);
    /**
     * Feather catch drop; isHunterBird answers true.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COPPER_LONGTAIL = npc("copper_longtail", 0.6F, 1.95F, true);
    /**
     * Feather catch drop and surface-only spawn.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CERULEAN_TWITCH = npc("cerulean_twitch", 0.6F, 1.95F, true);
    /**
     * Last of the five Hunter birds; feather drop.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TROPICAL_WAGTAIL = npc("tropical_wagtail", 0.6F, 1.95F, true);
    /**
     * Ground Hunter creature with the bone catch drop.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHINCHOMPA = npc("chinchompa", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CARNIVOROUS_CHINCHOMPA = npc("carnivorous_chinchompa", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLACK_CHINCHOMPA = npc("black_chinchompa", 0.6F, 1.95F, true);
    /**
     * Hunter creature with a bone catch drop and also the BOSS_PETS key for herbi, so a kill can
     * roll the pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HERBIBOAR = npc("herbiboar", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SWAMP_LIZARD = npc("swamp_lizard", 0.6F, 1.95F, true);
    /**
     * Bone catch drop; the four salamanders share these flags.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ORANGE_SALAMANDER = npc("orange_salamander", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RED_SALAMANDER = npc("red_salamander", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLACK_SALAMANDER = npc("black_salamander", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TECU_SALAMANDER = npc("tecu_salamander", 0.6F, 1.95F, true);
    /**
     * Bone catch drop, any-time surface spawn.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SUNLIGHT_ANTELOPE = npc("sunlight_antelope", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MOONLIGHT_ANTELOPE = npc("moonlight_antelope", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WILD_KEBBIT = npc("wild_kebbit", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARB_TAILED_KEBBIT = npc("barb_tailed_kebbit", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DASHING_KEBBIT = npc("dashing_kebbit", 0.6F, 1.95F, true);
    /**
     * Bone catch drop and CREATURE category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPINED_LARUPIA = npc("spined_larupia", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HORNED_GRAAHK = npc("horned_graahk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SABRE_TOOTHED_KYATT = npc("sabre_toothed_kyatt", 0.6F, 1.95F, true);
    /**
     * Bone catch drop; spawns only under open sky.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PYRE_FOX = npc("pyre_fox", 0.6F, 1.95F, true);
    /**
     * Last Hunter creature in NATURAL_ANY_IDS order before the implings; bone catch drop.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> EMBERTAILED_JERBOA = npc("embertailed_jerboa", 0.6F, 1.95F, true);
    /**
     * A rumour master: isHunterRumourMaster answers true, and it spawns by day only at villages.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUNTMASTER_GILMAN = npc("huntmaster_gilman", 0.6F, 1.95F, true);
    /**
     * Rumour master, day spawn, village only.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUILD_HUNTER_CERVUS = npc("guild_hunter_cervus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUILD_HUNTER_ORNUS = npc("guild_hunter_ornus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUILD_HUNTER_ACO = npc("guild_hunter_aco", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUILD_HUNTER_TECO = npc("guild_hunter_teco", 0.6F, 1.95F, true);
    /**
     * Rumour master, day spawn, village only.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUILD_HUNTER_WOLF = npc("guild_hunter_wolf", 0.6F, 1.95F, true);
    /**
     * A village day spawn but not a rumour master.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUILD_SCRIBE_VERITY = npc("guild_scribe_verity", 0.6F, 1.95F, true);
    /**
     * A village day spawn but not a rumour master.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUILDMASTER_APATURA = npc("guildmaster_apatura", 0.6F, 1.95F, true);
    /**
     * Pickpocket level 40, so tier 40 / 20 + 1 = 3 and coins from 27 to 81.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUARD = npc("guard", 0.6F, 1.95F, true);
    /**
     * Level 40 like the other guards; "falador_guard" sorts first of the three in
     * thievingNpcNames.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FALADOR_GUARD = npc("falador_guard", 0.6F, 1.95F, true);
    /**
     * Level 40, tier 3; sorts last of the three guards.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VARROCK_GUARD = npc("varrock_guard", 0.6F, 1.95F, true);
    /**
     * Not passive, so MONSTER, while the plain wizard below is a CREATURE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DARK_WIZARD = npc("dark_wizard", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WIZARD = npc("wizard", 0.6F, 1.95F, true);
    /**
     * Level 10: 10 / 20 = 0, plus 1 gives tier 1, coins 3 to 9.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FARMER = npc("farmer", 0.6F, 1.95F, true);
    /**
     * Level 38: 38 / 20 = 1, plus 1 gives tier 2, coins 12 to 36.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MASTER_FARMER = npc("master_farmer", 0.6F, 1.95F, true);
    /**
     * MONSTER; only the archer is passive and thievable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELF_WARRIOR = npc("elf_warrior", 0.6F, 1.95F, true);
    /**
     * Level 90: 90 / 20 + 1 = 5, within the cap of 5, so coins run from 75 to 225; last in
     * thievingNpcNames.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELF_ARCHER = npc("elf_archer", 0.6F, 1.95F, true);
    /**
     * MONSTER; only the sentinel is thievable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VYREWATCH = npc("vyrewatch", 0.6F, 1.95F, true);
    /**
     * Level 82 gives tier 5, the cap, with coins from 75 to 225.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VYREWATCH_SENTINEL = npc("vyrewatch_sentinel", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KNIGHT_OF_ARDOUGNE = npc("knight_of_ardougne", 0.6F, 1.95F, true);
    /**
     * Level 70: 70 / 20 + 1 = 4, coins from 48 to 144.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PALADIN = npc("paladin", 0.6F, 1.95F, true);
    /**
     * Level 50 gives tier 3, coins 27 to 81.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WEALTHY_CITIZEN = npc("wealthy_citizen", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SULPHUR_LIZARD = npc("sulphur_lizard", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GRIMY_LIZARD = npc("grimy_lizard", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VAMPYRE_JUVENILE = npc("vampyre_juvenile", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLOOD_REAVER = npc("blood_reaver", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARPED_TERRORBIRD = npc("warped_terrorbird", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WARPED_TORTOISE = npc("warped_tortoise", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUFF_TALIA = npc("ruff_talia", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUFF_CHASE = npc("ruff_chase", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUFF_STRAY_DOG = npc("ruff_stray_dog", 0.6F, 1.95F, true);
    /**
     * Passive CREATURE; not a pet, though a baby chinchompa form borrows its name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> QUETZIN = npc("quetzin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GOTR_GREAT_GUARDIAN = npc("gotr_great_guardian", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GOTR_ABYSSAL_GUARDIAN = npc("gotr_abyssal_guardian", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GOTR_ABYSSAL_WALKER = npc("gotr_abyssal_walker", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GOTR_ABYSSAL_LEECH = npc("gotr_abyssal_leech", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VARROCK_GENERAL_STORE_SHOPKEEPER = npc("varrock_general_store_shopkeeper", 0.6F, 1.95F, true);
    /**
     * Passive and listed in TRANSLUCENT, so renderTranslucent answers true.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TOA_EXIT_GHOST = npc("toa_exit_ghost", 0.6F, 1.95F, true);
    /**
     * Translucent but not passive, so MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_GHOST_LESSER = npc("thrall_ghost_lesser", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_GHOST_SUPERIOR = npc("thrall_ghost_superior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_GHOST_GREATER = npc("thrall_ghost_greater", 0.6F, 1.95F, true);
    /**
     * Not in DAYLIGHT_BURNERS, which matches only the exact paths skeleton and zombie.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_SKELETON_LESSER = npc("thrall_skeleton_lesser", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_SKELETON_SUPERIOR = npc("thrall_skeleton_superior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_SKELETON_GREATER = npc("thrall_skeleton_greater", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_ZOMBIE_LESSER = npc("thrall_zombie_lesser", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_ZOMBIE_SUPERIOR = npc("thrall_zombie_superior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THRALL_ZOMBIE_GREATER = npc("thrall_zombie_greater", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LOWERNIEL_DRAKAN = npc("lowerniel_drakan", 0.6F, 1.95F, true);
    /**
     * Passive CREATURE with a spawn egg and the standard body.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FISHING_SPOT = npc("fishing_spot", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BETTY = npc("betty", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ALI_MORRISANE = npc("ali_morrisane", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> EFA = npc("efa", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABA_YAGA = npc("baba_yaga", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAGE_OF_ZAMORAK = npc("mage_of_zamorak", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LUNDAIL = npc("lundail", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WIZARD_AKUTHA = npc("wizard_akutha", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REGATH = npc("regath", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THYRIA = npc("thyria", 0.6F, 1.95F, true);
    /**
     * Passive, so CREATURE, yet still a lava walker like the rest of the TzHaar.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZHAAR_MEJ_ROH = npc("tzhaar_mej_roh", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TUTAB = npc("tutab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VOID_KNIGHT_MAGIC_SQUIRE = npc("void_knight_magic_squire", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NAHTA = npc("nahta", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TEICUH = npc("teicuh", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAGE_SHOPKEEPER = npc("mage_shopkeeper", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERRANT = npc("gerrant", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ALECK = npc("aleck", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GEM_TRADER = npc("gem_trader", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AUGUSTE = npc("auguste", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AHRIM_THE_BLIGHTED = npc("ahrim_the_blighted", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DHAROK_THE_WRETCHED = npc("dharok_the_wretched", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GUTHAN_THE_INFESTED = npc("guthan_the_infested", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KARIL_THE_TAINTED = npc("karil_the_tainted", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TORAG_THE_CORRUPTED = npc("torag_the_corrupted", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VERAC_THE_DEFILED = npc("verac_the_defiled", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GENIE = npc("genie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SANDWICH_LADY = npc("sandwich_lady", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> QUIZ_MASTER = npc("quiz_master", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DRUNKEN_DWARF = npc("drunken_dwarf", 0.6F, 1.95F, true);
    /**
     * A hovering Hunter creature; the "_impling" suffix alone keeps it out of the catch loot.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_IMPLING = npc("baby_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YOUNG_IMPLING = npc("young_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GOURMET_IMPLING = npc("gourmet_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> EARTH_IMPLING = npc("earth_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ESSENCE_IMPLING = npc("essence_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECLECTIC_IMPLING = npc("eclectic_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NATURE_IMPLING = npc("nature_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAGPIE_IMPLING = npc("magpie_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NINJA_IMPLING = npc("ninja_impling", 0.6F, 1.95F, true);
    /**
     * Impling: HOVER placement, surface spawn, no catch drop.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DRAGON_IMPLING = npc("dragon_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CRYSTAL_IMPLING = npc("crystal_impling", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TEMPOROSS = npc("tempoross", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PYROMANCER = npc("pyromancer", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> INCAPACITATED_PYROMANCER = npc("incapacitated_pyromancer", 0.6F, 1.95F, true);
    /**
     * Last of the implings in NATURAL_ANY_IDS; same flags.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LUCKY_IMPLING = npc("lucky_impling", 0.6F, 1.95F, true);
    /**
     * Not passive, so MONSTER. It is in NATURAL_NIGHT_IDS, so naturalNightSpawnTypes includes it
     * and naturalSpawnDimensionMask gives 1.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_IMP = npc("revenant_imp", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_GOBLIN = npc("revenant_goblin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_PYREFIEND = npc("revenant_pyrefiend", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_HOBGOBLIN = npc("revenant_hobgoblin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BANDIT = npc("bandit", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLACK_BEAR = npc("black_bear", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DARK_WARRIOR = npc("dark_warrior", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GRIZZLY_BEAR = npc("grizzly_bear", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HIGHWAYMAN = npc("highwayman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PIRATE = npc("pirate", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROGUE = npc("rogue", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WOLF = npc("wolf", 0.6F, 1.95F, true);
    /**
     * Not a BOSS_PETS key, so this echo version rolls no pet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_KALPHITE_QUEEN = npc("echo_kalphite_queen", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_KALPHITE_QUEEN_STAGE_2 = npc("echo_kalphite_queen_stage_2", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_CERBERUS = npc("echo_cerberus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_KING_BLACK_DRAGON = npc("echo_king_black_dragon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_DAWN = npc("echo_dawn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_DUSK = npc("echo_dusk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_DAGANNOTH_PRIME = npc("echo_dagannoth_prime", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_DAGANNOTH_REX = npc("echo_dagannoth_rex", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_DAGANNOTH_SUPREME = npc("echo_dagannoth_supreme", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_THERMONUCLEAR_SMOKE_DEVIL = npc("echo_thermonuclear_smoke_devil", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_CORRUPTED_HUNLLEF = npc("echo_corrupted_hunllef", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_HESPORI = npc("echo_hespori", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECHO_SOL_HEREDIT = npc("echo_sol_heredit", 0.6F, 1.95F, true);
    /**
     * MONSTER with no flags.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAD_ANGEL = npc("mad_angel", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_SHIFTER = npc("pest_shifter", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_SPINNER = npc("pest_spinner", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_RAVAGER = npc("pest_ravager", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_BRAWLER = npc("pest_brawler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_SPLATTER = npc("pest_splatter", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_TORCHER = npc("pest_torcher", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_DEFILER = npc("pest_defiler", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_PORTAL_WEST = npc("pest_portal_west", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_PORTAL_EAST = npc("pest_portal_east", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_PORTAL_SOUTH_EAST = npc("pest_portal_south_east", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_PORTAL_SOUTH_WEST = npc("pest_portal_south_west", 0.6F, 1.95F, true);
    /**
     * Passive CREATURE among the otherwise hostile pest NPCs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_VOID_KNIGHT = npc("pest_void_knight", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PEST_SQUIRE = npc("pest_squire", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AEONISIG_RAISPHER = npc("aeonisig_raispher", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AHAB = npc("ahab", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AMBASSADOR_FERRNOOK = npc("ambassador_ferrnook", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AMBASSADOR_SPANFIPPLE = npc("ambassador_spanfipple", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> APOTHECARY = npc("apothecary", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> APPRENTICE_WORKMAN = npc("apprentice_workman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARIS = npc("aris", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ART_CRITIC_JACQUES = npc("art_critic_jacques", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ARTHUR_THE_CLUE_HUNTER = npc("arthur_the_clue_hunter", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ASYFF = npc("asyff", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARAEK = npc("baraek", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARFY_BILL = npc("barfy_bill", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARTENDER_BLUE_MOON_INN = npc("bartender_blue_moon_inn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARTENDER_DANCING_DONKEY_INN = npc("bartender_dancing_donkey_inn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARTENDER_JOLLY_BOAR_INN = npc("bartender_jolly_boar_inn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARTENDER_RUSTY_ANCHOR_INN = npc("bartender_rusty_anchor_inn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BELONA = npc("belona", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BENNY = npc("benny", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BOB_BARTER_HERBS = npc("bob_barter_herbs", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRIAN = npc("brian", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRUGSEN_BURSEN = npc("brugsen_bursen", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAP_N_HAND = npc("cap_n_hand", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_ROVIN = npc("captain_rovin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CASSIE = npc("cassie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CECILIA = npc("cecilia", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHARLIE_THE_TRAMP = npc("charlie_the_tramp", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COOK_BLUE_MOON_INN = npc("cook_blue_moon_inn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COOK_JOLLY_BOAR_INN = npc("cook_jolly_boar_inn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COOK_LUMBRIDGE = npc("cook_lumbridge", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> COOKING_TUTOR = npc("cooking_tutor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CRAFTING_TUTOR = npc("crafting_tutor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CURATOR_HAIG_HALEN = npc("curator_haig_halen", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DA_VINCI = npc("da_vinci", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DAVID_VARROCK_MUSEUM = npc("david_varrock_museum", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DIMINTHEIS = npc("dimintheis", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DONIE = npc("donie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DOOMSAYER = npc("doomsayer", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DRAUL_LEPTOC = npc("draul_leptoc", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DUSURI = npc("dusuri", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DWARF_MINING_GUILD = npc("dwarf_mining_guild", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELIZA = npc("eliza", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELSIE = npc("elsie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> EMILY = npc("emily", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FARID_MORRISANE_ORES_AND_BARS = npc("farid_morrisane_ores_and_bars", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FATHER_AERECK = npc("father_aereck", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FATHER_LAWRENCE = npc("father_lawrence", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FELKRASH = npc("felkrash", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FLYNN = npc("flynn", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FRIZZY_SKERNIP = npc("frizzy_skernip", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GADRIN = npc("gadrin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GARDEN_SUPPLIER = npc("garden_supplier", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GEE = npc("gee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GELIN = npc("gelin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GRIMESQUIT = npc("grimesquit", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GRUM = npc("grum", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HAIRDRESSER = npc("hairdresser", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HANS = npc("hans", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HATIUS_COSAINTUS = npc("hatius_cosaintus", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HERQUIN = npc("herquin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HESKEL = npc("heskel", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HISTORIAN_MINAS = npc("historian_minas", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HOFUTHAND_WEAPONS_AND_ARMOUR = npc("hofuthand_weapons_and_armour", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HOOKNOSED_JACK = npc("hooknosed_jack", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HOPS_BIOHAZARD = npc("hops_biohazard", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HORVIK = npc("horvik", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> IFFIE = npc("iffie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> INFORMATION_CLERK = npc("information_clerk", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JACK_SEAGULL = npc("jack_seagull", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JOBLESS_JIM = npc("jobless_jim", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JOHNATHON = npc("johnathon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JULIE = npc("julie", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JULIET = npc("juliet", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KATRINE = npc("katrine", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KAYLEE = npc("kaylee", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KING_ROALD = npc("king_roald", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KLARENSE = npc("klarense", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KNIGHT_FALADOR_PARTY_ROOM = npc("knight_falador_party_room", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LONGBOW_BEN = npc("longbow_ben", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LOWE = npc("lowe", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LUCY = npc("lucy", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MARFET = npc("marfet", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MARLO = npc("marlo", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MASTER_SMITHING_TUTOR = npc("master_smithing_tutor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MEGAN = npc("megan", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MURKY_MATT_RUNES = npc("murky_matt_runes", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NEVET = npc("nevet", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NORMAN = npc("norman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ORLANDO_SMITH = npc("orlando_smith", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PARTY_PETE = npc("party_pete", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHILLIPA = npc("phillipa", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHINGSPET = npc("phingspet", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> POX = npc("pox", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PRAYER_TUTOR = npc("prayer_tutor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> QUEEN_ELLAMARIA = npc("queen_ellamaria", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REDBEARD_FRANK = npc("redbeard_frank", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RELDO = npc("reldo", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RELOBO_BLINYO_LOGS = npc("relobo_blinyo_logs", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROMEO = npc("romeo", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAWMILL_OPERATOR = npc("sawmill_operator", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SEAMAN_LORRIS = npc("seaman_lorris", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SEAMAN_THRESNOR = npc("seaman_thresnor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SECURITY_GUARD = npc("security_guard", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHILOP = npc("shilop", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SIR_AMIK_VARZE = npc("sir_amik_varze", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SIR_PRYSIN = npc("sir_prysin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SIR_REBRAL = npc("sir_rebral", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SMITHING_APPRENTICE = npc("smithing_apprentice", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SUROK_MAGIS = npc("surok_magis", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TAU = npc("tau", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TEA_SELLER = npc("tea_seller", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THE_COLLECTOR = npc("the_collector", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> THE_FACE = npc("the_face", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TINA = npc("tina", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TOBY = npc("toby", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TORRCS = npc("torrcs", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TOWN_CRIER = npc("town_crier", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TRAMP = npc("tramp", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TREZNOR = npc("treznor", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WAYNE = npc("wayne", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WILOUGH = npc("wilough", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WORKMAN = npc("workman", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WYDIN = npc("wydin", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WYSON_THE_GARDENER = npc("wyson_the_gardener", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZAFF = npc("zaff", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HOLGART_7789 = npc("holgart_7789", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HOLGART_5070 = npc("holgart_5070", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PIRATE_PETE_601 = npc("pirate_pete_601", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PIRATE_PETE_602 = npc("pirate_pete_602", 0.6F, 1.95F, true);
    /**
     * Passive and translucent.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GHOST_CAPTAIN_3005 = npc("ghost_captain_3005", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JARVALD_10407 = npc("jarvald_10407", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MORD_GUNNARS_1900 = npc("mord_gunnars_1900", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MORD_GUNNARS_1940 = npc("mord_gunnars_1940", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MARIA_GUNNARS_1883 = npc("maria_gunnars_1883", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MARIA_GUNNARS_1882 = npc("maria_gunnars_1882", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LOKAR_SEARUNNER_3855 = npc("lokar_searunner_3855", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LOKAR_SEARUNNER_9306 = npc("lokar_searunner_9306", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SANDICRAHB_7483 = npc("sandicrahb_7483", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SANDICRAHB_7484 = npc("sandicrahb_7484", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LUMDO_1454 = npc("lumdo_1454", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ACHILKA_14727 = npc("achilka_14727", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ACHILKA_14728 = npc("achilka_14728", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ACHILKA_14729 = npc("achilka_14729", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DWARVEN_BOATMAN_7726 = npc("dwarven_boatman_7726", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DWARVEN_FERRYMAN_4896 = npc("dwarven_ferryman_4896", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DWARVEN_FERRYMAN_4897 = npc("dwarven_ferryman_4897", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KATHY_CORKAT_4299 = npc("kathy_corkat_4299", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_ERRDO_10467 = npc("captain_errdo_10467", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_KLEMFOODLE_10479 = npc("captain_klemfoodle_10479", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_DALBUR_10452 = npc("captain_dalbur_10452", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_BLEEMADGE_10459 = npc("captain_bleemadge_10459", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GNORMADIUM_AVLAFRIM_7517 = npc("gnormadium_avlafrim_7517", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_SHORACKS_7178 = npc("captain_shoracks_7178", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUG_MERCHANT_17 = npc("rug_merchant_17", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUG_MERCHANT_18 = npc("rug_merchant_18", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUG_MERCHANT_20 = npc("rug_merchant_20", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUG_MERCHANT_19 = npc("rug_merchant_19", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RUG_MERCHANT_22 = npc("rug_merchant_22", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_TOBIAS_14979 = npc("captain_tobias_14979", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CUSTOMS_OFFICER_14985 = npc("customs_officer_14985", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SEAMAN_MORRIS_8631 = npc("seaman_morris_8631", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_BARNABY_9250 = npc("captain_barnaby_9250", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_BARNABY_8764 = npc("captain_barnaby_8764", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_BARNABY_8763 = npc("captain_barnaby_8763", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CABIN_BOY_COLIN_7967 = npc("cabin_boy_colin_7967", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARGE_GUARD_8012 = npc("barge_guard_8012", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_SHANKS_5364 = npc("captain_shanks_5364", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BILL_TEACH_4016 = npc("bill_teach_4016", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAILOR_3936 = npc("sailor_3936", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAILOR_3680 = npc("sailor_3680", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_BENTLEY_6650 = npc("captain_bentley_6650", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VEOS_8630 = npc("veos_8630", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VEOS_10726 = npc("veos_10726", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CAPTAIN_MAGORO_7471 = npc("captain_magoro_7471", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MONK_OF_ENTRANA_1165 = npc("monk_of_entrana_1165", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MONK_OF_ENTRANA_1168 = npc("monk_of_entrana_1168", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SQUIRE_1770 = npc("squire_1770", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SQUIRE_1769 = npc("squire_1769", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ANTONIA_13984 = npc("antonia_13984", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ANTONIA_13985 = npc("antonia_13985", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JARVALD_5937 = npc("jarvald_5937", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TRADER_CREWMEMBER_15446 = npc("trader_crewmember_15446", 0.6F, 1.95F, true);
    /**
     * Night-spawn revenant, MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_CYCLOPS = npc("revenant_cyclops", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_HELLHOUND = npc("revenant_hellhound", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_DEMON = npc("revenant_demon", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_ORK = npc("revenant_ork", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_DARK_BEAST = npc("revenant_dark_beast", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_KNIGHT = npc("revenant_knight", 0.6F, 1.95F, true);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_DRAGON = npc("revenant_dragon", 0.6F, 1.95F, true);
    /**
     * Last path in NATURAL_NIGHT_IDS.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> REVENANT_MALEDICTUS = npc("revenant_maledictus", 0.6F, 1.95F, true);
    /**
     * Pet entities pass spawnEgg false, so they have no egg, and use a 0.6-wide, 0.7-tall body.
     * The path drops the field's "_PET_ENTITY" suffix.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ABYSSAL_ORPHAN_PET_ENTITY = npc("abyssal_orphan", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> AKKHITO_PET_ENTITY = npc("akkhito", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABI_PET_ENTITY = npc("babi", 0.6F, 0.7F, false);
    /**
     * Base of a six-look cycle. Right-clicking moves it to the black form first.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_CHINCHOMPA_PET_ENTITY = npc("baby_chinchompa", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_MOLE_PET_ENTITY = npc("baby_mole", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BARON_PET_ENTITY = npc("baron", 0.6F, 0.7F, false);
    /**
     * Base of the fourteen-look beaver cycle.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_PET_ENTITY = npc("beaver", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEEF_PET_ENTITY = npc("beef", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BERNESE_MOUNTAIN_DOG_PUPPY_1_PET_ENTITY = npc("bernese_mountain_dog_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BERNESE_MOUNTAIN_DOG_PUPPY_2_PET_ENTITY = npc("bernese_mountain_dog_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BERNESE_MOUNTAIN_DOG_PUPPY_3_PET_ENTITY = npc("bernese_mountain_dog_puppy_3", 0.6F, 0.7F, false);
    /**
     * The path keeps its own "_pet" word, so it is "blood_moon_pet" while the field name doubles
     * it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLOOD_MOON_PET_PET_ENTITY = npc("blood_moon_pet", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLOODHOUND_PET_ENTITY = npc("bloodhound", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BLUE_MOON_PET_PET_ENTITY = npc("blue_moon_pet", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BORDER_COLLIE_PUPPY_1_PET_ENTITY = npc("border_collie_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BORDER_COLLIE_PUPPY_2_PET_ENTITY = npc("border_collie_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BORDER_COLLIE_PUPPY_3_PET_ENTITY = npc("border_collie_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BRAN_PET_ENTITY = npc("bran", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BUTCH_PET_ENTITY = npc("butch", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CALLISTO_CUB_PET_ENTITY = npc("callisto_cub", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHIHUAHUA_PUPPY_1_PET_ENTITY = npc("chihuahua_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHIHUAHUA_PUPPY_2_PET_ENTITY = npc("chihuahua_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHIHUAHUA_PUPPY_3_PET_ENTITY = npc("chihuahua_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHOMPY_CHICK_PET_ENTITY = npc("chompy_chick", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORGI_PUPPY_1_PET_ENTITY = npc("corgi_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORGI_PUPPY_2_PET_ENTITY = npc("corgi_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORGI_PUPPY_3_PET_ENTITY = npc("corgi_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> DOM_PET_ENTITY = npc("dom", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ECLIPSE_MOON_PET_PET_ENTITY = npc("eclipse_moon_pet", 0.6F, 0.7F, false);
    /**
     * Base that twenty forms map to in FORM_BASES; it has no TRANSMOG_CYCLES entry, so
     * nextPetTransmogForm answers null for it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_KITTEN_PET_ENTITY = npc("gertrudes_kitten", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_SQUIRREL_PET_ENTITY = npc("giant_squirrel", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREYHOUND_PUPPY_1_PET_ENTITY = npc("greyhound_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREYHOUND_PUPPY_2_PET_ENTITY = npc("greyhound_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREYHOUND_PUPPY_3_PET_ENTITY = npc("greyhound_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GULL_PET_ENTITY = npc("gull", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HELLPUPPY_PET_ENTITY = npc("hellpuppy", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HERBI_PET_ENTITY = npc("herbi", 0.6F, 0.7F, false);
    /**
     * Base of a two-look cycle with great_blue_heron.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HERON_PET_ENTITY = npc("heron", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUBERTE_PET_ENTITY = npc("huberte", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUSKY_PUPPY_1_PET_ENTITY = npc("husky_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUSKY_PUPPY_2_PET_ENTITY = npc("husky_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUSKY_PUPPY_3_PET_ENTITY = npc("husky_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> IKKLE_HYDRA_SERPENTINE_PET_ENTITY = npc("ikkle_hydra_serpentine", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> JAL_NIB_REK_PET_ENTITY = npc("jal_nib_rek", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KALPHITE_PRINCESS_PET_ENTITY = npc("kalphite_princess", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KEPHRITI_PET_ENTITY = npc("kephriti", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LABRADOR_PUPPY_1_PET_ENTITY = npc("labrador_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LABRADOR_PUPPY_2_PET_ENTITY = npc("labrador_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LABRADOR_PUPPY_3_PET_ENTITY = npc("labrador_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_BLOAT_PET_ENTITY = npc("lil_bloat", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_CREATOR_PET_ENTITY = npc("lil_creator", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_DESTRUCTOR_PET_ENTITY = npc("lil_destructor", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_MAIDEN_PET_ENTITY = npc("lil_maiden", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_NYLO_PET_ENTITY = npc("lil_nylo", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_SOT_PET_ENTITY = npc("lil_sot", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_VIATHAN_PET_ENTITY = npc("lil_viathan", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_XARP_PET_ENTITY = npc("lil_xarp", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LIL_ZIK_PET_ENTITY = npc("lil_zik", 0.6F, 0.7F, false);
    /**
     * Base of a two-look cycle with little_parasite.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LITTLE_NIGHTMARE_PET_ENTITY = npc("little_nightmare", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MAGGOT_MARQUESS_PET_ENTITY = npc("maggot_marquess", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MOXI_PET_ENTITY = npc("moxi", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUPHIN_PET_ENTITY = npc("muphin", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NEXLING_PET_ENTITY = npc("nexling", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NID_PET_ENTITY = npc("nid", 0.6F, 0.7F, false);
    /**
     * Base of a two-look cycle with midnight.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> NOON_PET_ENTITY = npc("noon", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> OLMLET_PET_ENTITY = npc("olmlet", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_CHAOS_ELEMENTAL_PET_ENTITY = npc("pet_chaos_elemental", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_DAGANNOTH_PRIME_PET_ENTITY = npc("pet_dagannoth_prime", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_DAGANNOTH_REX_PET_ENTITY = npc("pet_dagannoth_rex", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_DAGANNOTH_SUPREME_PET_ENTITY = npc("pet_dagannoth_supreme", 0.6F, 0.7F, false);
    /**
     * Base of a two-look cycle with corporeal_critter.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_DARK_CORE_PET_ENTITY = npc("pet_dark_core", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_GENERAL_GRAARDOR_PET_ENTITY = npc("pet_general_graardor", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_KRAKEN_PET_ENTITY = npc("pet_kraken", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_KREE_ARRA_PET_ENTITY = npc("pet_kree_arra", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_KRIL_TSUTSAROTH_PET_ENTITY = npc("pet_kril_tsutsaroth", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_SMOKE_DEVIL_PET_ENTITY = npc("pet_smoke_devil", 0.6F, 0.7F, false);
    /**
     * Base of a three-look cycle with the magma and tanzanite snakelings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_SNAKELING_PET_ENTITY = npc("pet_snakeling", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_ZILYANA_PET_ENTITY = npc("pet_zilyana", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHOENIX_PET_ENTITY = npc("phoenix", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PRINCE_BLACK_DRAGON_PET_ENTITY = npc("prince_black_dragon", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PUG_PUPPY_1_PET_ENTITY = npc("pug_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PUG_PUPPY_2_PET_ENTITY = npc("pug_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PUG_PUPPY_3_PET_ENTITY = npc("pug_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PUPPADILE_PET_ENTITY = npc("puppadile", 0.6F, 0.7F, false);
    /**
     * Base of a nineteen-look cycle: after rock_golem_tin, (18 + 1) % 19 = 0 returns to the base.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_PET_ENTITY = npc("rock_golem", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCKY_PET_ENTITY = npc("rocky", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAMOYED_PUPPY_1_PET_ENTITY = npc("samoyed_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAMOYED_PUPPY_2_PET_ENTITY = npc("samoyed_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAMOYED_PUPPY_3_PET_ENTITY = npc("samoyed_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCORPIAS_OFFSPRING_PET_ENTITY = npc("scorpias_offspring", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SCURRY_PET_ENTITY = npc("scurry", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHIBA_PUPPY_1_PET_ENTITY = npc("shiba_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHIBA_PUPPY_2_PET_ENTITY = npc("shiba_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHIBA_PUPPY_3_PET_ENTITY = npc("shiba_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SKOTOS_PET_ENTITY = npc("skotos", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SMOL_HEREDIT_PET_ENTITY = npc("smol_heredit", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SMOLCANO_PET_ENTITY = npc("smolcano", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SOUP_PET_ENTITY = npc("soup", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPANIEL_PUPPY_1_PET_ENTITY = npc("spaniel_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPANIEL_PUPPY_2_PET_ENTITY = npc("spaniel_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPANIEL_PUPPY_3_PET_ENTITY = npc("spaniel_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SRARACHA_PET_ENTITY = npc("sraracha", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TANGLEROOT_PET_ENTITY = npc("tangleroot", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TEKTINY_PET_ENTITY = npc("tektiny", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TEMPLE_GUARDIAN_PET_ENTITY = npc("temple_guardian", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TINY_TEMPOR_PET_ENTITY = npc("tiny_tempor", 0.6F, 0.7F, false);
    /**
     * Base of a four-look cycle through the Elidinis guardians and its damaged form.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TUMEKENS_GUARDIAN_PET_ENTITY = npc("tumekens_guardian", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TZREK_JAD_PET_ENTITY = npc("tzrek_jad", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VASA_MINIRIO_PET_ENTITY = npc("vasa_minirio", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VENENATIS_SPIDERLING_PET_ENTITY = npc("venenatis_spiderling", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VESPINA_PET_ENTITY = npc("vespina", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VETION_JR_PET_ENTITY = npc("vetion_jr", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> VORKI_PET_ENTITY = npc("vorki", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> WISP_PET_ENTITY = npc("wisp", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YAMI_PET_ENTITY = npc("yami", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YORKIE_PUPPY_1_PET_ENTITY = npc("yorkie_puppy_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YORKIE_PUPPY_2_PET_ENTITY = npc("yorkie_puppy_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YORKIE_PUPPY_3_PET_ENTITY = npc("yorkie_puppy_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YOUNGLLEF_PET_ENTITY = npc("youngllef", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ZEBO_PET_ENTITY = npc("zebo", 0.6F, 0.7F, false);
    /**
     * A pet form: "_PET_FORM_ENTITY" is dropped from the path, and FORM_BASES maps it to
     * baby_chinchompa for its item.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_CHINCHOMPA_BLACK_PET_FORM_ENTITY = npc("baby_chinchompa_black", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_CHINCHOMPA_GOLD_PET_FORM_ENTITY = npc("baby_chinchompa_gold", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_CHINCHOMPA_GREY_PET_FORM_ENTITY = npc("baby_chinchompa_grey", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_CHINCHOMPA_HERBI_PET_FORM_ENTITY = npc("baby_chinchompa_herbi", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BABY_CHINCHOMPA_QUETZIN_PET_FORM_ENTITY = npc("baby_chinchompa_quetzin", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_ARCTIC_PINE_PET_FORM_ENTITY = npc("beaver_arctic_pine", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_CAMPHOR_PET_FORM_ENTITY = npc("beaver_camphor", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_IRONWOOD_PET_FORM_ENTITY = npc("beaver_ironwood", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_JATOBA_PET_FORM_ENTITY = npc("beaver_jatoba", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_MAGIC_PET_FORM_ENTITY = npc("beaver_magic", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_MAHOGANY_PET_FORM_ENTITY = npc("beaver_mahogany", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_MAPLE_PET_FORM_ENTITY = npc("beaver_maple", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_OAK_PET_FORM_ENTITY = npc("beaver_oak", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_REDWOOD_PET_FORM_ENTITY = npc("beaver_redwood", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_ROSEWOOD_PET_FORM_ENTITY = npc("beaver_rosewood", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_TEAK_PET_FORM_ENTITY = npc("beaver_teak", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_WILLOW_PET_FORM_ENTITY = npc("beaver_willow", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BEAVER_YEW_PET_FORM_ENTITY = npc("beaver_yew", 0.6F, 0.7F, false);
    /**
     * An adult dog form whose base is its numbered puppy; it has no transmog cycle.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BERNESE_MOUNTAIN_DOG_DOG_1_PET_FORM_ENTITY = npc("bernese_mountain_dog_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BERNESE_MOUNTAIN_DOG_DOG_2_PET_FORM_ENTITY = npc("bernese_mountain_dog_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BERNESE_MOUNTAIN_DOG_DOG_3_PET_FORM_ENTITY = npc("bernese_mountain_dog_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BORDER_COLLIE_DOG_1_PET_FORM_ENTITY = npc("border_collie_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BORDER_COLLIE_DOG_2_PET_FORM_ENTITY = npc("border_collie_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> BORDER_COLLIE_DOG_3_PET_FORM_ENTITY = npc("border_collie_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHIHUAHUA_DOG_1_PET_FORM_ENTITY = npc("chihuahua_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHIHUAHUA_DOG_2_PET_FORM_ENTITY = npc("chihuahua_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CHIHUAHUA_DOG_3_PET_FORM_ENTITY = npc("chihuahua_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORGI_DOG_1_PET_FORM_ENTITY = npc("corgi_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORGI_DOG_2_PET_FORM_ENTITY = npc("corgi_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORGI_DOG_3_PET_FORM_ENTITY = npc("corgi_dog_3", 0.6F, 0.7F, false);
    /**
     * Maps to pet_dark_core in FORM_BASES, so bossPetItemForForm returns the dark core item.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> CORPOREAL_CRITTER_PET_FORM_ENTITY = npc("corporeal_critter", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELIDINIS_DAMAGED_GUARDIAN_PET_FORM_ENTITY = npc("elidinis_damaged_guardian", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ELIDINIS_GUARDIAN_PET_FORM_ENTITY = npc("elidinis_guardian", 0.6F, 0.7F, false);
    /**
     * Not in FORM_BASES, so form lookups fall back to the path "fox" itself.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> FOX_PET_FORM_ENTITY = npc("fox", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_CAT_PET_FORM_ENTITY = npc("gertrudes_cat", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_CAT_BLACK_PET_FORM_ENTITY = npc("gertrudes_cat_black", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_CAT_BROWN_PET_FORM_ENTITY = npc("gertrudes_cat_brown", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_CAT_GREY_AND_BLUE_PET_FORM_ENTITY = npc("gertrudes_cat_grey_and_blue", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_CAT_GREY_AND_BROWN_PET_FORM_ENTITY = npc("gertrudes_cat_grey_and_brown", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_CAT_WHITE_PET_FORM_ENTITY = npc("gertrudes_cat_white", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_HELL_KITTEN_PET_FORM_ENTITY = npc("gertrudes_hell_kitten", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_HELLCAT_PET_FORM_ENTITY = npc("gertrudes_hellcat", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_KITTEN_BLACK_PET_FORM_ENTITY = npc("gertrudes_kitten_black", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_KITTEN_BROWN_PET_FORM_ENTITY = npc("gertrudes_kitten_brown", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_KITTEN_GREY_AND_BLUE_PET_FORM_ENTITY = npc("gertrudes_kitten_grey_and_blue", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_KITTEN_GREY_AND_BROWN_PET_FORM_ENTITY = npc("gertrudes_kitten_grey_and_brown", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_KITTEN_WHITE_PET_FORM_ENTITY = npc("gertrudes_kitten_white", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_OVERGROWN_CAT_PET_FORM_ENTITY = npc("gertrudes_overgrown_cat", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_OVERGROWN_CAT_BLACK_PET_FORM_ENTITY = npc("gertrudes_overgrown_cat_black", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_OVERGROWN_CAT_BROWN_PET_FORM_ENTITY = npc("gertrudes_overgrown_cat_brown", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_OVERGROWN_CAT_GREY_AND_BLUE_PET_FORM_ENTITY = npc("gertrudes_overgrown_cat_grey_and_blue", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_OVERGROWN_CAT_GREY_AND_BROWN_PET_FORM_ENTITY = npc("gertrudes_overgrown_cat_grey_and_brown", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_OVERGROWN_CAT_WHITE_PET_FORM_ENTITY = npc("gertrudes_overgrown_cat_white", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GERTRUDES_OVERGROWN_HELLCAT_PET_FORM_ENTITY = npc("gertrudes_overgrown_hellcat", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_SQUIRREL_BONE_PET_FORM_ENTITY = npc("giant_squirrel_bone", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GIANT_SQUIRREL_DARK_PET_FORM_ENTITY = npc("giant_squirrel_dark", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREAT_BLUE_HERON_PET_FORM_ENTITY = npc("great_blue_heron", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREYHOUND_DOG_1_PET_FORM_ENTITY = npc("greyhound_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREYHOUND_DOG_2_PET_FORM_ENTITY = npc("greyhound_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> GREYHOUND_DOG_3_PET_FORM_ENTITY = npc("greyhound_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUSKY_DOG_1_PET_FORM_ENTITY = npc("husky_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUSKY_DOG_2_PET_FORM_ENTITY = npc("husky_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> HUSKY_DOG_3_PET_FORM_ENTITY = npc("husky_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> IKKLE_HYDRA_ELECTRIC_PET_FORM_ENTITY = npc("ikkle_hydra_electric", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> IKKLE_HYDRA_FIRE_PET_FORM_ENTITY = npc("ikkle_hydra_fire", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> IKKLE_HYDRA_FIVE_HEADED_PET_FORM_ENTITY = npc("ikkle_hydra_five_headed", 0.6F, 0.7F, false);
    /**
     * Maps to kalphite_princess; the second look of its two-look cycle.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> KALPHITE_PRINCESS_AIRBORNE_PET_FORM_ENTITY = npc("kalphite_princess_airborne", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LABRADOR_DOG_1_PET_FORM_ENTITY = npc("labrador_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LABRADOR_DOG_2_PET_FORM_ENTITY = npc("labrador_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LABRADOR_DOG_3_PET_FORM_ENTITY = npc("labrador_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> LITTLE_PARASITE_PET_FORM_ENTITY = npc("little_parasite", 0.6F, 0.7F, false);
    /**
     * Maps to noon and follows it in noon's cycle.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MIDNIGHT_PET_FORM_ENTITY = npc("midnight", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUPHIN_MELEE_PET_FORM_ENTITY = npc("muphin_melee", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> MUPHIN_SHIELDED_PET_FORM_ENTITY = npc("muphin_shielded", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_SNAKELING_MAGMA_PET_FORM_ENTITY = npc("pet_snakeling_magma", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PET_SNAKELING_TANZANITE_PET_FORM_ENTITY = npc("pet_snakeling_tanzanite", 0.6F, 0.7F, false);
    /**
     * Like fox, absent from FORM_BASES, so lookups use its own path.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHEASANT_PET_FORM_ENTITY = npc("pheasant", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHOENIX_BLUE_PET_FORM_ENTITY = npc("phoenix_blue", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHOENIX_GREEN_PET_FORM_ENTITY = npc("phoenix_green", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHOENIX_PURPLE_PET_FORM_ENTITY = npc("phoenix_purple", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PHOENIX_WHITE_PET_FORM_ENTITY = npc("phoenix_white", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PUG_DOG_1_PET_FORM_ENTITY = npc("pug_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PUG_DOG_2_PET_FORM_ENTITY = npc("pug_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> PUG_DOG_3_PET_FORM_ENTITY = npc("pug_dog_3", 0.6F, 0.7F, false);
    /**
     * Absent from FORM_BASES; lookups use "ric" itself.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> RIC_PET_FORM_ENTITY = npc("ric", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_ADAMANTITE_PET_FORM_ENTITY = npc("rock_golem_adamantite", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_AMETHYST_PET_FORM_ENTITY = npc("rock_golem_amethyst", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_BLURITE_PET_FORM_ENTITY = npc("rock_golem_blurite", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_COAL_PET_FORM_ENTITY = npc("rock_golem_coal", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_COPPER_PET_FORM_ENTITY = npc("rock_golem_copper", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_DAEYALT_PET_FORM_ENTITY = npc("rock_golem_daeyalt", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_ELEMENTAL_PET_FORM_ENTITY = npc("rock_golem_elemental", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_GOLD_PET_FORM_ENTITY = npc("rock_golem_gold", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_GRANITE_PET_FORM_ENTITY = npc("rock_golem_granite", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_IRON_PET_FORM_ENTITY = npc("rock_golem_iron", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_LEAD_PET_FORM_ENTITY = npc("rock_golem_lead", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_LOVAKITE_PET_FORM_ENTITY = npc("rock_golem_lovakite", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_MITHRIL_PET_FORM_ENTITY = npc("rock_golem_mithril", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_NICKEL_PET_FORM_ENTITY = npc("rock_golem_nickel", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_RUBIUM_PET_FORM_ENTITY = npc("rock_golem_rubium", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_RUNITE_PET_FORM_ENTITY = npc("rock_golem_runite", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_SILVER_PET_FORM_ENTITY = npc("rock_golem_silver", 0.6F, 0.7F, false);
    /**
     * Last look of the rock golem cycle, so the next form wraps back to rock_golem.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCK_GOLEM_TIN_PET_FORM_ENTITY = npc("rock_golem_tin", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCKY_RED_PET_FORM_ENTITY = npc("rocky_red", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> ROCKY_ZIGGY_PET_FORM_ENTITY = npc("rocky_ziggy", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAMOYED_DOG_1_PET_FORM_ENTITY = npc("samoyed_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAMOYED_DOG_2_PET_FORM_ENTITY = npc("samoyed_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SAMOYED_DOG_3_PET_FORM_ENTITY = npc("samoyed_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHIBA_DOG_1_PET_FORM_ENTITY = npc("shiba_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHIBA_DOG_2_PET_FORM_ENTITY = npc("shiba_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SHIBA_DOG_3_PET_FORM_ENTITY = npc("shiba_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPANIEL_DOG_1_PET_FORM_ENTITY = npc("spaniel_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPANIEL_DOG_2_PET_FORM_ENTITY = npc("spaniel_dog_2", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SPANIEL_DOG_3_PET_FORM_ENTITY = npc("spaniel_dog_3", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SRARACHA_BLUE_PET_FORM_ENTITY = npc("sraracha_blue", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> SRARACHA_ORANGE_PET_FORM_ENTITY = npc("sraracha_orange", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TANGLEROOT_CRYSTAL_PET_FORM_ENTITY = npc("tangleroot_crystal", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TANGLEROOT_DRAGONFRUIT_PET_FORM_ENTITY = npc("tangleroot_dragonfruit", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TANGLEROOT_HERB_PET_FORM_ENTITY = npc("tangleroot_herb", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TANGLEROOT_REDWOOD_PET_FORM_ENTITY = npc("tangleroot_redwood", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TANGLEROOT_WHITE_LILY_PET_FORM_ENTITY = npc("tangleroot_white_lily", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> TUMEKENS_DAMAGED_GUARDIAN_PET_FORM_ENTITY = npc("tumekens_damaged_guardian", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YORKIE_DOG_1_PET_FORM_ENTITY = npc("yorkie_dog_1", 0.6F, 0.7F, false);
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YORKIE_DOG_2_PET_FORM_ENTITY = npc("yorkie_dog_2", 0.6F, 0.7F, false);
    /**
     * Last registered pet form; maps to yorkie_puppy_3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> YORKIE_DOG_3_PET_FORM_ENTITY = npc("yorkie_dog_3", 0.6F, 0.7F, false);

    // Pet items, summoning the pet of the same path.
    public static final DeferredItem<BossPetItem> ABYSSAL_ORPHAN_PET_ITEM = pet("abyssal_orphan", ABYSSAL_ORPHAN_PET_ENTITY);
    /**
     * pet() collects the BOSS_PETS keys that name this pet, so the item shows "1/5,000 from
     * Akkha".
     */
    public static final DeferredItem<BossPetItem> AKKHITO_PET_ITEM = pet("akkhito", AKKHITO_PET_ENTITY);
    /**
     * Rate line "1/5,000 from Baba".
     */
    public static final DeferredItem<BossPetItem> BABI_PET_ITEM = pet("babi", BABI_PET_ENTITY);
    /**
     * No boss names this pet, so its rate list is empty and the item shows it as a skilling pet.
     */
    public static final DeferredItem<BossPetItem> BABY_CHINCHOMPA_PET_ITEM = pet("baby_chinchompa", BABY_CHINCHOMPA_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BABY_MOLE_PET_ITEM = pet("baby_mole", BABY_MOLE_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BARON_PET_ITEM = pet("baron", BARON_PET_ENTITY);
    /**
     * Empty rate list: a skilling pet.
     */
    public static final DeferredItem<BossPetItem> BEAVER_PET_ITEM = pet("beaver", BEAVER_PET_ENTITY);
    /**
     * Rate line "1/5,000 from Brutus".
     */
    public static final DeferredItem<BossPetItem> BEEF_PET_ITEM = pet("beef", BEEF_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BERNESE_MOUNTAIN_DOG_PUPPY_1_PET_ITEM = pet("bernese_mountain_dog_puppy_1", BERNESE_MOUNTAIN_DOG_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BERNESE_MOUNTAIN_DOG_PUPPY_2_PET_ITEM = pet("bernese_mountain_dog_puppy_2", BERNESE_MOUNTAIN_DOG_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BERNESE_MOUNTAIN_DOG_PUPPY_3_PET_ITEM = pet("bernese_mountain_dog_puppy_3", BERNESE_MOUNTAIN_DOG_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BLOOD_MOON_PET_PET_ITEM = pet("blood_moon_pet", BLOOD_MOON_PET_PET_ENTITY);
    /**
     * Empty rate list.
     */
    public static final DeferredItem<BossPetItem> BLOODHOUND_PET_ITEM = pet("bloodhound", BLOODHOUND_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BLUE_MOON_PET_PET_ITEM = pet("blue_moon_pet", BLUE_MOON_PET_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BORDER_COLLIE_PUPPY_1_PET_ITEM = pet("border_collie_puppy_1", BORDER_COLLIE_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BORDER_COLLIE_PUPPY_2_PET_ITEM = pet("border_collie_puppy_2", BORDER_COLLIE_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BORDER_COLLIE_PUPPY_3_PET_ITEM = pet("border_collie_puppy_3", BORDER_COLLIE_PUPPY_3_PET_ENTITY);
    /**
     * Rate line "1/5,000 from Fire Giant".
     */
    public static final DeferredItem<BossPetItem> BRAN_PET_ITEM = pet("bran", BRAN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> BUTCH_PET_ITEM = pet("butch", BUTCH_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CALLISTO_CUB_PET_ITEM = pet("callisto_cub", CALLISTO_CUB_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CHIHUAHUA_PUPPY_1_PET_ITEM = pet("chihuahua_puppy_1", CHIHUAHUA_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CHIHUAHUA_PUPPY_2_PET_ITEM = pet("chihuahua_puppy_2", CHIHUAHUA_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CHIHUAHUA_PUPPY_3_PET_ITEM = pet("chihuahua_puppy_3", CHIHUAHUA_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CHOMPY_CHICK_PET_ITEM = pet("chompy_chick", CHOMPY_CHICK_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CORGI_PUPPY_1_PET_ITEM = pet("corgi_puppy_1", CORGI_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CORGI_PUPPY_2_PET_ITEM = pet("corgi_puppy_2", CORGI_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> CORGI_PUPPY_3_PET_ITEM = pet("corgi_puppy_3", CORGI_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> DOM_PET_ITEM = pet("dom", DOM_PET_ENTITY);
    public static final DeferredItem<BossPetItem> ECLIPSE_MOON_PET_PET_ITEM = pet("eclipse_moon_pet", ECLIPSE_MOON_PET_PET_ENTITY);
    /**
     * Empty rate list; also the item that bossPetItemForForm returns for each of the twenty cat
     * and kitten forms.
     */
    public static final DeferredItem<BossPetItem> GERTRUDES_KITTEN_PET_ITEM = pet("gertrudes_kitten", GERTRUDES_KITTEN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> GIANT_SQUIRREL_PET_ITEM = pet("giant_squirrel", GIANT_SQUIRREL_PET_ENTITY);
    public static final DeferredItem<BossPetItem> GREYHOUND_PUPPY_1_PET_ITEM = pet("greyhound_puppy_1", GREYHOUND_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> GREYHOUND_PUPPY_2_PET_ITEM = pet("greyhound_puppy_2", GREYHOUND_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> GREYHOUND_PUPPY_3_PET_ITEM = pet("greyhound_puppy_3", GREYHOUND_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> GULL_PET_ITEM = pet("gull", GULL_PET_ENTITY);
    public static final DeferredItem<BossPetItem> HELLPUPPY_PET_ITEM = pet("hellpuppy", HELLPUPPY_PET_ENTITY);
    public static final DeferredItem<BossPetItem> HERBI_PET_ITEM = pet("herbi", HERBI_PET_ENTITY);
    /**
     * Empty rate list.
     */
    public static final DeferredItem<BossPetItem> HERON_PET_ITEM = pet("heron", HERON_PET_ENTITY);
    public static final DeferredItem<BossPetItem> HUBERTE_PET_ITEM = pet("huberte", HUBERTE_PET_ENTITY);
    public static final DeferredItem<BossPetItem> HUSKY_PUPPY_1_PET_ITEM = pet("husky_puppy_1", HUSKY_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> HUSKY_PUPPY_2_PET_ITEM = pet("husky_puppy_2", HUSKY_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> HUSKY_PUPPY_3_PET_ITEM = pet("husky_puppy_3", HUSKY_PUPPY_3_PET_ENTITY);
    /**
     * Rate line from "Alchemical Hydra"; the jar of chemicals names this item.
     */
    public static final DeferredItem<BossPetItem> IKKLE_HYDRA_SERPENTINE_PET_ITEM = pet("ikkle_hydra_serpentine", IKKLE_HYDRA_SERPENTINE_PET_ENTITY);
    /**
     * Rate line "1/5,000 from Tzkal Zuk".
     */
    public static final DeferredItem<BossPetItem> JAL_NIB_REK_PET_ITEM = pet("jal_nib_rek", JAL_NIB_REK_PET_ENTITY);
    public static final DeferredItem<BossPetItem> KALPHITE_PRINCESS_PET_ITEM = pet("kalphite_princess", KALPHITE_PRINCESS_PET_ENTITY);
    public static final DeferredItem<BossPetItem> KEPHRITI_PET_ITEM = pet("kephriti", KEPHRITI_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LABRADOR_PUPPY_1_PET_ITEM = pet("labrador_puppy_1", LABRADOR_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LABRADOR_PUPPY_2_PET_ITEM = pet("labrador_puppy_2", LABRADOR_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LABRADOR_PUPPY_3_PET_ITEM = pet("labrador_puppy_3", LABRADOR_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_BLOAT_PET_ITEM = pet("lil_bloat", LIL_BLOAT_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_CREATOR_PET_ITEM = pet("lil_creator", LIL_CREATOR_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_DESTRUCTOR_PET_ITEM = pet("lil_destructor", LIL_DESTRUCTOR_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_MAIDEN_PET_ITEM = pet("lil_maiden", LIL_MAIDEN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_NYLO_PET_ITEM = pet("lil_nylo", LIL_NYLO_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_SOT_PET_ITEM = pet("lil_sot", LIL_SOT_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_VIATHAN_PET_ITEM = pet("lil_viathan", LIL_VIATHAN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_XARP_PET_ITEM = pet("lil_xarp", LIL_XARP_PET_ENTITY);
    public static final DeferredItem<BossPetItem> LIL_ZIK_PET_ITEM = pet("lil_zik", LIL_ZIK_PET_ENTITY);
    /**
     * Rate line from "Nightmare"; the jar of dreams names this item.
     */
    public static final DeferredItem<BossPetItem> LITTLE_NIGHTMARE_PET_ITEM = pet("little_nightmare", LITTLE_NIGHTMARE_PET_ENTITY);
    public static final DeferredItem<BossPetItem> MAGGOT_MARQUESS_PET_ITEM = pet("maggot_marquess", MAGGOT_MARQUESS_PET_ENTITY);
    public static final DeferredItem<BossPetItem> MOXI_PET_ITEM = pet("moxi", MOXI_PET_ENTITY);
    public static final DeferredItem<BossPetItem> MUPHIN_PET_ITEM = pet("muphin", MUPHIN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> NEXLING_PET_ITEM = pet("nexling", NEXLING_PET_ENTITY);
    public static final DeferredItem<BossPetItem> NID_PET_ITEM = pet("nid", NID_PET_ENTITY);
    /**
     * Rate line "1/5,000 from Dusk"; the jar of stone names this item.
     */
    public static final DeferredItem<BossPetItem> NOON_PET_ITEM = pet("noon", NOON_PET_ENTITY);
    public static final DeferredItem<BossPetItem> OLMLET_PET_ITEM = pet("olmlet", OLMLET_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_CHAOS_ELEMENTAL_PET_ITEM = pet("pet_chaos_elemental", PET_CHAOS_ELEMENTAL_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_DAGANNOTH_PRIME_PET_ITEM = pet("pet_dagannoth_prime", PET_DAGANNOTH_PRIME_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_DAGANNOTH_REX_PET_ITEM = pet("pet_dagannoth_rex", PET_DAGANNOTH_REX_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_DAGANNOTH_SUPREME_PET_ITEM = pet("pet_dagannoth_supreme", PET_DAGANNOTH_SUPREME_PET_ENTITY);
    /**
     * Rate line from "Corporeal Beast".
     */
    public static final DeferredItem<BossPetItem> PET_DARK_CORE_PET_ITEM = pet("pet_dark_core", PET_DARK_CORE_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_GENERAL_GRAARDOR_PET_ITEM = pet("pet_general_graardor", PET_GENERAL_GRAARDOR_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_KRAKEN_PET_ITEM = pet("pet_kraken", PET_KRAKEN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_KREE_ARRA_PET_ITEM = pet("pet_kree_arra", PET_KREE_ARRA_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_KRIL_TSUTSAROTH_PET_ITEM = pet("pet_kril_tsutsaroth", PET_KRIL_TSUTSAROTH_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_SMOKE_DEVIL_PET_ITEM = pet("pet_smoke_devil", PET_SMOKE_DEVIL_PET_ENTITY);
    /**
     * Three rate lines, sorted: "Zulrah", "Zulrah Magma", "Zulrah Tanzanite"; the jar of swamp
     * names this item.
     */
    public static final DeferredItem<BossPetItem> PET_SNAKELING_PET_ITEM = pet("pet_snakeling", PET_SNAKELING_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PET_ZILYANA_PET_ITEM = pet("pet_zilyana", PET_ZILYANA_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PHOENIX_PET_ITEM = pet("phoenix", PHOENIX_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PRINCE_BLACK_DRAGON_PET_ITEM = pet("prince_black_dragon", PRINCE_BLACK_DRAGON_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PUG_PUPPY_1_PET_ITEM = pet("pug_puppy_1", PUG_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PUG_PUPPY_2_PET_ITEM = pet("pug_puppy_2", PUG_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PUG_PUPPY_3_PET_ITEM = pet("pug_puppy_3", PUG_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> PUPPADILE_PET_ITEM = pet("puppadile", PUPPADILE_PET_ENTITY);
    /**
     * Empty rate list; every rock golem form resolves to this item.
     */
    public static final DeferredItem<BossPetItem> ROCK_GOLEM_PET_ITEM = pet("rock_golem", ROCK_GOLEM_PET_ENTITY);
    public static final DeferredItem<BossPetItem> ROCKY_PET_ITEM = pet("rocky", ROCKY_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SAMOYED_PUPPY_1_PET_ITEM = pet("samoyed_puppy_1", SAMOYED_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SAMOYED_PUPPY_2_PET_ITEM = pet("samoyed_puppy_2", SAMOYED_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SAMOYED_PUPPY_3_PET_ITEM = pet("samoyed_puppy_3", SAMOYED_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SCORPIAS_OFFSPRING_PET_ITEM = pet("scorpias_offspring", SCORPIAS_OFFSPRING_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SCURRY_PET_ITEM = pet("scurry", SCURRY_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SHIBA_PUPPY_1_PET_ITEM = pet("shiba_puppy_1", SHIBA_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SHIBA_PUPPY_2_PET_ITEM = pet("shiba_puppy_2", SHIBA_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SHIBA_PUPPY_3_PET_ITEM = pet("shiba_puppy_3", SHIBA_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SKOTOS_PET_ITEM = pet("skotos", SKOTOS_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SMOL_HEREDIT_PET_ITEM = pet("smol_heredit", SMOL_HEREDIT_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SMOLCANO_PET_ITEM = pet("smolcano", SMOLCANO_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SOUP_PET_ITEM = pet("soup", SOUP_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SPANIEL_PUPPY_1_PET_ITEM = pet("spaniel_puppy_1", SPANIEL_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SPANIEL_PUPPY_2_PET_ITEM = pet("spaniel_puppy_2", SPANIEL_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SPANIEL_PUPPY_3_PET_ITEM = pet("spaniel_puppy_3", SPANIEL_PUPPY_3_PET_ENTITY);
    public static final DeferredItem<BossPetItem> SRARACHA_PET_ITEM = pet("sraracha", SRARACHA_PET_ENTITY);
    public static final DeferredItem<BossPetItem> TANGLEROOT_PET_ITEM = pet("tangleroot", TANGLEROOT_PET_ENTITY);
    public static final DeferredItem<BossPetItem> TEKTINY_PET_ITEM = pet("tektiny", TEKTINY_PET_ENTITY);
    public static final DeferredItem<BossPetItem> TEMPLE_GUARDIAN_PET_ITEM = pet("temple_guardian", TEMPLE_GUARDIAN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> TINY_TEMPOR_PET_ITEM = pet("tiny_tempor", TINY_TEMPOR_PET_ENTITY);
    /**
     * Rate line from "Tumekens Warden".
     */
    public static final DeferredItem<BossPetItem> TUMEKENS_GUARDIAN_PET_ITEM = pet("tumekens_guardian", TUMEKENS_GUARDIAN_PET_ENTITY);
    public static final DeferredItem<BossPetItem> TZREK_JAD_PET_ITEM = pet("tzrek_jad", TZREK_JAD_PET_ENTITY);
    public static final DeferredItem<BossPetItem> VASA_MINIRIO_PET_ITEM = pet("vasa_minirio", VASA_MINIRIO_PET_ENTITY);
    public static final DeferredItem<BossPetItem> VENENATIS_SPIDERLING_PET_ITEM = pet("venenatis_spiderling", VENENATIS_SPIDERLING_PET_ENTITY);
    public static final DeferredItem<BossPetItem> VESPINA_PET_ITEM = pet("vespina", VESPINA_PET_ENTITY);
    public static final DeferredItem<BossPetItem> VETION_JR_PET_ITEM = pet("vetion_jr", VETION_JR_PET_ENTITY);
    public static final DeferredItem<BossPetItem> VORKI_PET_ITEM = pet("vorki", VORKI_PET_ENTITY);
    public static final DeferredItem<BossPetItem> WISP_PET_ITEM = pet("wisp", WISP_PET_ENTITY);
    public static final DeferredItem<BossPetItem> YAMI_PET_ITEM = pet("yami", YAMI_PET_ENTITY);
    public static final DeferredItem<BossPetItem> YORKIE_PUPPY_1_PET_ITEM = pet("yorkie_puppy_1", YORKIE_PUPPY_1_PET_ENTITY);
    public static final DeferredItem<BossPetItem> YORKIE_PUPPY_2_PET_ITEM = pet("yorkie_puppy_2", YORKIE_PUPPY_2_PET_ENTITY);
    public static final DeferredItem<BossPetItem> YORKIE_PUPPY_3_PET_ITEM = pet("yorkie_puppy_3", YORKIE_PUPPY_3_PET_ENTITY);
    /**
     * Two rate lines, "Corrupted Hunllef" then "Hunllef Normal Gauntlet".
     */
    public static final DeferredItem<BossPetItem> YOUNGLLEF_PET_ITEM = pet("youngllef", YOUNGLLEF_PET_ENTITY);
    /**
     * Last pet item; rate line from "Zebak".
     */
    public static final DeferredItem<BossPetItem> ZEBO_PET_ITEM = pet("zebo", ZEBO_PET_ENTITY);

    /**
     * Works only because the goblin_2485 field above has already run npc() and filled SPAWN_EGGS;
     * declared before that field, it would read null.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GOBLIN_2485_SPAWN_EGG = SPAWN_EGGS.get("goblin_2485");

    // Blocks: gem ores and the red diamond block.
    public static final DeferredBlock<Block> DIAMOND_ORE = block("diamond_ore", BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    /**
     * Ore hardness 3.0 and blast resistance 3.0. block() adds a same-named block item to the
     * vanilla building blocks tab.
     */
    public static final DeferredBlock<Block> EMERALD_ORE = block("emerald_ore", BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> RUBY_ORE = block("ruby_ore", BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> SAPPHIRE_ORE = block("sapphire_ore", BlockBehaviour.Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    /**
     * Deepslate variants take hardness 4.5 with the same resistance of 3.0.
     */
    public static final DeferredBlock<Block> DEEPSLATE_DIAMOND_ORE = block("deepslate_diamond_ore", BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> DEEPSLATE_EMERALD_ORE = block("deepslate_emerald_ore", BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> DEEPSLATE_RUBY_ORE = block("deepslate_ruby_ore", BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> DEEPSLATE_SAPPHIRE_ORE = block("deepslate_sapphire_ore", BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> DEEPSLATE_ONYX_ORE = block("deepslate_onyx_ore", BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> DEEPSLATE_ZENYTE_ORE = block("deepslate_zenyte_ore", BlockBehaviour.Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    /**
     * Hardness 5.0 and resistance 6.0; like the ores, it drops nothing unless mined with the
     * correct tool.
     */
    public static final DeferredBlock<Block> RED_DIAMOND_BLOCK = block("red_diamond_block", BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops());

    /*
     * Items. A fish's nutrition is 2 + level / 4 of the Cooking level that ProductionSkillRules sets
     * for it, or of its Fishing level where it has none (lobster: 2 + 45 / 4 = 13); raw fish carry
     * the same tier but are not eaten. The project holds no other item stats, so the rest take the
     * plainest working values: other foods feed like bread, armour is iron armour of its slot,
     * melee weapons start from a diamond sword (the Armadyl godsword from the mod's ancient
     * godsword), tomes last as long as a shield (336 blocks), and WeaponRarityTier balances
     * weapons, armour and accessories by id.
     */
    public static final DeferredItem<Item> AMULET_OF_ACCURACY = item("amulet_of_accuracy", CreativeModeTabs.COMBAT, () -> new Item(WeaponRarityTier.accessoryProperties("amulet_of_accuracy")));
    /**
     * An accessory whose properties WeaponRarityTier chooses by id.
     */
    public static final DeferredItem<Item> AMULET_OF_FURY = item("amulet_of_fury", CreativeModeTabs.COMBAT, () -> new Item(WeaponRarityTier.accessoryProperties("amulet_of_fury")));
    /**
     * Iron armour helmet. getDurability(15) multiplies the helmet's base of 11 by 15, giving 165
     * uses before WeaponRarityTier adjusts it.
     */
    public static final DeferredItem<Item> ANCESTRAL_HAT = item("ancestral_hat", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties("ancestral_hat", ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
    /**
     * Nutrition 23 with modifier 0.6. The builder multiplies nutrition by modifier by 2, so the
     * saturation is 27.6.
     */
    public static final DeferredItem<Item> ANGLERFISH = item("anglerfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("anglerfish", 23, new Item.Properties().food(new FoodProperties.Builder().nutrition(23).saturationModifier(0.6F).build())));
    /**
     * Damage bonus 15, speed -3.15 and 650 durability, each balanced by id in sword().
     */
    public static final DeferredItem<Item> ARMADYL_GODSWORD = item("armadyl_godsword", CreativeModeTabs.COMBAT, () -> sword("armadyl_godsword", 15, -3.15F, 650));
    public static final DeferredItem<Item> ARMADYL_HILT = item("armadyl_hilt", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    /**
     * Nutrition 5 at modifier 0.6, the bread values: 5 × 0.6 × 2 = 6 saturation.
     */
    public static final DeferredItem<Item> BAGUETTE = item("baguette", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> BEER = item("beer", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> BIG_BONES = item("big_bones", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> CHOCOLATE_BAR = item("chocolate_bar", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    /**
     * Tier 18 and nutrition 18 under the fish name "karambwan", which the raw karambwan shares.
     */
    public static final DeferredItem<Item> COOKED_KARAMBWAN = item("cooked_karambwan", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("karambwan", 18, new Item.Properties().food(new FoodProperties.Builder().nutrition(18).saturationModifier(0.6F).build())));
    /**
     * Chestplate base 16 × 15 = 240 durability before balancing.
     */
    public static final DeferredItem<Item> CORRUPTED_BODY_ATTUNED = item("corrupted_body_attuned", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, WeaponRarityTier.durableArmorProperties("corrupted_body_attuned", ArmorItem.Type.CHESTPLATE, ArmorItem.Type.CHESTPLATE.getDurability(15))));
    public static final DeferredItem<Item> CORRUPTED_BODY_BASIC = item("corrupted_body_basic", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, WeaponRarityTier.durableArmorProperties("corrupted_body_basic", ArmorItem.Type.CHESTPLATE, ArmorItem.Type.CHESTPLATE.getDurability(15))));
    public static final DeferredItem<Item> CORRUPTED_BODY_PERFECTED = item("corrupted_body_perfected", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, WeaponRarityTier.durableArmorProperties("corrupted_body_perfected", ArmorItem.Type.CHESTPLATE, ArmorItem.Type.CHESTPLATE.getDurability(15))));
    public static final DeferredItem<Item> CORRUPTED_HELM_ATTUNED = item("corrupted_helm_attuned", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties("corrupted_helm_attuned", ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
    public static final DeferredItem<Item> CORRUPTED_HELM_BASIC = item("corrupted_helm_basic", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties("corrupted_helm_basic", ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
    public static final DeferredItem<Item> CORRUPTED_HELM_PERFECTED = item("corrupted_helm_perfected", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties("corrupted_helm_perfected", ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
    /**
     * Leggings base 15 × 15 = 225 durability before balancing.
     */
    public static final DeferredItem<Item> CORRUPTED_LEGS_ATTUNED = item("corrupted_legs_attuned", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, WeaponRarityTier.durableArmorProperties("corrupted_legs_attuned", ArmorItem.Type.LEGGINGS, ArmorItem.Type.LEGGINGS.getDurability(15))));
    public static final DeferredItem<Item> CORRUPTED_LEGS_BASIC = item("corrupted_legs_basic", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, WeaponRarityTier.durableArmorProperties("corrupted_legs_basic", ArmorItem.Type.LEGGINGS, ArmorItem.Type.LEGGINGS.getDurability(15))));
    public static final DeferredItem<Item> CORRUPTED_LEGS_PERFECTED = item("corrupted_legs_perfected", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, WeaponRarityTier.durableArmorProperties("corrupted_legs_perfected", ArmorItem.Type.LEGGINGS, ArmorItem.Type.LEGGINGS.getDurability(15))));
    public static final DeferredItem<Item> CRYSTAL_WEAPON_SEED = item("crystal_weapon_seed", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DAGANNOTH_BONES = item("dagannoth_bones", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    /**
     * A wood-tier weapon with no added damage and the sword speed of -2.4, stacking to one.
     */
    public static final DeferredItem<Item> DAWNBRINGER = item("dawnbringer", CreativeModeTabs.COMBAT, () -> new DawnbringerItem(Tiers.WOOD, 0, -2.4F, WeaponRarityTier.properties("dawnbringer").stacksTo(1)));
    public static final DeferredItem<Item> DEMONIC_ASHES = item("demonic_ashes", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DIAMOND = item("diamond", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DIZANAS_QUIVER = item("dizanas_quiver", CreativeModeTabs.COMBAT, () -> new Item(WeaponRarityTier.accessoryProperties("dizanas_quiver")));
    public static final DeferredItem<Item> DRAGON_BONES = item("dragon_bones", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    /**
     * Damage bonus 3, speed -2.4 and 1561 durability, the values of the diamond-sword starting
     * point.
     */
    public static final DeferredItem<Item> DUAL_MACUAHUITL = item("dual_macuahuitl", CreativeModeTabs.COMBAT, () -> sword("dual_macuahuitl", 3, -2.4F, 1561));
    /**
     * Stacks to one; its behaviour lives in DwarfMulticannonItem.
     */
    public static final DeferredItem<Item> DWARF_MULTICANNON = item("dwarf_multicannon", CreativeModeTabs.COMBAT, () -> new DwarfMulticannonItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> EMERALD = item("emerald", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> ENHANCED_CRYSTAL_WEAPON_SEED = item("enhanced_crystal_weapon_seed", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> FIRE_CAPE = item("fire_cape", CreativeModeTabs.COMBAT, () -> new Item(WeaponRarityTier.accessoryProperties("fire_cape")));
    public static final DeferredItem<Item> FISHING_BAIT = item("fishing_bait", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    /**
     * One of the tablets read by RingOfShadowsTabletItem; the other three are registered in the
     * static block.
     */
    public static final DeferredItem<Item> FROZEN_TABLET = item("frozen_tablet", CreativeModeTabs.INGREDIENTS, () -> new RingOfShadowsTabletItem(new Item.Properties()));
    public static final DeferredItem<Item> GLACIAL_TEMOTLI = item("glacial_temotli", CreativeModeTabs.COMBAT, () -> sword("glacial_temotli", 3, -2.4F, 1561));
    public static final DeferredItem<Item> HAMMER = item("hammer", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> HARPOON = item("harpoon", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> HARPOONFISH = item("harpoonfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("harpoonfish", 10, new Item.Properties().food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> INFERNAL_CAPE = item("infernal_cape", CreativeModeTabs.COMBAT, () -> new Item(WeaponRarityTier.accessoryProperties("infernal_cape")));
    public static final DeferredItem<Item> KEBAB = item("kebab", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    /**
     * The item that saved unlit torches load as, through the alias added in register().
     */
    public static final DeferredItem<Item> LIT_TORCH = item("lit_torch", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new DescribedTrinketItem("item.anotherscape.lit_torch.description", new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> MANTA_RAY = item("manta_ray", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("manta_ray", 24, new Item.Properties().food(new FoodProperties.Builder().nutrition(24).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> MASORI_BODY = item("masori_body", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, WeaponRarityTier.durableArmorProperties("masori_body", ArmorItem.Type.CHESTPLATE, ArmorItem.Type.CHESTPLATE.getDurability(15))));
    public static final DeferredItem<Item> MASORI_MASK = item("masori_mask", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties("masori_mask", ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
    public static final DeferredItem<Item> MAX_CAPE = item("max_cape", CreativeModeTabs.COMBAT, () -> new Item(WeaponRarityTier.accessoryProperties("max_cape")));
    public static final DeferredItem<Item> MEAT_PIE = item("meat_pie", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    /**
     * Raw fish carry the tier of their cooked fish, 16, but have no food properties, so they
     * cannot be eaten.
     */
    public static final DeferredItem<Item> RAW_BASS = item("raw_bass", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("bass", 16, new Item.Properties()));
    public static final DeferredItem<Item> RAW_HARPOONFISH = item("raw_harpoonfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("harpoonfish", 10, new Item.Properties()));
    public static final DeferredItem<Item> RAW_HERRING = item("raw_herring", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("herring", 4, new Item.Properties()));
    /**
     * Tier 13, which is 2 + 45 / 4 under the integer formula, the same as the cooked lobster in
     * the static block.
     */
    public static final DeferredItem<Item> RAW_LOBSTER = item("raw_lobster", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("lobster", 13, new Item.Properties()));
    public static final DeferredItem<Item> RAW_MACKEREL = item("raw_mackerel", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("mackerel", 5, new Item.Properties()));
    public static final DeferredItem<Item> RAW_MANTA_RAY = item("raw_manta_ray", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("manta_ray", 24, new Item.Properties()));
    public static final DeferredItem<Item> RAW_PIKE = item("raw_pike", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("pike", 8, new Item.Properties()));
    public static final DeferredItem<Item> RAW_SALMON = item("raw_salmon", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("salmon", 9, new Item.Properties()));
    public static final DeferredItem<Item> RAW_SEA_TURTLE = item("raw_sea_turtle", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("sea_turtle", 22, new Item.Properties()));
    public static final DeferredItem<Item> RAW_SHARK = item("raw_shark", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("shark", 22, new Item.Properties()));
    public static final DeferredItem<Item> RAW_SWORDFISH = item("raw_swordfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("swordfish", 14, new Item.Properties()));
    public static final DeferredItem<Item> RAW_TUNA = item("raw_tuna", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("tuna", 10, new Item.Properties()));
    /**
     * Teleport jewellery keyed by its own id.
     */
    public static final DeferredItem<Item> RING_OF_SHADOWS = item("ring_of_shadows", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("ring_of_shadows", new Item.Properties()));
    public static final DeferredItem<Item> ROLL = item("roll", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> RUBIUM_SPLINTERS = item("rubium_splinters", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SEAWEED = item("seaweed", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    /**
     * Cooked fish: tier and nutrition are both 22, matching the raw shark.
     */
    public static final DeferredItem<Item> SHARK = item("shark", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("shark", 22, new Item.Properties().food(new FoodProperties.Builder().nutrition(22).saturationModifier(0.6F).build())));
    /**
     * Iron helmet durability, 165 before balancing.
     */
    public static final DeferredItem<Item> SLAYER_HELMET_I = item("slayer_helmet_i", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties("slayer_helmet_i", ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
    public static final DeferredItem<Item> SMALL_FISHING_NET = item("small_fishing_net", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> SOAKED_PAGE = item("soaked_page", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPIRIT_FLAKES = item("spirit_flakes", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SQUARE_SANDWICH = item("square_sandwich", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> STALE_BAGUETTE = item("stale_baguette", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> STEEL_CANNONBALL = item("steel_cannonball", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SULPHUR_BLADES = item("sulphur_blades", CreativeModeTabs.COMBAT, () -> sword("sulphur_blades", 3, -2.4F, 1561));
    public static final DeferredItem<Item> SUPERIOR_DRAGON_BONES = item("superior_dragon_bones", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> TINDERBOX = item("tinderbox", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * RuneTomeItem for water with the shield properties at 336 durability; the fire tome is
     * registered in the static block.
     */
    public static final DeferredItem<Item> TOME_OF_WATER = item("tome_of_water", CreativeModeTabs.COMBAT, () -> new RuneTomeItem(RuneType.WATER, OffhandShieldItem.shieldProperties(336)));
    public static final DeferredItem<Item> TORAGS_HAMMERS = item("torags_hammers", CreativeModeTabs.COMBAT, () -> sword("torags_hammers", 3, -2.4F, 1561));
    public static final DeferredItem<Item> TORVA_FULL_HELM = item("torva_full_helm", CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties("torva_full_helm", ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
    public static final DeferredItem<Item> TRIANGLE_SANDWICH = item("triangle_sandwich", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> TROUT = item("trout", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("trout", 7, new Item.Properties().food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.6F).build())));
    public static final DeferredItem<Item> UNCUT_DIAMOND = item("uncut_diamond", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> UNCUT_EMERALD = item("uncut_emerald", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> UNCUT_RUBY = item("uncut_ruby", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> UNCUT_SAPPHIRE = item("uncut_sapphire", CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));

    static {
        // Items of this file's item classes that no code reads by field.
        item("games_necklace", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("games_necklace", new Item.Properties()));
        // No field holds this item, but item() still places it in ITEMS and in the tools tab list.
        item("ring_of_dueling", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("ring_of_dueling", new Item.Properties()));
        item("digsite_pendant", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("digsite_pendant", new Item.Properties()));
        item("ring_of_returning", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("ring_of_returning", new Item.Properties()));
        item("necklace_of_passage", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("necklace_of_passage", new Item.Properties()));
        item("burning_amulet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("burning_amulet", new Item.Properties()));
        item("ring_of_wealth", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("ring_of_wealth", new Item.Properties()));
        item("skills_necklace", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("skills_necklace", new Item.Properties()));
        item("combat_bracelet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("combat_bracelet", new Item.Properties()));
        item("amulet_of_glory", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("amulet_of_glory", new Item.Properties()));
        item("amulet_of_eternal_glory", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("amulet_of_eternal_glory", new Item.Properties()));
        item("slayer_ring", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("slayer_ring", new Item.Properties()));
        item("slayer_ring_eternal", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("slayer_ring_eternal", new Item.Properties()));
        item("sailors_amulet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportJewelryItem("sailors_amulet", new Item.Properties()));
        // Teleport tablets take their own id as the key passed to TeleportTabletItem.
        item("varrock_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("varrock_teleport_tablet", new Item.Properties()));
        item("lumbridge_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("lumbridge_teleport_tablet", new Item.Properties()));
        item("falador_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("falador_teleport_tablet", new Item.Properties()));
        item("camelot_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("camelot_teleport_tablet", new Item.Properties()));
        item("kourend_castle_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("kourend_castle_teleport_tablet", new Item.Properties()));
        item("ardougne_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("ardougne_teleport_tablet", new Item.Properties()));
        item("civitas_illa_fortis_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("civitas_illa_fortis_teleport_tablet", new Item.Properties()));
        item("watchtower_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("watchtower_teleport_tablet", new Item.Properties()));
        item("teleport_to_house_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("teleport_to_house_tablet", new Item.Properties()));
        item("rimmington_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("rimmington_teleport_tablet", new Item.Properties()));
        item("taverley_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("taverley_teleport_tablet", new Item.Properties()));
        item("pollnivneach_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("pollnivneach_teleport_tablet", new Item.Properties()));
        item("hosidius_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("hosidius_teleport_tablet", new Item.Properties()));
        item("rellekka_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("rellekka_teleport_tablet", new Item.Properties()));
        item("aldarin_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("aldarin_teleport_tablet", new Item.Properties()));
        item("brimhaven_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("brimhaven_teleport_tablet", new Item.Properties()));
        item("yanille_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("yanille_teleport_tablet", new Item.Properties()));
        item("prifddinas_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("prifddinas_teleport_tablet", new Item.Properties()));
        item("trollheim_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("trollheim_teleport_tablet", new Item.Properties()));
        item("paddewwa_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("paddewwa_teleport_tablet", new Item.Properties()));
        item("senntisten_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("senntisten_teleport_tablet", new Item.Properties()));
        item("kharyrll_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("kharyrll_teleport_tablet", new Item.Properties()));
        item("lassar_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("lassar_teleport_tablet", new Item.Properties()));
        item("dareeyak_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("dareeyak_teleport_tablet", new Item.Properties()));
        item("carrallanger_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("carrallanger_teleport_tablet", new Item.Properties()));
        item("annakarl_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("annakarl_teleport_tablet", new Item.Properties()));
        item("ghorrock_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("ghorrock_teleport_tablet", new Item.Properties()));
        item("moonclan_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("moonclan_teleport_tablet", new Item.Properties()));
        item("ourania_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("ourania_teleport_tablet", new Item.Properties()));
        item("waterbirth_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("waterbirth_teleport_tablet", new Item.Properties()));
        item("barbarian_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("barbarian_teleport_tablet", new Item.Properties()));
        item("khazard_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("khazard_teleport_tablet", new Item.Properties()));
        item("fishing_guild_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("fishing_guild_teleport_tablet", new Item.Properties()));
        item("catherby_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("catherby_teleport_tablet", new Item.Properties()));
        item("ice_plateau_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("ice_plateau_teleport_tablet", new Item.Properties()));
        item("arceuus_library_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("arceuus_library_teleport_tablet", new Item.Properties()));
        item("draynor_manor_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("draynor_manor_teleport_tablet", new Item.Properties()));
        item("battlefront_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("battlefront_teleport_tablet", new Item.Properties()));
        item("mind_altar_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("mind_altar_teleport_tablet", new Item.Properties()));
        item("salve_graveyard_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("salve_graveyard_teleport_tablet", new Item.Properties()));
        item("fenkenstrains_castle_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("fenkenstrains_castle_teleport_tablet", new Item.Properties()));
        item("west_ardougne_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("west_ardougne_teleport_tablet", new Item.Properties()));
        item("harmony_island_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("harmony_island_teleport_tablet", new Item.Properties()));
        item("cemetery_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("cemetery_teleport_tablet", new Item.Properties()));
        item("barrows_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("barrows_teleport_tablet", new Item.Properties()));
        item("ape_atoll_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("ape_atoll_teleport_tablet", new Item.Properties()));
        item("volcanic_mine_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("volcanic_mine_teleport_tablet", new Item.Properties()));
        item("wilderness_crabs_teleport_tablet", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new TeleportTabletItem("wilderness_crabs_teleport_tablet", new Item.Properties()));
        // The remaining Ring of Shadows tablets, with the frozen tablet field above.
        item("scarred_tablet", CreativeModeTabs.INGREDIENTS, () -> new RingOfShadowsTabletItem(new Item.Properties()));
        item("sirenic_tablet", CreativeModeTabs.INGREDIENTS, () -> new RingOfShadowsTabletItem(new Item.Properties()));
        item("strangled_tablet", CreativeModeTabs.INGREDIENTS, () -> new RingOfShadowsTabletItem(new Item.Properties()));
        // Elemental staffs pair a rune type with weapon properties balanced by id.
        item("staff_of_air", CreativeModeTabs.COMBAT, () -> new ElementalStaffItem(RuneType.AIR, WeaponRarityTier.properties("staff_of_air")));
        item("staff_of_water", CreativeModeTabs.COMBAT, () -> new ElementalStaffItem(RuneType.WATER, WeaponRarityTier.properties("staff_of_water")));
        item("staff_of_earth", CreativeModeTabs.COMBAT, () -> new ElementalStaffItem(RuneType.EARTH, WeaponRarityTier.properties("staff_of_earth")));
        item("staff_of_fire", CreativeModeTabs.COMBAT, () -> new ElementalStaffItem(RuneType.FIRE, WeaponRarityTier.properties("staff_of_fire")));
        item("tome_of_fire", CreativeModeTabs.COMBAT, () -> new RuneTomeItem(RuneType.FIRE, OffhandShieldItem.shieldProperties(336)));
        item("raid_schematic_saver", CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new RaidSchematicSaverItem(new Item.Properties().stacksTo(1)));
        // Cooked fish with no field: tier equals nutrition, here 16.
        item("bass", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("bass", 16, new Item.Properties().food(new FoodProperties.Builder().nutrition(16).saturationModifier(0.6F).build())));
        item("herring", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("herring", 4, new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.6F).build())));
        item("lobster", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("lobster", 13, new Item.Properties().food(new FoodProperties.Builder().nutrition(13).saturationModifier(0.6F).build())));
        item("mackerel", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("mackerel", 5, new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
        item("pike", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("pike", 8, new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.6F).build())));
        item("salmon", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("salmon", 9, new Item.Properties().food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.6F).build())));
        item("sea_turtle", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("sea_turtle", 22, new Item.Properties().food(new FoodProperties.Builder().nutrition(22).saturationModifier(0.6F).build())));
        item("swordfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("swordfish", 14, new Item.Properties().food(new FoodProperties.Builder().nutrition(14).saturationModifier(0.6F).build())));
        item("tuna", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("tuna", 10, new Item.Properties().food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.6F).build())));
        // Each boss jar is paired with the pet of the boss that the jar comes from in the game.
        item("jar_of_chemicals", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_chemicals", () -> PET_ITEMS.get("ikkle_hydra_serpentine").get(), new Item.Properties().stacksTo(1)));
        // The pet is resolved inside a supplier, so the lookup in PET_ITEMS runs only when the jar
        // is built, after the pet items exist.
        item("jar_of_darkness", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_darkness", () -> PET_ITEMS.get("skotos").get(), new Item.Properties().stacksTo(1)));
        item("jar_of_decay", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_decay", () -> PET_ITEMS.get("vorki").get(), new Item.Properties().stacksTo(1)));
        item("jar_of_dirt", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_dirt", () -> PET_ITEMS.get("baby_mole").get(), new Item.Properties().stacksTo(1)));
        item("jar_of_dreams", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_dreams", () -> PET_ITEMS.get("little_nightmare").get(), new Item.Properties().stacksTo(1)));
        item("jar_of_sand", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_sand", () -> PET_ITEMS.get("kalphite_princess").get(), new Item.Properties().stacksTo(1)));
        item("jar_of_smoke", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_smoke", () -> PET_ITEMS.get("pet_smoke_devil").get(), new Item.Properties().stacksTo(1)));
        item("jar_of_souls", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_souls", () -> PET_ITEMS.get("hellpuppy").get(), new Item.Properties().stacksTo(1)));
        item("jar_of_stone", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_stone", () -> PET_ITEMS.get("noon").get(), new Item.Properties().stacksTo(1)));
        // The supplier returns the pet_snakeling item, the pet of all three Zulrah forms.
        item("jar_of_swamp", CreativeModeTabs.INGREDIENTS, () -> new BossJarItem("jar_of_swamp", () -> PET_ITEMS.get("pet_snakeling").get(), new Item.Properties().stacksTo(1)));
        // Items that the code looks up by string id (shops, galleries, catalogs, loot and reward
        // lists, game tests). Armour is iron armour of the slot a gallery equips it in, worn
        // accessories take accessory properties, and the rest are plain, fish or food items.
        for (String id : List.of("ahrims_hood", "angler_hat", "armadyl_helmet", "blood_moon_helm", "blue_moon_helm", "crystal_helm",
                "dagonhai_hat", "dharoks_helm", "dragon_full_helm", "dragon_full_helm_g", "dragon_med_helm",
                "dusk_mystic_hat", "eclipse_moon_helm", "farmers_strawhat", "forestry_hat",
                "graceful_brimhaven_hood", "graceful_hallowed_hood", "graceful_hood", "guthans_helm",
                "hat_of_the_eye", "hat_of_the_eye_blue", "hat_of_the_eye_green", "hat_of_the_eye_red",
                "helm_of_neitiznot", "hueycoatl_hide_coif", "infinity_hat", "inquisitors_great_helm",
                "justiciar_faceguard", "karils_coif", "mystic_hat", "neitiznot_faceguard", "prospector_helmet",
                "sanguine_torva_full_helm", "serpentine_helm", "torags_helm", "v_s_helm", "veracs_helm",
                "virtus_mask")) {
            // Each helmet id gets the same iron helmet durability, 11 × 15 = 165, before
            // WeaponRarityTier balances it by id.
            item(id, CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, WeaponRarityTier.durableArmorProperties(id, ArmorItem.Type.HELMET, ArmorItem.Type.HELMET.getDurability(15))));
        }
        // Chest pieces: 16 × 15 = 240 base durability each.
        for (String id : List.of("ahrims_robetop", "ancestral_robe_top", "angler_top", "armadyl_chestplate", "bandos_chestplate",
                "blood_moon_chestplate", "blue_moon_chestplate", "crystal_body", "dagonhai_robe_top",
                "dharoks_platebody", "dragon_chainbody", "dragon_chainbody_g", "dragon_platebody",
                "dragon_platebody_g", "dusk_mystic_robe_top", "eclipse_moon_chestplate", "farmers_jacket",
                "forestry_top", "graceful_brimhaven_top", "graceful_hallowed_top", "graceful_top",
                "guthans_platebody", "hueycoatl_hide_body", "infinity_top", "inquisitors_hauberk",
                "justiciar_chestguard", "karils_leathertop", "mystic_robe_top", "prospector_jacket",
                "robe_top_of_the_eye", "robe_top_of_the_eye_blue", "robe_top_of_the_eye_green",
                "robe_top_of_the_eye_red", "sanguine_torva_platebody", "third_age_druidic_robe_top",
                "torags_platebody", "torva_platebody", "veracs_brassard", "virtus_robe_top")) {
            // The lambda captures the loop's id, so each supplier builds the item for its own
            // path.
            item(id, CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, WeaponRarityTier.durableArmorProperties(id, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.CHESTPLATE.getDurability(15))));
        }
        // Leg pieces: 15 × 15 = 225 base durability each.
        for (String id : List.of("ahrims_robeskirt", "ancestral_robe_bottom", "angler_waders", "armadyl_chainskirt",
                "bandos_tassets", "blood_moon_tassets", "blue_moon_tassets", "crystal_legs", "dagonhai_robe_bottom",
                "dharoks_platelegs", "dragon_platelegs", "dragon_platelegs_g", "dusk_mystic_robe_bottom",
                "eclipse_moon_tassets", "farmers_boro_trousers", "forestry_legs", "graceful_brimhaven_legs",
                "graceful_hallowed_legs", "graceful_legs", "guthans_chainskirt", "hueycoatl_hide_chaps",
                "infinity_bottoms", "inquisitors_platelegs", "justiciar_legguards", "karils_leatherskirt",
                "masori_chaps", "mystic_robe_bottom", "prospector_legs", "robe_bottoms_of_the_eye",
                "robe_bottoms_of_the_eye_blue", "robe_bottoms_of_the_eye_green", "robe_bottoms_of_the_eye_red",
                "sanguine_torva_platelegs", "third_age_druidic_robe_bottom", "torags_platelegs", "torva_platelegs",
                "veracs_platelegs", "virtus_robe_bottom")) {
            item(id, CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, WeaponRarityTier.durableArmorProperties(id, ArmorItem.Type.LEGGINGS, ArmorItem.Type.LEGGINGS.getDurability(15))));
        }
        // Boots: 13 × 15 = 195 base durability each.
        for (String id : List.of("adamant_boots", "angler_boots", "avernic_treads", "bandos_boots", "black_boots",
                "boots_of_brimstone", "boots_of_the_eye", "boots_of_the_eye_blue", "boots_of_the_eye_green",
                "boots_of_the_eye_red", "bronze_boots", "devout_boots", "dragon_boots", "dragon_boots_g",
                "dusk_mystic_boots", "echo_boots", "eternal_boots", "farmers_boots", "forestry_boots",
                "graceful_boots", "graceful_brimhaven_boots", "graceful_hallowed_boots", "guardian_boots",
                "infinity_boots", "iron_boots", "mithril_boots", "mystic_boots", "pegasian_boots",
                "primordial_boots", "prospector_boots", "ranger_boots", "rune_boots", "steel_boots")) {
            item(id, CreativeModeTabs.COMBAT, () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, WeaponRarityTier.durableArmorProperties(id, ArmorItem.Type.BOOTS, ArmorItem.Type.BOOTS.getDurability(15))));
        }
        // Worn accessories, capes, rings and gloves all take accessoryProperties by id, not armour
        // slots.
        for (String id : List.of("adamant_gloves", "agility_cape", "amulet_of_blood_fury", "amulet_of_defence", "amulet_of_magic",
                "amulet_of_power", "amulet_of_rancour", "amulet_of_strength", "amulet_of_the_monarchs",
                "amulet_of_torture", "archaeology_cape", "archers_ring", "archers_ring_i", "attack_cape",
                "avas_accumulator", "avas_assembler", "barrows_gloves", "berserker_necklace", "berserker_ring_i",
                "black_gloves", "bonecrusher_necklace", "bronze_gloves", "confliction_gauntlets",
                "construction_cape", "cooking_cape", "crafting_cape", "defence_cape", "dizanas_max_cape",
                "dodgy_necklace", "dragon_gloves", "dragonbone_necklace", "elemental_amulet", "farming_cape",
                "ferocious_gloves", "firemaking_cape", "fishing_cape", "fletching_cape", "gloves_of_the_damned",
                "herblore_cape", "hitpoints_cape", "hunter_cape", "imbued_guthix_cape", "imbued_guthix_max_cape",
                "imbued_saradomin_cape", "imbued_saradomin_max_cape", "imbued_zamorak_cape",
                "imbued_zamorak_max_cape", "infernal_max_cape", "iron_gloves", "magic_cape", "magus_ring",
                "mining_cape", "mithril_gloves", "mystic_gloves", "necklace_of_anguish", "necklace_of_fangs",
                "necklace_of_rupture", "obsidian_cape", "occult_necklace", "prayer_cape", "ranging_cape",
                "regen_bracelet", "rune_gloves", "runecraft_cape", "sailing_cape", "salve_amulet", "salve_amulet_e",
                "salve_amulet_ei", "salve_amulet_i", "seers_ring", "seers_ring_i", "slayer_cape", "smithing_cape",
                "steel_gloves", "steel_ring", "strength_cape", "sunlit_bracers", "thieving_cape",
                "tormented_bracelet", "ring_of_the_gods", "ultor_ring", "venator_ring", "woodcutting_cape",
                "zaryte_vambraces")) {
            // Every accessory lands in the combat tab.
            item(id, CreativeModeTabs.COMBAT, () -> new Item(WeaponRarityTier.accessoryProperties(id)));
        }
        // Plain ingredient items with default properties, placed in the ingredients tab.
        for (String id : List.of("adamant_chainbody", "adamant_dagger", "adamant_longsword", "adamant_med_helm", "ahrims_staff",
                "air_diamond", "ancient_crystal", "ancient_effigy", "ancient_emblem", "ancient_hilt",
                "ancient_icon", "ancient_medallion", "ancient_relic", "ancient_statuette", "ancient_totem",
                "araxyte_fang", "arcane_sigil", "archer_icon", "armadylean_plate", "avernic_defender_hilt",
                "bandos_hilt", "bandosian_components", "bellator_vestige", "berserker_icon", "bird_snare",
                "black_full_helm_t", "black_kiteshield_t", "black_mask", "black_platebody_t", "black_platelegs_t",
                "black_tourmaline_core", "blood_shard", "bludgeon_axon", "bludgeon_claw", "bludgeon_spine",
                "blue_abyssal_dye", "box_trap", "butterfly_jar", "butterfly_net", "cake_tin", "chromium_ingot",
                "claws_of_callisto", "crystal_bow", "crystal_halberd", "crystal_shield", "demonic_worms",
                "dharoks_greataxe", "draconic_visage", "dragon_halberd", "dragonstone", "drakes_claw",
                "drakes_tooth", "earth_emerald", "echo_crystal", "elder_venator_fang", "elysian_sigil",
                "eternal_crystal", "eternal_gem", "executioners_axe_head", "eye_of_the_duke", "fangs_of_venenatis",
                "fire_ruby", "fly_fishing_rod", "frog_spawn", "godsword_blade", "godsword_shard_1",
                "godsword_shard_2", "godsword_shard_3", "granite_dust", "green_abyssal_dye", "guthans_warspear",
                "holy_ornament_kit", "hydra_leather", "hydra_tail", "hydras_claw", "hydras_eye", "hydras_fang",
                "hydras_heart", "impling_jar", "infernal_eel", "jug", "karils_crossbow", "kraken_tentacle",
                "leaping_salmon", "leaping_sturgeon", "leaping_trout", "leviathans_lure", "lizard_net",
                "lobster_pot", "magic_box", "magic_fang", "magus_vestige", "minnow", "mithril_chainbody",
                "mithril_dagger", "mithril_longsword", "mithril_med_helm", "nihil_horn", "noose_wand",
                "noxious_blade", "noxious_point", "noxious_pommel", "onyx", "pegasian_crystal", "pot",
                "primordial_crystal", "purple_sweets", "rabbit_snare", "red_abyssal_dye", "red_diamond",
                "revenant_ether", "ruby", "rune_chainbody", "rune_halberd", "rune_helm_h1", "rune_helm_h2",
                "rune_helm_h3", "rune_helm_h4", "rune_helm_h5", "rune_platebody_h1", "rune_platebody_h2",
                "rune_platebody_h3", "rune_platebody_h4", "rune_platebody_h5", "rune_shield_h1", "rune_shield_h2",
                "rune_shield_h3", "rune_shield_h4", "rune_shield_h5", "sacred_eel", "sanguine_ornament_kit",
                "sapphire", "saradomin_hilt", "seers_icon", "serpentine_visage", "shark_lure", "sirens_staff",
                "skeletal_visage", "skull_of_vetion", "slimy_eel", "spectral_sigil", "steel_chainbody",
                "steel_dagger", "steel_longsword", "steel_med_helm", "tanzanite_fang", "teasing_stick",
                "tormented_synapse", "torva_full_helm_damaged", "torva_platebody_damaged",
                "torva_platelegs_damaged", "ultor_vestige", "uncut_dragonstone", "uncut_onyx", "uncut_zenyte",
                "venator_vestige", "veracs_flail", "vial_of_blood", "voidwaker_blade", "voidwaker_gem",
                "voidwaker_hilt", "warrior_icon", "water_sapphire", "wyvern_visage", "zamorak_hilt", "zenyte",
                "zenyte_shard")) {
            item(id, CreativeModeTabs.INGREDIENTS, () -> new Item(new Item.Properties()));
        }
        // The other godswords share the Armadyl values of 15, -3.15 and 650, each then balanced by
        // id.
        item("bandos_godsword", CreativeModeTabs.COMBAT, () -> sword("bandos_godsword", 15, -3.15F, 650));
        item("saradomin_godsword", CreativeModeTabs.COMBAT, () -> sword("saradomin_godsword", 15, -3.15F, 650));
        item("zamorak_godsword", CreativeModeTabs.COMBAT, () -> sword("zamorak_godsword", 15, -3.15F, 650));
        // Tier and nutrition 2, the smallest fish value.
        item("shrimps", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("shrimps", 2, new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.6F).build())));
        item("cooked_bream", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("bream", 7, new Item.Properties().food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.6F).build())));
        // Not a fish item, so it feeds like bread: nutrition 5.
        item("cooked_moss_lizard", CreativeModeTabs.FOOD_AND_DRINKS, () -> new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
        // Raw anchovies share tier 2 with shrimps.
        item("raw_anchovies", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("anchovies", 2, new Item.Properties()));
        item("raw_anglerfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("anglerfish", 23, new Item.Properties()));
        item("raw_bluefin", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("bluefin", 20, new Item.Properties()));
        item("raw_bream", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("bream", 7, new Item.Properties()));
        item("raw_catfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("catfish", 13, new Item.Properties()));
        item("raw_cave_eel", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("cave_eel", 11, new Item.Properties()));
        item("raw_cavefish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("cavefish", 7, new Item.Properties()));
        item("raw_cod", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("cod", 6, new Item.Properties()));
        // The highest raw fish tier here, 25.
        item("raw_dark_crab", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("dark_crab", 25, new Item.Properties()));
        item("raw_giant_krill", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("giant_krill", 18, new Item.Properties()));
        item("raw_guppy", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("guppy", 3, new Item.Properties()));
        item("raw_haddock", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("haddock", 15, new Item.Properties()));
        item("raw_halibut", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("halibut", 18, new Item.Properties()));
        item("raw_jumbo_squid", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("jumbo_squid", 19, new Item.Properties()));
        item("raw_karambwan", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("karambwan", 18, new Item.Properties()));
        item("raw_karambwanji", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("karambwanji", 3, new Item.Properties()));
        item("raw_lava_eel", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("lava_eel", 15, new Item.Properties()));
        item("raw_marlin", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("marlin", 24, new Item.Properties()));
        item("raw_monkfish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("monkfish", 17, new Item.Properties()));
        item("raw_rainbow_fish", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("rainbow_fish", 11, new Item.Properties()));
        item("raw_sardine", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("sardine", 3, new Item.Properties()));
        item("raw_shrimps", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("shrimps", 2, new Item.Properties()));
        item("raw_swordtip_squid", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("swordtip_squid", 15, new Item.Properties()));
        item("raw_tetra", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("tetra", 10, new Item.Properties()));
        item("raw_trout", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("trout", 7, new Item.Properties()));
        item("raw_yellowfin", CreativeModeTabs.FOOD_AND_DRINKS, () -> new OsrsFishItem("yellowfin", 17, new Item.Properties()));
        // One schematic item per OsrsArenaSchematic constant, registered under the constant's own
        // item id.
        for (OsrsArenaSchematic schematic : OsrsArenaSchematic.values()) {
            item(schematic.itemId(), CreativeModeTabs.TOOLS_AND_UTILITIES, () -> new ArenaSchematicItem(schematic, new Item.Properties().stacksTo(1)));
        }
    }

    /**
     * Filled by types() on first use. These stay empty until then because the entity types cannot
     * be resolved during static initialisation.
     */
    private static final List<EntityType<OsrsNpcEntity>> NATURAL_ANY = new ArrayList<>();
    private static final List<EntityType<OsrsNpcEntity>> NATURAL_DAY = new ArrayList<>();
    private static final List<EntityType<OsrsNpcEntity>> NATURAL_NIGHT = new ArrayList<>();
    private static final List<EntityType<OsrsNpcEntity>> NATURAL_AQUATIC = new ArrayList<>();
    /**
     * The any-time natural spawns: the Hunter creatures and implings. npcLootTable walks this list
     * to build the catch drops, so it must be initialised before NPC_LOOT below, which field order
     * ensures.
     */
    private static final List<String> NATURAL_ANY_IDS = List.of("ruby_harvest", "sapphire_glacialis", "snowy_knight", "black_warlock", "sunlight_moth", "moonlight_moth", "prickly_kebbit", "sabre_toothed_kebbit", "spotted_kebbit", "dark_kebbit", "ferret", "white_rabbit", "maniacal_monkey", "crimson_swift", "golden_warbler", "copper_longtail", "cerulean_twitch", "tropical_wagtail", "chinchompa", "carnivorous_chinchompa", "black_chinchompa", "herbiboar", "swamp_lizard", "orange_salamander", "red_salamander", "black_salamander", "tecu_salamander", "sunlight_antelope", "moonlight_antelope", "wild_kebbit", "barb_tailed_kebbit", "dashing_kebbit", "spined_larupia", "horned_graahk", "sabre_toothed_kyatt", "pyre_fox", "embertailed_jerboa", "baby_impling", "young_impling", "gourmet_impling", "earth_impling", "essence_impling", "eclectic_impling", "nature_impling", "magpie_impling", "ninja_impling", "dragon_impling", "crystal_impling", "lucky_impling");
    /**
     * Day spawns: the slayer masters and the Hunter guild, the same paths as VILLAGE_SPAWNS.
     */
    private static final List<String> NATURAL_DAY_IDS = List.of("turael", "spria", "mazchna", "vannaka", "chaeldar", "nieve", "duradel", "konar_quo_maten", "krystilia", "steve", "mortimer", "huntmaster_gilman", "guild_hunter_cervus", "guild_hunter_ornus", "guild_hunter_aco", "guild_hunter_teco", "guild_hunter_wolf", "guild_scribe_verity", "guildmaster_apatura");
    // Revenants: OsrsNaturalSpawns caps them in its night check alone.
    private static final List<String> NATURAL_NIGHT_IDS = List.of("revenant_imp", "revenant_goblin", "revenant_pyrefiend", "revenant_hobgoblin", "revenant_cyclops", "revenant_hellhound", "revenant_demon", "revenant_ork", "revenant_dark_beast", "revenant_knight", "revenant_dragon", "revenant_maledictus");
    /**
     * Aquatic spawns; clue_turtle and giant_clam are also in RARE_AQUATIC.
     */
    private static final List<String> NATURAL_AQUATIC_IDS = List.of("armoured_kraken", "bull_shark", "butterfly_ray", "eagle_ray", "great_white_shark", "hammerhead_shark", "manta_ray_bounty", "narwhal", "orca", "pygmy_kraken", "spined_kraken", "stingray", "tiger_shark", "vampyre_kraken", "veiled_kraken", "dolphin", "dolphin_calf", "sea_mogre", "clue_turtle", "giant_clam");
    // Thievable NPC id -> display name.
    private static final Map<String, String> THIEVING_NAMES = thievingNames();
    /**
     * Depends on NATURAL_ANY_IDS, HUNTER_NPCS, HOVERING and HUNTER_BIRDS, all declared earlier.
     */
    private static final Map<String, NpcLoot> NPC_LOOT = npcLootTable();

    /**
     * The class holds only static registrations and lookups.
     */
    private OsrsGeneratedContent() {
    }

    /**
     * Calling this forces class initialisation, which runs every field and the static block, so
     * every entry is queued before the registers attach to the bus.
     */
    public static void register(IEventBus modEventBus) {
        // Blocks attach first; block items refer to their blocks through deferred holders.
        BLOCKS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        // Items attach last; they include the spawn eggs that hold entity type holders.
        ITEMS.register(modEventBus);
        // Saved stacks of the old unlit torch load as the lit torch.
        ITEMS.addAlias(ResourceLocation.fromNamespaceAndPath(MOD_ID, "unlit_torch"), ResourceLocation.fromNamespaceAndPath(MOD_ID, "lit_torch"));
    }

    /**
     * The project holds no per-NPC stats, so every NPC and pet gets OsrsNpcEntity's defaults.
     */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Every registered NPC, pet and pet form gets an attribute set, each built fresh from
        // OsrsNpcEntity.createAttributes().
        for (DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> type : NPC_TYPES.values()) {
            event.put(type.get(), OsrsNpcEntity.createAttributes().build());
        }
    }

    /**
     * Vanilla tabs only: the mod's own tabs sort these items themselves.
     */
    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        // Null for tabs that no item() or block() call used, such as this mod's own tabs.
        List<DeferredItem<? extends Item>> entries = TAB_ITEMS.get(event.getTabKey());
        if (entries != null) {
            for (DeferredItem<? extends Item> entry : entries) {
                event.accept(entry.get());
            }
        }
        // Spawn eggs are kept out of TAB_ITEMS and added here, all of them, in registration order.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            for (DeferredItem<DeferredSpawnEggItem> egg : SPAWN_EGGS.values()) {
                event.accept(egg.get());
            }
        }
    }

    /**
     * Registers one NPC type, records its holder by path and, when spawnEgg is true, registers a
     * spawn egg under id + "_spawn_egg".
     */
    private static DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> npc(String id, float width, float height, boolean spawnEgg) {
        // Passive NPCs are creatures, in water or on land; every other NPC is a monster.
        MobCategory category = !PASSIVE.contains(id) ? MobCategory.MONSTER : SUBMERGED.contains(id) ? MobCategory.WATER_CREATURE : MobCategory.CREATURE;
        // The builder's size is the collision body, 0.6 × 1.95 for most NPCs; the client tracking
        // range is 10 chunks.
        DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> holder = ENTITY_TYPES.register(id,
                () -> EntityType.Builder.<OsrsNpcEntity>of(OsrsNpcEntity::new, category).sized(width, height).clientTrackingRange(10).build(id));
        // A repeated id would replace the earlier holder here, so paths must stay unique.
        NPC_TYPES.put(id, holder);
        // Every pet registration passes false, so pets get no egg.
        if (spawnEgg) {
            // Egg colours are drawn from the id, so each NPC keeps the same pair between runs.
            int hash = id.hashCode();
            // The primary colour is the hash's low 24 bits and the secondary is the hash shifted
            // right by 8 and masked to 24 bits. String.hashCode is fixed by Java, which keeps the
            // pair stable.
            SPAWN_EGGS.put(id, ITEMS.register(id + "_spawn_egg", () -> new DeferredSpawnEggItem(holder, hash & 0xFFFFFF, (hash >>> 8) & 0xFFFFFF, new Item.Properties())));
        }
        // Returned so each public field holds the same holder that NPC_TYPES stores.
        return holder;
    }

    /**
     * Builds the pet item, with one rate line per boss that drops this pet.
     */
    private static DeferredItem<BossPetItem> pet(String id, DeferredHolder<EntityType<?>, EntityType<OsrsNpcEntity>> petType) {
        List<String> bosses = new ArrayList<>();
        // The whole boss map is scanned because it is keyed by boss; pet_snakeling collects three
        // names.
        BOSS_PETS.forEach((boss, pet) -> {
            if (pet.equals(id)) {
                bosses.add(name(boss));
            }
        });
        // Map.ofEntries gives no fixed iteration order, so sorting by name keeps the tooltip lines
        // in a stable order.
        bosses.sort(null);
        // An empty list marks a pet that no boss drops, which BossPetItem shows as a skilling pet.
        List<String> rateLines = bosses.stream().map(boss -> "1/" + String.format(Locale.ROOT, "%,d", BOSS_PET_DENOMINATOR) + " from " + boss).toList();
        // The registry path is the pet's path, so the item "vorki" summons the entity "vorki".
        DeferredItem<BossPetItem> item = ITEMS.register(id, () -> new BossPetItem(petType, rateLines, new Item.Properties().stacksTo(1)));
        // Recorded for the jars and the pet lookups by path.
        PET_ITEMS.put(id, item);
        return item;
    }

    /**
     * Balanced by id like the mod's other swords, from a wood base tier.
     */
    private static SwordItem sword(String id, int damageBonus, float attackSpeed, int durability) {
        // The tier takes this durability on a wood base, with balancing by id.
        Tier tier = WeaponRarityTier.durabilityTier(id, Tiers.WOOD, durability);
        // Damage bonus and attack speed are balanced by id under the "sword" category before the
        // attribute modifiers are built.
        return new SwordItem(tier, WeaponRarityTier.durableProperties(id, durability).attributes(SwordItem.createAttributes(tier,
                WeaponRarityTier.balancedDamageBonus(id, "sword", damageBonus), WeaponRarityTier.balancedAttackSpeed(id, "sword", attackSpeed))));
    }

    /**
     * Registers a plain block with the given properties.
     */
    private static DeferredBlock<Block> block(String id, BlockBehaviour.Properties properties) {
        // registerSimpleBlock builds a plain Block from the properties under this path.
        DeferredBlock<Block> block = BLOCKS.registerSimpleBlock(id, properties);
        // The matching block item goes straight into the building-blocks list of TAB_ITEMS.
        TAB_ITEMS.computeIfAbsent(CreativeModeTabs.BUILDING_BLOCKS, key -> new ArrayList<>()).add(ITEMS.registerSimpleBlockItem(block));
        return block;
    }

    /**
     * Registers a lazily built item and files it under a vanilla tab.
     */
    private static DeferredItem<Item> item(String id, ResourceKey<CreativeModeTab> tab, Supplier<? extends Item> factory) {
        // The factory runs only when the registry fires, not here.
        DeferredItem<Item> item = ITEMS.register(id, factory);
        // The tab list keeps registration order, which becomes the order shown in that tab.
        TAB_ITEMS.computeIfAbsent(tab, key -> new ArrayList<>()).add(item);
        return item;
    }

    /**
     * Turns a path into a title: "black_demon_240" loses its numeric tail and becomes "Black
     * Demon".
     */
    private static String name(String id) {
        StringBuilder result = new StringBuilder();
        // Only a trailing number is stripped, so "pet_dagannoth_prime" keeps every word.
        for (String word : id.replaceAll("_[0-9]+$", "").split("_")) {
            // Skips empty pieces from doubled or leading underscores, which would otherwise break
            // charAt(0).
            if (!word.isEmpty()) {
                // The first letter is upper-cased and the rest left as written:
                // "the_maiden_of_sugadinti" becomes "The Maiden Of Sugadinti".
                result.append(result.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }

    @Nullable
    private static String path(@Nullable ResourceLocation id) {
        // Null for a null id or any other namespace, so every lookup built on it ignores vanilla
        // and other mods' entities.
        return id != null && MOD_ID.equals(id.getNamespace()) ? id.getPath() : null;
    }

    /**
     * False for null and foreign ids.
     */
    private static boolean in(Set<String> ids, @Nullable ResourceLocation id) {
        String path = path(id);
        return path != null && ids.contains(path);
    }

    /**
     * Resolves a path list into entity types once and keeps them in the given cache list.
     */
    private static List<EntityType<OsrsNpcEntity>> types(List<EntityType<OsrsNpcEntity>> cache, List<String> ids) {
        // Filled on first use, after the entity types are registered.
        if (cache.isEmpty()) {
            // Fills in list order, so the returned types follow the order of the id list.
            for (String id : ids) {
                // Needs registration to be finished, because DeferredHolder.get() cannot resolve
                // an unbound entry; the first call must therefore come after the registers have
                // fired.
                cache.add(NPC_TYPES.get(id).get());
            }
        }
        // Returns the cache list itself, so every caller receives the same list object.
        return cache;
    }

    // ---- Loot ----------------------------------------------------------------------------------

    private static Map<String, NpcLoot> npcLootTable() {
        // Starts from the giant rat's single clue drop, then adds the Hunter catches.
        Map<String, NpcLoot> loot = new HashMap<>();
        // One roll at 1/128 for one beginner clue scroll; effectiveOneIn gives 128.
        loot.put("giant_rat", new NpcLoot(List.of(new NpcDrop(ResourceLocation.fromNamespaceAndPath(MOD_ID, "clue_scroll_beginner"), null, 1, 1, 128, 1, 1)), false));
        // The project names no catch product for Hunter wildlife, so a caught creature gives the
        // plainest one: birds a feather, the others a bone. Butterflies and moths fill a jar instead.
        for (String id : NATURAL_ANY_IDS) {
            // Implings are excluded by suffix, and moths and the other hovering creatures by
            // HOVERING, so only ground creatures get a catch drop.
            if (HUNTER_NPCS.contains(id) && !id.endsWith("_impling") && !HOVERING.contains(id)) {
                // A vanilla feather for the five Hunter birds, a vanilla bone for the rest.
                ResourceLocation product = ResourceLocation.withDefaultNamespace(HUNTER_BIRDS.contains(id) ? "feather" : "bone");
                // A certain drop: one roll at 1/1, count 1.
                loot.put(id, new NpcLoot(List.of(new NpcDrop(product, null, 1, 1, 1, 1, 1)), false));
            }
        }
        // Returned as an immutable copy, so the table cannot change after class initialisation.
        return Map.copyOf(loot);
    }

    @Nullable
    public static NpcLoot npcLoot(ResourceLocation id) {
        // Foreign namespaces give null before the table is read.
        String path = path(id);
        // Null for any NPC outside the table, which holds the giant rat and the ground Hunter
        // creatures.
        return path == null ? null : NPC_LOOT.get(path);
    }

    @Nullable
    public static Item bossPetDropItem(ResourceLocation bossId) {
        // Looks up the pet the boss drops; null for foreign ids and non-bosses.
        String path = path(bossId);
        String pet = path == null ? null : BOSS_PETS.get(path);
        // Each pet named in BOSS_PETS has a pet item in this class, so the map lookup finds an
        // entry.
        return pet == null ? null : PET_ITEMS.get(pet).get();
    }

    public static int bossPetDropDenominator(ResourceLocation bossId) {
        // 5,000 for any BOSS_PETS key and 0 otherwise; every boss shares the same rate.
        return in(BOSS_PETS.keySet(), bossId) ? BOSS_PET_DENOMINATOR : 0;
    }

    /**
     * The project registers no pet transmog unlock items, so no boss drops one.
     */
    public static List<BossPetTransmogDrop> bossPetTransmogDrops(ResourceLocation bossId) {
        // A fresh empty list for every boss.
        return List.of();
    }

    @Nullable
    public static Item bossPetItemForForm(ResourceLocation petFormId) {
        // Null for foreign ids.
        String path = path(petFormId);
        if (path == null) {
            return null;
        }
        // A form is mapped to its base pet first, and a base pet maps to itself: "rock_golem_coal"
        // and "rock_golem" both give the rock golem item.
        DeferredItem<BossPetItem> item = PET_ITEMS.get(FORM_BASES.getOrDefault(path, path));
        // Null when neither the form nor the path has a pet item.
        return item == null ? null : item.get();
    }

    /**
     * The next mog after this form in its pet's cycle, wrapping back to the pet itself.
     */
    @Nullable
    public static EntityType<? extends OsrsNpcEntity> nextPetTransmogForm(ResourceLocation petFormId) {
        // Null for foreign ids.
        String path = path(petFormId);
        if (path == null) {
            return null;
        }
        // Cycles are keyed by the base pet, so a form is first mapped to its base: "midnight"
        // finds noon's cycle.
        List<String> cycle = TRANSMOG_CYCLES.get(FORM_BASES.getOrDefault(path, path));
        // Null when the base has no cycle, such as the dog and cat forms, or when the path is not
        // in its base's cycle.
        if (cycle == null || !cycle.contains(path)) {
            return null;
        }
        // Step to the next look, wrapping: in noon's cycle [noon, midnight], midnight at index 1
        // gives (1 + 1) % 2 = 0, back to noon.
        return NPC_TYPES.get(cycle.get((cycle.indexOf(path) + 1) % cycle.size())).get();
    }

    // ---- Thieving ------------------------------------------------------------------------------

    private static Map<String, String> thievingNames() {
        // LinkedHashMap keeps the sorted order for iteration.
        Map<String, String> names = new LinkedHashMap<>();
        // Sorted by level, then by id for ties: man and woman at 1, then farmer, ham_member,
        // master_farmer, the three guards at 40, and so on up to elf_archer at 90.
        THIEVING_LEVELS.keySet().stream()
                .sorted(Comparator.comparing((String id) -> THIEVING_LEVELS.get(id)).thenComparing(Comparator.naturalOrder()))
                .forEach(id -> names.put(id, name(id)));
        // Read-only view, so callers cannot change the list of names.
        return Collections.unmodifiableMap(names);
    }

    /**
     * The tier follows the level bands 1, 20, 40, 60 and 80, and coins run from 3 x tier^2 to three
     * times that, the rule CoinEconomyEvents uses for NPCs without a profile.
     */
    @Nullable
    public static ThievingProfile thievingProfile(ResourceLocation id) {
        // Null for foreign ids and for NPCs without a pickpocket level.
        String path = path(id);
        Integer level = path == null ? null : THIEVING_LEVELS.get(path);
        if (level == null) {
            return null;
        }
        // Integer division gives the band: level 38 → 1 + 1 = 2, level 90 → 4 + 1 = 5, and min
        // caps the tier at 5 for any level of 80 or more.
        int tier = Math.min(5, level / 20 + 1);
        // Tier 3 gives 3 × 3 × 3 = 27 coins at least.
        int minimumCoins = 3 * tier * tier;
        // The maximum is three times the minimum: 27 to 81 at tier 3.
        return new ThievingProfile(tier, level, minimumCoins, minimumCoins * 3);
    }

    public static Map<String, String> thievingNpcNames() {
        // Iterates in level order, lowest first.
        return THIEVING_NAMES;
    }

    public static boolean isThievableNpc(ResourceLocation id) {
        // True only for the twelve paths with a pickpocket level.
        return in(THIEVING_LEVELS.keySet(), id);
    }

    // ---- NPC flags -----------------------------------------------------------------------------

    public static boolean isPassiveNpc(ResourceLocation id) {
        // Decides more than the MobCategory; ids from other namespaces are never passive here.
        return in(PASSIVE, id);
    }

    public static boolean isBreedableNpc(ResourceLocation id) {
        // True only for cow.
        return in(BREEDING_FOODS.keySet(), id);
    }

    public static BreedingFood breedingFood(ResourceLocation id) {
        // Foreign ids and unlisted paths both give NONE.
        String path = path(id);
        return path == null ? BreedingFood.NONE : BREEDING_FOODS.getOrDefault(path, BreedingFood.NONE);
    }

    public static boolean isHunterNpc(ResourceLocation id) {
        // True for the Hunter creatures and implings.
        return in(HUNTER_NPCS, id);
    }

    public static boolean isHunterBird(ResourceLocation id) {
        // True for the five feather-dropping birds only.
        return in(HUNTER_BIRDS, id);
    }

    public static boolean isHunterRumourMaster(ResourceLocation id) {
        // The five guild hunters and huntmaster_gilman.
        return in(HUNTER_RUMOUR_MASTERS, id);
    }

    public static boolean isBossPetEntity(ResourceLocation id) {
        // True for base pets and pet forms alike.
        return in(PETS, id) || in(PET_FORMS, id);
    }

    public static boolean walksOnLava(ResourceLocation id) {
        // The TzHaar, Inferno creatures and their kin.
        return in(LAVA_WALKERS, id);
    }

    public static boolean burnsInDaylight(ResourceLocation id) {
        // Exactly skeleton and zombie.
        return in(DAYLIGHT_BURNERS, id);
    }

    // ---- Combat and animation ------------------------------------------------------------------

    /**
     * The project holds no NPC combat levels: 0 shows none and leaves natural aggression to the
     * NPC's other rules.
     */
    public static int npcCombatLevel(ResourceLocation id) {
        // The same answer for every id.
        return 0;
    }

    /**
     * The project holds no clip lengths: 0 keeps OsrsNpcEntity's own death and flinch lengths.
     */
    public static int deathAnimationTicks(ResourceLocation id) {
        // Zero for every id.
        return 0;
    }

    public static int flinchAnimationTicks(ResourceLocation id) {
        // Zero for every id.
        return 0;
    }

    // ---- Rendering -----------------------------------------------------------------------------

    public static RenderPlacement renderPlacement(ResourceLocation id) {
        // SUBMERGED is checked first, so an id in both lists would render submerged.
        return in(SUBMERGED, id) ? RenderPlacement.SUBMERGED : in(HOVERING, id) ? RenderPlacement.HOVER : RenderPlacement.GROUND;
    }

    /**
     * The project holds no per-model scales or offsets: meshes draw at their own size, standing on
     * their lowest point.
     */
    public static float renderScale(ResourceLocation id) {
        // The same scale for every id.
        return 1.0F;
    }

    public static float renderVisualScale(ResourceLocation id) {
        return 1.0F;
    }

    public static float renderFootprintScale(ResourceLocation id) {
        return 1.0F;
    }

    /**
     * No vertical offset for any id.
     */
    public static float renderYOffset(ResourceLocation id) {
        return 0.0F;
    }

    /**
     * Zero for every id.
     */
    public static float groundAnchorPercentile(ResourceLocation id) {
        return 0.0F;
    }

    public static boolean renderTranslucent(ResourceLocation id) {
        // True for the ghosts in TRANSLUCENT.
        return in(TRANSLUCENT, id);
    }

    /**
     * The project holds no tints or mesh names for its NPCs: -1 draws each mesh in its own colours,
     * and null names no mesh asset, so the renderer uses the entity's own path.
     */
    public static int petTransmogTint(ResourceLocation id) {
        // Every id gets -1.
        return -1;
    }

    @Nullable
    public static String meshAssetName(ResourceLocation id) {
        // Null for every id.
        return null;
    }

    // ---- Natural spawns ------------------------------------------------------------------------

    public static List<EntityType<OsrsNpcEntity>> naturalAnySpawnTypes() {
        // Resolved on first call, then served from the cache.
        return types(NATURAL_ANY, NATURAL_ANY_IDS);
    }

    public static List<EntityType<OsrsNpcEntity>> naturalDaySpawnTypes() {
        // The day list: slayer masters and the Hunter guild.
        return types(NATURAL_DAY, NATURAL_DAY_IDS);
    }

    public static List<EntityType<OsrsNpcEntity>> naturalNightSpawnTypes() {
        // The revenants.
        return types(NATURAL_NIGHT, NATURAL_NIGHT_IDS);
    }

    public static List<EntityType<OsrsNpcEntity>> naturalAquaticSpawnTypes() {
        // The sea creatures, including the two rare ones.
        return types(NATURAL_AQUATIC, NATURAL_AQUATIC_IDS);
    }

    public static int naturalSpawnChanceDenominator(ResourceLocation id) {
        // 64 for clue_turtle and giant_clam, 0 for every other id.
        return in(RARE_AQUATIC, id) ? 64 : 0;
    }

    /**
     * Bit 1 is the overworld and bit 2 the nether. Every natural spawn of the project is an
     * overworld one.
     */
    public static int naturalSpawnDimensionMask(ResourceLocation id) {
        // Bit 1 for any path in the four natural lists; 0 for everything else, including foreign
        // ids.
        String path = path(id);
        return path != null && (NATURAL_ANY_IDS.contains(path) || NATURAL_DAY_IDS.contains(path)
                || NATURAL_NIGHT_IDS.contains(path) || NATURAL_AQUATIC_IDS.contains(path)) ? 1 : 0;
    }

    public static boolean requiresVillageNaturalSpawn(ResourceLocation id) {
        // True for the nineteen village paths, which match the day spawns.
        return in(VILLAGE_SPAWNS, id);
    }

    /**
     * The project names no cave or shore spawns.
     */
    public static boolean requiresUndergroundNaturalSpawn(ResourceLocation id) {
        // False for every id.
        return false;
    }

    public static boolean requiresCoastalNaturalSpawn(ResourceLocation id) {
        // False for every id.
        return false;
    }

    public static boolean requiresSurfaceNaturalSpawn(ResourceLocation id) {
        // True for the Hunter wildlife, which spawns only where it sees the sky.
        return in(SURFACE_SPAWNS, id);
    }

    /**
     * The project names no NPC limited to one per world.
     */
    public static boolean isWorldUniqueNaturalSpawn(ResourceLocation id) {
        // False for every id.
        return false;
    }
}
