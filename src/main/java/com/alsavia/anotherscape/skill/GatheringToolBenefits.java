/*
 * Gives pickaxes and axes Mining and Woodcutting perks based on the holder's skill level, but only
 * for Survival players. On each server player tick, two transient attribute modifiers for reach
 * and break speed are kept in step with the held tool's skill. hurtTool lets a level-based roll
 * save each durability point. breakBlock wraps a block break in a thread-local Harvest record;
 * code that calls resourceHarvested during the break reports the resources gathered, and after a
 * chance roll harvestConnected breaks extra matching blocks breadth-first, up to a level-based
 * limit. GatheringToolRules supplies all chances, bonuses and limits.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Applies Mining/Woodcutting reach, speed, durability and extra-resource perks to normal tools. */
@EventBusSubscriber(modid = "anotherscape")
public final class GatheringToolBenefits {
    /**
     * Fixed modifier ids make each tick replace the same modifier instead of stacking new ones.
     */
    private static final ResourceLocation REACH = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "gathering_reach");
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "gathering_speed");
    /**
     * This is non-null only inside breakBlock. It marks an in-progress player break on this thread
     * and collects the resources reported during it.
     */
    private static final ThreadLocal<Harvest> HARVEST = new ThreadLocal<>();

    private GatheringToolBenefits() {}

    /**
     * Pickaxes are checked first; an empty string means the item gives no gathering skill.
     */
    public static String toolSkill(ItemStack tool) {
        return tool.getItem() instanceof PickaxeItem ? "mining"
                : tool.getItem() instanceof AxeItem ? "woodcutting" : "";
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player) updateAttributes(player);
    }

    public static void updateAttributes(ServerPlayer player) {
        String skill = toolSkill(player.getMainHandItem());
        // Any item without a skill, or any mode other than Survival, uses level 1 as the baseline,
        // so the bonuses track the rules' level-1 values.
        int level = skill.isEmpty() || player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL ? 1
                : SkillProgress.level(player, skill);
        update(player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE), REACH,
                GatheringToolRules.reachBonus(level), AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL scales the final break speed by (1 + amount) after all other
        // modifiers.
        update(player.getAttribute(Attributes.BLOCK_BREAK_SPEED), SPEED,
                GatheringToolRules.speedBonus(level), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * A non-positive amount removes the modifier. Otherwise the modifier is rewritten only when
     * its amount or operation changed, so the per-tick call usually does nothing.
     */
    private static void update(AttributeInstance attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        if (attribute == null) return;
        AttributeModifier previous = attribute.getModifier(id);
        if (amount <= 0.0) {
            if (previous != null) attribute.removeModifier(id);
        } else if (previous == null || previous.amount() != amount || previous.operation() != operation) {
            attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * For a Survival player with a skill tool, each point of damage is rolled separately. For
     * example, amount 3 with chance 0.25 spends each point with probability 0.75, so 0 to 3 points
     * land. A result of 0 skips hurtAndBreak entirely.
     */
    public static void hurtTool(ItemStack tool, int amount, LivingEntity entity, EquipmentSlot slot) {
        String skill = toolSkill(tool);
        if (entity instanceof ServerPlayer player && !skill.isEmpty()
                && player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL) {
            double chance = GatheringToolRules.durabilitySaveChance(SkillProgress.level(player, skill));
            if (chance > 0.0) {
                int spent = 0;
                for (int i = 0; i < amount; i++) if (player.getRandom().nextDouble() >= chance) spent++;
                amount = spent;
            }
        }
        if (amount > 0) tool.hurtAndBreak(amount, entity, slot);
    }

    /**
     * Only gathering blocks get the durability save roll; any other block takes the full damage.
     */
    public static void hurtToolForBlock(ItemStack tool, int amount, LivingEntity entity, EquipmentSlot slot,
            BlockState state) {
        if (gatheringBlock(state, tool)) hurtTool(tool, amount, entity, slot);
        else tool.hurtAndBreak(amount, entity, slot);
    }

    public static boolean isExtraHarvest() {
        return HARVEST.get() != null && HARVEST.get().extra;
    }

    /**
     * Only reports from the player whose break is in progress are recorded. Positions are made
     * immutable because callers may pass a mutable position.
     */
    public static void resourceHarvested(ServerPlayer player, BlockPos pos) {
        Harvest harvest = HARVEST.get();
        if (harvest != null && harvest.player == player) harvest.resources.add(pos.immutable());
    }

    /**
     * While a Harvest is already set, nested breaks (including those from harvestConnected) run
     * only the original logic, so extra harvesting never cascades. Non-Survival players skip the
     * perk entirely.
     */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos, BooleanSupplier original) {
        if (HARVEST.get() != null || player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL) {
            return original.getAsBoolean();
        }
        ServerLevel world = player.serverLevel();
        BlockState state = world.getBlockState(pos);
        ItemStack tool = player.getMainHandItem();
        String skill = toolSkill(tool);
        // Eligibility uses the state from before the break: not sneaking, a gathering block, no
        // block entity, and level 50 or higher.
        int skillLevel = skill.isEmpty() ? 1 : SkillProgress.level(player, skill);
        boolean eligible = !player.isShiftKeyDown() && gatheringBlock(state, tool)
                && !state.hasBlockEntity() && skillLevel >= 50;
        Harvest harvest = new Harvest(player);
        HARVEST.set(harvest);
        try {
            // The original break runs with the Harvest set, so resourceHarvested calls made during
            // it land in this record.
            boolean result = original.getAsBoolean();
            // A break counts as gathered if its resource base was reported, or if the break
            // succeeded and the block is no longer the same resource. The same tool stack must
            // still be held and not broken before the extra-block chance is rolled.
            if (eligible && (harvest.resources.contains(resourceBase(state, pos)) || result
                    && !sameResource(state, world.getBlockState(pos)))
                    && player.getMainHandItem() == tool && !tool.isEmpty()
                    && player.getRandom().nextDouble() < GatheringToolRules.extraBlockChance(skillLevel)) {
                // This is set before the extra breaks, so isExtraHarvest returns true while they
                // run.
                harvest.extra = true;
                int count = harvestConnected(player, pos, state, tool,
                        GatheringToolRules.extraBlocks(skillLevel));
                // The action-bar message appears only if something was actually harvested, and
                // uses "block" only when the count is 1.
                if (count > 0) {
                    AnotherScapeAdvancements.recordSkillingProc(player, skill);
                    player.displayClientMessage(Component.literal(GatheringToolRules.perkName(skill)
                            + ": +" + count + (count == 1 ? " block" : " blocks"))
                            .withStyle(ChatFormatting.AQUA), true);
                }
            }
            return result;
        } finally {
            // Clearing in finally means an exception cannot leave a stale record that would force
            // later breaks down the nested path.
            HARVEST.remove();
        }
    }

    /**
     * Breadth-first search over the six neighbours of each broken block. The visited set stops
     * positions from being checked twice, and the search stops at the limit, or when the tool
     * breaks or is swapped. It returns how many extra blocks were harvested.
     */
    private static int harvestConnected(ServerPlayer player, BlockPos origin, BlockState original,
            ItemStack tool, int limit) {
        ServerLevel world = player.serverLevel();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        visited.add(origin);
        frontier.add(origin);
        if (original.getBlock() instanceof OsrsResourceBlock
                && original.getValue(OsrsResourceBlock.KIND).isTree()) {
            // For trees, also search from the trunk base and the block above it.
            BlockPos base = OsrsResourceBlock.trunkBase(original, origin);
            if (visited.add(base)) frontier.add(base);
            if (visited.add(base.above())) frontier.add(base.above());
        }
        int harvested = 0;
        // The tool is checked both per node and per direction, because any destroyBlock call can
        // break it or change the held item.
        while (!frontier.isEmpty() && harvested < limit && !tool.isEmpty()
                && player.getMainHandItem() == tool) {
            BlockPos current = frontier.removeFirst();
            for (Direction direction : Direction.values()) {
                if (harvested >= limit || tool.isEmpty() || player.getMainHandItem() != tool) break;
                BlockPos target = current.relative(direction);
                // Positions are marked visited before the checks, so a rejected spot is never
                // retried. The checks require a loaded chunk, the block within reach, and no
                // spawn-protection or game-mode restriction.
                if (!visited.add(target) || !world.hasChunkAt(target)
                        || !player.canInteractWithBlock(target, 0.0)
                        || !world.mayInteract(player, target)
                        || player.blockActionRestricted(world, target,
                        player.gameMode.getGameModeForPlayer())) continue;
                BlockState state = world.getBlockState(target);
                // A negative destroy speed marks an unbreakable block.
                if (!sameResource(original, state) || state.hasBlockEntity()
                        || state.getDestroySpeed(world, target) < 0.0f
                        || !gatheringBlock(state, tool)) continue;
                BlockPos base = resourceBase(state, target);
                // Blocks sharing an already-harvested resource base are skipped, so one tree or
                // rock is never counted twice.
                if (HARVEST.get().resources.contains(base)) continue;
                // The Harvest record is still set here, so resources reported by this break are
                // added to the same set.
                boolean broken = player.gameMode.destroyBlock(target);
                if (HARVEST.get().resources.contains(base)
                        || broken && !sameResource(original, world.getBlockState(target))) {
                    harvested++;
                    // Only blocks that were actually harvested extend the frontier, so the search
                    // spreads through broken blocks only.
                    frontier.addLast(target);
                    if (state.getBlock() instanceof OsrsResourceBlock
                            && state.getValue(OsrsResourceBlock.KIND).isTree()) {
                        if (visited.add(base)) frontier.addLast(base);
                        if (visited.add(base.above())) frontier.addLast(base.above());
                    }
                }
            }
        }
        return harvested;
    }

    /**
     * Resource blocks map to their trunk base, so every block of one resource shares one key; any
     * other block is its own key.
     */
    private static BlockPos resourceBase(BlockState state, BlockPos pos) {
        return state.getBlock() instanceof OsrsResourceBlock
                ? OsrsResourceBlock.trunkBase(state, pos) : pos;
    }

    /**
     * This requires the same block and, for resource blocks, the same kind. For example, two
     * resource blocks of different kinds do not match.
     */
    static boolean sameResource(BlockState first, BlockState second) {
        if (!first.is(second.getBlock())) return false;
        return !(first.getBlock() instanceof OsrsResourceBlock)
                || first.getValue(OsrsResourceBlock.KIND) == second.getValue(OsrsResourceBlock.KIND);
    }

    /**
     * Resource blocks count only if their kind's skill matches the tool. Otherwise axes accept
     * logs, and pickaxes accept pickaxe-mineable blocks when the block either needs no specific
     * tool or this tool is correct for its drops.
     */
    static boolean gatheringBlock(BlockState state, ItemStack tool) {
        String skill = toolSkill(tool);
        if (skill.isEmpty()) return false;
        if (state.getBlock() instanceof OsrsResourceBlock) {
            OsrsResourceKind kind = state.getValue(OsrsResourceBlock.KIND);
            // Persistent minigame resources, Dramen and Redwood get no gathering perks.
            return !kind.isPersistentMinigameResource() && kind != OsrsResourceKind.DRAMEN
                    && kind != OsrsResourceKind.REDWOOD && kind.skill().equals(skill);
        }
        if (skill.equals("woodcutting")) return state.is(BlockTags.LOGS);
        return state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                && (!state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state));
    }

    /**
     * Per-break state: the breaking player, the resource bases reported as gathered, and whether
     * extra harvesting is underway.
     */
    private static final class Harvest {
        final ServerPlayer player;
        final Set<BlockPos> resources = new HashSet<>();
        boolean extra;
        Harvest(ServerPlayer player) {
            this.player = player;
        }
    }
}
