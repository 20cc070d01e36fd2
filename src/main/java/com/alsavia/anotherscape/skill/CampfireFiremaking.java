/*
 * Keeps a per-campfire queue of one player's logs and burns them slowly for Firemaking XP. addLogs
 * moves logs from the held stack into a compound in the campfire's persistent data holding the
 * owner UUID, the queued stack and a tick counter. tick advances that counter while the fire is
 * lit and dry and the owner is online with the required level, burning one log per TICKS_PER_LOG
 * counted calls and paying 75% of its XP. dropLogs empties the queue into the world. All three
 * share the QUEUE compound, so owner and log type stay fixed until the queue empties.
 */
package com.alsavia.anotherscape.skill;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;

public final class CampfireFiremaking {
    /**
     * Number of counted tick calls per log; at the game's normal 20 ticks per second this is the
     * five seconds promised to the player.
     */
    public static final int TICKS_PER_LOG = 100;
    private static final String QUEUE = "AnotherScapeCampfireLogs";
    /**
     * Key on the player's own persistent data for XP quarters (0 to 3) not yet paid out, shared
     * across every campfire that player uses.
     */
    private static final String QUARTER_XP = "AnotherScapeCampfireQuarterXp";

    private CampfireFiremaking() {}

    /**
     * Returns how many logs were taken, 0 on every refusal, and shrinks held by exactly that
     * amount so nothing is lost or duplicated.
     */
    public static int addLogs(CampfireBlockEntity campfire, ServerPlayer player, ItemStack held) {
        if (!(campfire.getLevel() instanceof ServerLevel level) || held.isEmpty()) return 0;
        var rule = ProductionSkillRules.fuel(ProductionSkills.id(held));
        if (rule == null) return 0;
        int level_required = SkillProgress.level(player, "firemaking");
        // Compares the player's current Firemaking level, not an XP total, with the fuel's
        // requirement.
        if (level_required < rule.level()) {
            message(player, "Requires Firemaking " + rule.level() + " to burn these logs.");
            return 0;
        }

        CompoundTag queue = campfire.getPersistentData().getCompound(QUEUE);
        ItemStack queued = ItemStack.parseOptional(level.registryAccess(), queue.getCompound("Logs"));
        // A non-empty queue locks both the owner and the exact item and components; an empty one
        // is replaced by a fresh tag owned by this player, which also discards any old Progress.
        if (!queued.isEmpty()) {
            if (!queue.hasUUID("Owner") || !queue.getUUID("Owner").equals(player.getUUID())) {
                message(player, "This campfire is already burning another player's logs.");
                return 0;
            }
            if (!ItemStack.isSameItemSameComponents(held, queued)) {
                message(player, "Let the queued logs finish before adding another type.");
                return 0;
            }
        } else {
            queue = new CompoundTag();
            queue.putUUID("Owner", player.getUUID());
        }
        // Capacity is one stack of the held item: 65 logs into an empty queue with a max stack of
        // 64 add 64 and leave 1 in hand; once 64 are queued the result is 0.
        int added = Math.min(held.getCount(), held.getMaxStackSize() - queued.getCount());
        if (added <= 0) {
            message(player, "The campfire's log queue is full.");
            return 0;
        }
        // The stored stack is copied from held, so its item and components are the ones just
        // checked.
        queued = held.copyWithCount(queued.getCount() + added);
        held.shrink(added);
        queue.put("Logs", queued.saveOptional(level.registryAccess()));
        campfire.getPersistentData().put(QUEUE, queue);
        campfire.setChanged();
        message(player, "Queued " + queued.getCount() + " logs: 75% Firemaking XP, one log every 5 seconds."
                + (campfire.getBlockState().getValue(CampfireBlock.LIT) ? "" : " Light the campfire to begin."));
        return added;
    }

    public static void tick(CampfireBlockEntity campfire) {
        if (!(campfire.getLevel() instanceof ServerLevel level)
                || !campfire.getBlockState().getValue(CampfireBlock.LIT)
                || campfire.getBlockState().getValue(CampfireBlock.WATERLOGGED)) return;
        CompoundTag queue = campfire.getPersistentData().getCompound(QUEUE);
        if (!queue.hasUUID("Owner")) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(queue.getUUID("Owner"));
        if (player == null || player.isCreative() || player.isSpectator()) return;
        var rule = ProductionSkillRules.fuel(queue.getCompound("Logs").getString("id"));
        if (rule == null || SkillProgress.level(player, "firemaking") < rule.level()) return;

        // Only calls that pass every check above count, so time spent unlit, waterlogged, offline
        // or under-levelled adds no progress.
        int progress = queue.getInt("Progress") + 1;
        queue.putInt("Progress", progress);
        campfire.setChanged();
        if (progress < TICKS_PER_LOG) return;

        ItemStack logs = ItemStack.parseOptional(level.registryAccess(), queue.getCompound("Logs"));
        // A queue with an owner but no logs is discarded without paying XP.
        if (logs.isEmpty()) {
            campfire.getPersistentData().remove(QUEUE);
            return;
        }
        logs.shrink(1);
        if (logs.isEmpty()) {
            campfire.getPersistentData().remove(QUEUE);
        } else {
            queue.put("Logs", logs.saveOptional(level.registryAccess()));
            // Progress resets only when logs remain; otherwise the whole queue has been removed.
            queue.putInt("Progress", 0);
        }
        // 75% XP is tracked in quarters; the leftover fraction carries over on the player
        int quarter_total = rule.experience() * 3 + Math.floorMod(player.getPersistentData().getInt(QUARTER_XP), 4);
        player.getPersistentData().putInt(QUARTER_XP, quarter_total % 4);
        SkillProgress.addExperience(player, "firemaking", quarter_total / 4);
        BlockPos pos = campfire.getBlockPos();
        level.sendParticles(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                6, 0.2, 0.15, 0.2, 0.01);
        if (logs.isEmpty()) message(player, "Your campfire has finished burning its logs.");
    }

    /**
     * The stack is read before the compound is removed, so a second call finds nothing and drops
     * nothing.
     */
    public static void dropLogs(CampfireBlockEntity campfire) {
        if (!(campfire.getLevel() instanceof ServerLevel level)) return;
        CompoundTag queue = campfire.getPersistentData().getCompound(QUEUE);
        ItemStack logs = ItemStack.parseOptional(level.registryAccess(), queue.getCompound("Logs"));
        campfire.getPersistentData().remove(QUEUE);
        campfire.setChanged();
        if (!logs.isEmpty()) {
            BlockPos pos = campfire.getBlockPos();
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, logs);
        }
    }

    private static void message(ServerPlayer player, String text) {
        // The true flag shows the text on the action bar rather than in chat.
        player.displayClientMessage(Component.literal(text), true);
    }
}
