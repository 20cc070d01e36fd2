/*
 * Keeps the client's latest copy of server-sent skill and spellbook state in static fields and
 * uses it to open the skills, teleport and combat spellbook screens. Each screen opens at once
 * with synced state when there is some, otherwise with data read from a Skills book stack. The
 * skills and teleport openers then request fresh state, and when it arrives acceptSkillsState and
 * acceptSpellbookState store it and push it into the matching screen if that screen is open.
 * Creative players are shown level 99. Logging out resets every field, so state does not carry
 * over to the next server.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.magic.CombatSpell;
import com.alsavia.anotherscape.magic.SpellBookType;
import com.alsavia.anotherscape.skill.MeleeTrainingSkill;
import com.alsavia.anotherscape.skill.RequestSkillsStatePayload;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.skill.SkillsStatePayload;
import com.alsavia.anotherscape.skill.SpellbookStatePayload;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class SkillsBookClient {
    /**
     * Null until the first skills payload arrives and again after logout; every reader falls back
     * to book data, an empty map or level 0.
     */
    private static SkillsStatePayload syncedSkills;
    private static CombatSpell syncedSelected = CombatSpell.DEFAULT;
    private static SpellBookType syncedActiveBook = SpellBookType.NORMAL;
    private static int syncedMagicLevel = 1;
    /**
     * Needed because the three spellbook fields above hold ordinary-looking defaults before any
     * sync, so their values alone cannot show whether the server has sent state.
     */
    private static boolean hasSyncedSpellbookState;

    private SkillsBookClient() {
    }

    /**
     * The creative check comes first, so a creative player gets 99 even before any sync.
     */
    public static int syncedBaseLevel(String skillId) {
        if (Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative()) {
            return 99;
        }
        return syncedEarnedLevel(skillId);
    }

    /**
     * Derives the level from synced experience, not from the payload's levels map; gives 0 when
     * nothing is synced or the skill id is absent.
     */
    public static int syncedEarnedLevel(String skillId) {
        if (syncedSkills != null && syncedSkills.experience().containsKey(skillId)) {
            return SkillsBookData.levelForExperience(syncedSkills.experience().get(skillId));
        }
        return 0;
    }

    public static void openTeleportBook() {
        Minecraft minecraft = Minecraft.getInstance();
        // Opens at once with the known levels, an empty map before any sync, then requests fresh
        // state, which reaches the open screen through acceptSkillsState.
        minecraft.setScreen(new TeleportBookScreen(syncedSkills == null ? Map.of() : syncedSkills.levels()));
        // With no connection, no request is sent and the screen keeps whatever it opened with.
        if (minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new RequestSkillsStatePayload());
        }
    }

    public static void openSkillsScreen(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        // Book stack data is used only until the first skills payload arrives; the melee training
        // choice then defaults to MeleeTrainingSkill.DEFAULT.
        SkillsBookScreen screen = syncedSkills == null
                ? new SkillsBookScreen(SkillsBookData.levels(stack), SkillsBookData.experiences(stack), MeleeTrainingSkill.DEFAULT)
                : new SkillsBookScreen(syncedSkills.levels(), syncedSkills.experience(), syncedSkills.meleeTrainingSkill());
        minecraft.setScreen(screen);
        if (minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new RequestSkillsStatePayload());
        }
    }

    /** Opens the skills screen using the first Skills book found in the inventory, if any. */
    public static void openSkillsScreenFromInventory() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = minecraft.player.getInventory().getItem(slot);
                if (stack.is(ModItems.SKILLS_BOOK.get())) {
                    openSkillsScreen(stack);
                    return;
                }
            }
        }
        // Reached with no player or no book in the inventory; the empty stack still lets synced
        // state be used when there is some.
        openSkillsScreen(ItemStack.EMPTY);
    }

    public static void openCombatSpellbook(ItemStack stack) {
        CombatSpell selected = SkillsBookData.selectedCombatSpell(stack);
        SpellBookType activeBook = SkillsBookData.activeSpellBook(stack);
        int magicLevel = SkillsBookData.level(stack, "magic");
        // Once any spellbook state has been synced, it overrides the stack data completely;
        // creative mode then overrides only the level.
        if (hasSyncedSpellbookState) {
            selected = syncedSelected;
            activeBook = syncedActiveBook;
            magicLevel = syncedMagicLevel;
        }
        if (Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative()) {
            magicLevel = 99;
        }
        Minecraft.getInstance().setScreen(new CombatSpellbookScreen(selected, activeBook, magicLevel));
    }

    /** Opens the spellbook using the first Skills book in the inventory, preferring synced server state. */
    public static void openCombatSpellbook() {
        // Defaults stand when there is no player or no book; the first book's data replaces them,
        // and synced state replaces that in turn.
        Minecraft minecraft = Minecraft.getInstance();
        CombatSpell selected = CombatSpell.DEFAULT;
        SpellBookType activeBook = SpellBookType.NORMAL;
        int magicLevel = 1;
        if (minecraft.player != null) {
            for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = minecraft.player.getInventory().getItem(slot);
                if (stack.is(ModItems.SKILLS_BOOK.get())) {
                    selected = SkillsBookData.selectedCombatSpell(stack);
                    activeBook = SkillsBookData.activeSpellBook(stack);
                    magicLevel = SkillsBookData.level(stack, "magic");
                    break;
                }
            }
        }
        if (hasSyncedSpellbookState) {
            selected = syncedSelected;
            activeBook = syncedActiveBook;
            magicLevel = syncedMagicLevel;
        }
        if (minecraft.player != null && minecraft.player.isCreative()) {
            magicLevel = 99;
        }
        minecraft.setScreen(new CombatSpellbookScreen(selected, activeBook, magicLevel));
    }

    public static void acceptSpellbookState(SpellbookStatePayload payload) {
        // An unknown spell id falls back to DEFAULT, and an unknown book id falls back to the
        // selected spell's own book rather than to NORMAL.
        syncedSelected = CombatSpell.byId(payload.selectedSpellId()).orElse(CombatSpell.DEFAULT);
        syncedActiveBook = SpellBookType.byId(payload.activeBookId()).orElse(syncedSelected.book());
        // Clamped to at least 1, so a level of 0 from the server is stored as 1.
        syncedMagicLevel = Math.max(1, payload.magicLevel());
        hasSyncedSpellbookState = true;
        // Only an open spellbook screen is updated live; any other screen reads these fields the
        // next time it is opened.
        if (Minecraft.getInstance().screen instanceof CombatSpellbookScreen screen) {
            screen.applyServerState(syncedSelected, syncedActiveBook, syncedMagicLevel);
        }
    }

    public static void acceptSkillsState(SkillsStatePayload payload) {
        // Stored before any screen is updated, so a screen opened later also starts from this
        // payload.
        syncedSkills = payload;
        if (Minecraft.getInstance().screen instanceof SkillsBookScreen screen) {
            screen.applyServerState(payload.levels(), payload.experience(), payload.meleeTrainingSkill());
        }
        // The teleport screen is given only the levels map.
        if (Minecraft.getInstance().screen instanceof TeleportBookScreen screen) {
            screen.applyServerState(payload.levels());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        syncedSkills = null;
        syncedSelected = CombatSpell.DEFAULT;
        syncedActiveBook = SpellBookType.NORMAL;
        syncedMagicLevel = 1;
        hasSyncedSpellbookState = false;
    }
}
