/*
 * A Runecrafting altar for one rune type, fixed at construction by its item id. Using rune
 * essence, pure essence or dark essence fragments on it checks the level from
 * RunecraftingProgression, consumes one essence item and gives runes, including any outfit bonus.
 * Survival server players also gain experience and quest and diary progress. Other items pass to
 * the default interaction, and each craft restarts the animation on the attached
 * RuneAltarBlockEntity.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.entity.RuneAltarBlockEntity;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.skill.RunecraftingProgression;
import com.alsavia.anotherscape.skill.RunecraftingRules;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillingOutfitBonuses;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RuneAltarBlock extends BaseEntityBlock {
    /**
     * Three by three blocks wide and one high, centred on the block's own cell, so it overlaps all
     * eight horizontal neighbours.
     */
    private static final VoxelShape ALTAR_FOOTPRINT = Shapes.box(-1.0D, 0.0D, -1.0D, 2.0D, 1.0D, 2.0D);
    private final String runeItemId;
    private final RunecraftingProgression.Rune runeUnlock;

    public RuneAltarBlock(String runeItemId, Properties properties) {
        super(properties);
        this.runeItemId = runeItemId;
        // Looks up the rune in the anotherscape namespace. An id with no progression entry makes
        // construction throw IllegalArgumentException.
        this.runeUnlock = RunecraftingProgression.forItem("anotherscape:" + runeItemId)
                .orElseThrow(() -> new IllegalArgumentException("Missing rune unlock: " + runeItemId));
    }

    /**
     * The Runecrafting level this altar's rune requires, taken from its progression entry.
     */
    public int requiredLevel() {
        return runeUnlock.level();
    }

    @Override
    protected MapCodec<RuneAltarBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ALTAR_FOOTPRINT;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ALTAR_FOOTPRINT;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // One essence item of each type yields 1, 2 or 5 runes; 0 marks any other item.
        int outputCount = stack.is(ModItems.RUNE_ESSENCE.get()) ? 1
                : stack.is(ModItems.PURE_ESSENCE.get()) ? 2
                : stack.is(ModItems.DARK_ESSENCE_FRAGMENTS.get()) ? 5
                : 0;
        if (outputCount == 0) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client stops here with SUCCESS. The level check and the crafting run only on the
        // server.
        if (level.isClientSide()) {
            return ItemInteractionResult.SUCCESS;
        }
        // A failed level check returns FAIL before any item is consumed.
        if (!RunecraftingRules.checkLevel(player, runeUnlock)) {
            return ItemInteractionResult.FAIL;
        }

        ResourceLocation runeId = ResourceLocation.fromNamespaceAndPath("anotherscape", runeItemId);
        // The rune item is looked up by id on every use. If it is missing, the player is told and
        // nothing is consumed.
        Item rune = BuiltInRegistries.ITEM.getOptional(runeId).orElse(null);
        if (rune == null) {
            player.sendSystemMessage(Component.literal("This altar's rune is unavailable."));
            return ItemInteractionResult.FAIL;
        }

        int baseOutputCount = outputCount;
        // Experience comes from the base count, before the outfit bonus. For example, one pure
        // essence gives base 2 and the experience for 2, even if the bonus raises the output to 3.
        long experience = runeUnlock.experienceForRunes(baseOutputCount);
        if (player instanceof ServerPlayer serverPlayer) {
            outputCount = SkillingOutfitBonuses.applyRunecraftingRuneYield(serverPlayer, outputCount);
        }
        ItemStack output = new ItemStack(rune, outputCount);
        // Named before the add, which empties output.
        String runeName = output.getHoverName().getString();
        // Creative-mode players keep their essence and, below, gain no experience or progress.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // Runes that do not fit in the inventory are dropped at the player rather than lost.
        if (!player.getInventory().add(output)) {
            player.drop(output, false);
        }
        if (player instanceof ServerPlayer serverPlayer && !player.getAbilities().instabuild) {
            SkillProgress.addExperience(serverPlayer, "runecrafting", experience);
            // Unlike experience, quest and diary tallies count the runes actually given, bonus
            // included.
            QuestData.record(serverPlayer, "craft_runes", outputCount);
            DiaryData.record(serverPlayer, "craft_runes", outputCount);
            // For example, a base of 2 raised to 3 gives bonusRunes 1 and the suffix "(1 from your
            // Raiments)". The true flag shows the message on the action bar.
            int bonusRunes = outputCount - baseOutputCount;
            serverPlayer.sendSystemMessage(Component.literal("Crafted " + outputCount + ' ' + runeName
                    + (bonusRunes > 0 ? " (" + bonusRunes + " from your Raiments)" : "")
                    + " and gained " + experience + " Runecrafting XP."), true);
        }
        // The animation restarts for creative players too. The null player means the chime is
        // played to everyone nearby.
        if (level.getBlockEntity(pos) instanceof RuneAltarBlockEntity altar) {
            altar.restartCacheAnimation();
        }
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.9F, 1.0F);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RuneAltarBlockEntity(pos, state);
    }
}
