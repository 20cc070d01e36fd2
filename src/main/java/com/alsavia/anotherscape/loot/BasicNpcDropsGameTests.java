/*
 * GameTests that roll NPC loot by calling OsrsNpcDrops.onLivingDrops directly on freshly created,
 * unspawned NPCs and then inspecting the returned ItemEntity list. One test sweeps a fixed list of
 * basic NPC ids and checks that each is registered as an OsrsNpcEntity, is listed in the loot book
 * and, over sixteen seeds, drops every guaranteed preview row within its advertised range. The
 * other checks exact farm-animal counts, confirms that the giant rat's 1/128 beginner clue
 * survives, and checks that an owned pet drops nothing.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class BasicNpcDropsGameTests {
    /**
     * Entity paths under the "anotherscape" namespace; each must be registered, have at least one
     * guaranteed preview row and appear in NpcLootTableCatalog.
     */
    private static final List<String> BASIC_NPCS = List.of(
            "chicken", "cow", "chompy_bird", "albatross", "frigatebird", "osprey", "tern",
            "black_bear", "grizzly_bear", "wolf", "giant_rat", "manta_ray_bounty", "stingray",
            "narwhal", "dolphin", "dolphin_calf", "clue_turtle", "giant_clam", "red_crab",
            "blue_crab", "rainbow_crab", "man", "woman", "ham_member", "guard", "falador_guard",
            "varrock_guard", "farmer", "master_farmer", "elf_warrior", "elf_archer",
            "knight_of_ardougne", "paladin", "wealthy_citizen", "vyrewatch", "vyrewatch_sentinel",
            "vampyre_juvenile", "feral_vampyre_gwd", "bandit", "dark_warrior", "highwayman",
            "pirate", "rogue", "wizard", "dark_wizard", "hobgoblin_gwd", "jogre_gwd", "ogre_gwd",
            "ork_gwd", "knight_of_saradomin", "saradomin_priest", "gorak_gwd", "icefiend_gwd",
            "imp_gwd", "bandos_spiritual_ranger", "bandos_spiritual_warrior",
            "bandos_spiritual_mage", "zamorak_spiritual_warrior", "zamorak_spiritual_ranger",
            "zamorak_spiritual_mage", "armadyl_spiritual_warrior", "armadyl_spiritual_ranger",
            "armadyl_spiritual_mage", "revenant_imp", "revenant_goblin", "revenant_pyrefiend",
            "revenant_hobgoblin", "giant_spider", "scorpion", "cave_bug", "cave_crawler",
            "kalphite_worker", "cave_slime", "rockslug", "flesh_crawler");

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void basicNpcsDropTheirAdvertisedCommonLoot(GameTestHelper h) {
        var catalog = NpcLootTableCatalog.entries();
        for (String path : BASIC_NPCS) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", path);
            Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).create(h.getLevel());
            // instanceof is also false for null, so this assertion fails as well when create
            // returns null.
            h.assertTrue(entity instanceof OsrsNpcEntity, path + " must be registered");
            OsrsNpcEntity npc = (OsrsNpcEntity) entity;
            List<OsrsNpcDrops.DisplayDrop> preview = OsrsNpcDrops.displayDrops(id);
            // Guaranteed rows are those with oneIn 1 and an empty group; grouped or rarer rows are
            // random and are not checked here.
            List<OsrsNpcDrops.DisplayDrop> guaranteed = preview.stream()
                    .filter(drop -> drop.oneIn() == 1 && drop.group().isEmpty()).toList();
            h.assertTrue(!guaranteed.isEmpty(), path + " needs common loot");
            h.assertTrue(catalog.stream().anyMatch(entry -> entry.id().equals(id)),
                    path + " must appear in the loot book");
            // Reseeding the NPC's random with 0 to 15 makes each of the sixteen rolls repeatable,
            // so a failure reproduces with the same seed.
            for (int seed = 0; seed < 16; seed++) {
                npc.getRandom().setSeed(seed);
                var drops = roll(npc);
                for (OsrsNpcDrops.DisplayDrop expected : guaranteed) {
                    // Matching is per stack, not summed: a guaranteed row of 1 to 1 bones passes
                    // only if some single dropped bone stack has a count of exactly 1.
                    boolean present = drops.stream().map(ItemEntity::getItem)
                            .anyMatch(stack -> stack.is(expected.stack().getItem())
                                    && stack.getCount() >= expected.minCount()
                                    && stack.getCount() <= expected.maxCount());
                    h.assertTrue(present, path + " must drop the advertised quantity of "
                            + expected.stack().getHoverName().getString());
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void farmDropsUseCorrectItemsAndPetsStayProtected(GameTestHelper h) {
        OsrsNpcEntity chicken = (OsrsNpcEntity) OsrsGeneratedContent.CHICKEN.get().create(h.getLevel());
        OsrsNpcEntity cow = (OsrsNpcEntity) OsrsGeneratedContent.COW.get().create(h.getLevel());
        h.assertTrue(chicken != null && cow != null, "farm NPCs must be registered");

        var chickenDrops = roll(chicken);
        // A range of 0 to 0 asserts that no eggs drop at all, while the feathers must total
        // exactly 100 across all stacks.
        assertCount(h, chickenDrops, Items.EGG, 0, 0);
        assertCount(h, chickenDrops, Items.CHICKEN, 1, 1);
        assertCount(h, chickenDrops, Items.FEATHER, 100, 100);
        assertCount(h, chickenDrops, Items.BONE, 1, 1);

        var cowDrops = roll(cow);
        assertCount(h, cowDrops, Items.BEEF, 1, 1);
        assertCount(h, cowDrops, ModItems.COWHIDE.get(), 1, 1);
        assertCount(h, cowDrops, Items.BONE, 1, 1);
        ResourceLocation ratId = ResourceLocation.fromNamespaceAndPath("anotherscape", "giant_rat");
        h.assertTrue(OsrsGeneratedContent.npcLoot(ratId).drops().stream().anyMatch(drop ->
                drop.itemId().getPath().equals("clue_scroll_beginner")
                        && drop.numerator() == 1 && drop.denominator() == 128),
                "the rat's existing rare clue must survive the baseline merge");
        // Giving the cow any owner UUID is enough to make the same roll return an empty list.
        cow.setPetOwnerUUID(UUID.randomUUID());
        h.assertTrue(roll(cow).isEmpty(), "owned pets must never award loot");
        h.succeed();
    }

    /**
     * Builds a LivingDropsEvent with an empty drop list, generic damage and recentlyHit false,
     * lets the handler fill the list, and returns it; the entity is never added to the level.
     */
    private static ArrayList<ItemEntity> roll(OsrsNpcEntity npc) {
        ArrayList<ItemEntity> drops = new ArrayList<>();
        OsrsNpcDrops.onLivingDrops(new LivingDropsEvent(
                npc, npc.damageSources().generic(), drops, false));
        return drops;
    }

    /**
     * Sums the counts over every stack of the item, so split stacks are added together, and an
     * absent item counts as 0.
     */
    private static void assertCount(GameTestHelper h, List<ItemEntity> drops,
            Item item, int min, int max) {
        int count = drops.stream().map(ItemEntity::getItem).filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount).sum();
        h.assertTrue(count >= min && count <= max,
                "unexpected count for " + item + ": " + count);
    }
}
