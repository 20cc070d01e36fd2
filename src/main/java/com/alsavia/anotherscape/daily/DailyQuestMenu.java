/*
 * A server-side container menu shows a player's four daily quest slots at a quest board block in
 * the spawn hub dimension and syncs them to the client through 24 shared int data slots instead of
 * item slots. On the server, refresh reads the player's quest tag from DailyQuestData and packs it
 * into that array, and broadcastChanges repacks it before every sync. The client-side accessors
 * decode the same layout. Button clicks carry an id built by button, which clickMenuButton decodes
 * before handing the claim or reroll to DailyQuestData along with the day the menu was opened.
 */
package com.alsavia.anotherscape.daily;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public final class DailyQuestMenu extends AbstractContainerMenu {
    /**
     * Each quest slot takes five ints: quest index + 1, progress, claimed flag, reward skill index
     * + 1 and reward XP. Slots 0 to 3 therefore fill indices 0 to 19.
     */
    private static final int STRIDE = 5;
    private final Player viewer;
    private final BlockPos board;
    private final long openedDay;
    /**
     * Indices 20 to 23 hold the reroll flag, the low and high halves of the reset countdown, and
     * the can-earn flag.
     */
    private final int[] state = new int[24];

    /**
     * Client-side constructor; it reads the board position that open writes into the buffer, so
     * the two must stay in step.
     */
    public DailyQuestMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) { this(id, inv, buf.readBlockPos()); }

    public DailyQuestMenu(int id, Inventory inv, BlockPos board) {
        super(ModMenus.DAILY_QUEST_BOARD.get(), id);
        this.viewer = inv.player;
        this.board = board.immutable();
        // Captured once, so a menu left open past the daily reset refuses clicks instead of acting
        // on the new day's quests.
        this.openedDay = DailyQuestData.today();
        // The order of addDataSlot fixes each index on both sides, so every array position maps to
        // the same data slot on client and server.
        for (int i = 0; i < state.length; i++) addDataSlot(DataSlot.shared(state, i));
        // On the client this returns at once, because the viewer is not a ServerPlayer and the
        // values arrive through the data slots instead.
        refresh();
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        // Outside the spawn hub dimension the call quietly does nothing.
        if (!player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) return;
        DailyQuestData.ensure(player);
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new DailyQuestMenu(id, inv, pos),
            Component.literal("Daily Quest Board")), buffer -> buffer.writeBlockPos(pos));
    }

    public DailyQuestCatalog.Quest quest(int slot) {
        // Ids are stored shifted by one so that 0 means an empty slot. For example, a stored 0
        // becomes -1 and returns null.
        int id = state[slot * STRIDE] - 1;
        return id >= 0 && id < DailyQuestCatalog.ALL.size() ? DailyQuestCatalog.ALL.get(id) : null;
    }
    public int progress(int slot) { return state[slot * STRIDE + 1]; }
    public boolean claimed(int slot) { return state[slot * STRIDE + 2] == 1; }
    public String reward(int slot) {
        // Uses the same +1 shift; an unknown skill yields "". A stored 2 with 50 XP gives "+50",
        // the title of SKILLS[1], then "XP".
        int skill = state[slot * STRIDE + 3] - 1;
        return skill < 0 || skill >= SkillsBookData.SKILLS.size() ? ""
            : "+" + state[slot * STRIDE + 4] + " " + SkillsBookData.SKILLS.get(skill).title() + " XP";
    }
    public boolean rerolled() { return state[20] == 1; }
    // Data slots only carry 16 bits, so the countdown is split over two slots.
    public int resetSeconds() { return state[21] & 0xFFFF | (state[22] & 0xFFFF) << 16; }
    public boolean canEarn() { return state[23] == 1; }

    // Button ids encode slot, quest and action so a stale click can be detected on the server.
    public int button(int slot, boolean reroll) {
        DailyQuestCatalog.Quest quest = quest(slot);
        // With N catalog quests, slot 2, quest index 3 and reroll on N = 10 give 1 + (20 + 3) * 2
        // + 1 = 48. The largest id is 8N, which matches the upper bound checked in
        // clickMenuButton. An empty slot returns -1.
        return quest == null ? -1 : 1 + (slot * DailyQuestCatalog.ALL.size()
            + DailyQuestCatalog.index(quest)) * 2 + (reroll ? 1 : 0);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the viewer may click, only while this menu is the player's open container, only on
        // the server, and only with an id in the range that button can produce.
        if (player != viewer || player.containerMenu != this
            || !(player instanceof ServerPlayer server) || !stillValid(player)
            || id < 1 || id > 4 * DailyQuestCatalog.ALL.size() * 2)
            return false;
        if (openedDay != DailyQuestData.today()) {
            player.sendSystemMessage(Component.literal("A new day has started. Reopen the board for today's quests."));
            player.closeContainer();
            return false;
        }
        // Decoding reverses button: id 48 with N = 10 gives value 47, which is odd so it is a
        // reroll; 23 / 10 gives slot 2 and 23 % 10 gives quest index 3.
        int value = id - 1;
        boolean reroll = value % 2 == 1;
        int slot = value / 2 / DailyQuestCatalog.ALL.size();
        // The quest id comes from the click itself, not from the slot's current contents, and is
        // passed on with openedDay.
        String expected = DailyQuestCatalog.ALL.get(value / 2 % DailyQuestCatalog.ALL.size()).id();
        boolean result = reroll
            ? DailyQuestData.reroll(server, slot, expected, openedDay)
            : DailyQuestData.claim(server, slot, expected, openedDay);
        // Repacks and sends the state at once, so the client sees the claim or reroll result
        // without waiting for the next tick.
        broadcastChanges();
        return result;
    }

    private void refresh() {
        if (!(viewer instanceof ServerPlayer player)) return;
        CompoundTag root = DailyQuestData.ensure(player);
        for (int slot = 0; slot < 4; slot++) {
            DailyQuestCatalog.Quest quest = DailyQuestData.quest(root, slot);
            CompoundTag entry = root.getCompound("Slot" + slot);
            state[slot * STRIDE] = quest == null ? 0 : DailyQuestCatalog.index(quest) + 1;
            state[slot * STRIDE + 1] = entry.getInt("Progress");
            state[slot * STRIDE + 2] = entry.getBoolean("Claimed") ? 1 : 0;
            // Linear search by skill id; if several match, the last one wins, and an unmatched id
            // stays -1 and is stored as 0.
            int skill = -1;
            for (int j = 0; j < SkillsBookData.SKILLS.size(); j++)
                if (SkillsBookData.SKILLS.get(j).id().equals(entry.getString("RewardSkill"))) skill = j;
            state[slot * STRIDE + 3] = skill + 1;
            state[slot * STRIDE + 4] = entry.getInt("RewardXp");
        }
        state[20] = root.getBoolean("Rerolled") ? 1 : 0;
        // Recomputed from the wall clock on every refresh, so the countdown advances with each
        // sync.
        int seconds = DailyQuestCatalog.secondsUntilReset(System.currentTimeMillis());
        state[21] = seconds & 0xFFFF;
        state[22] = seconds >>> 16;
        state[23] = DailyQuestData.playing(player) ? 1 : 0;
    }

    @Override
    public void broadcastChanges() { refresh(); super.broadcastChanges(); }

    @Override
    public boolean stillValid(Player player) {
        // The limit of 64 is 8 blocks squared, measured from the centre of the board block.
        // Breaking the board or leaving the dimension closes the menu.
        return player == viewer && player.isAlive() && !player.isSpectator()
            && player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)
            && player.level().getBlockState(board).is(ModBlocks.DAILY_QUEST_BOARD.get())
            && player.distanceToSqr(board.getX() + 0.5, board.getY() + 0.5, board.getZ() + 0.5) <= 64;
    }

    /**
     * The menu has no item slots, so there is nothing to shift-click.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
