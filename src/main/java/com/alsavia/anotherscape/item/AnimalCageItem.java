/*
 * Keeps one captured mob as saved NBT in the stack's ENTITY_DATA component. Right-clicking a mob
 * runs capture, which serializes the mob and removes it. Using the cage on a block runs useOn,
 * which reloads the mob beside the clicked face and clears the component only after it spawns.
 * isFilled checks for an "id" key in that data. It gates both paths, the tooltip and the glint.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/** Captures one ordinary non-hostile mob into a reusable cage and releases it on use. */
public final class AnimalCageItem extends Item {
    public AnimalCageItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
            InteractionHand hand) {
        return capture(stack, player, target);
    }

    public InteractionResult capture(ItemStack stack, Player player, LivingEntity target) {
        // The occupied check comes first, so a filled cage never overwrites its stored mob.
        if (isFilled(stack)) {
            if (!player.level().isClientSide()) {
                player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.occupied",
                        capturedName(stack)), true);
            }
            return InteractionResult.FAIL;
        }
        // The checks run on both sides so client and server agree on the result. Only the server
        // sends messages, so each message appears once.
        if (!(target instanceof Mob mob) || !isNonHostile(mob)) {
            if (!player.level().isClientSide()) {
                player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.hostile"), true);
            }
            return InteractionResult.FAIL;
        }
        // Dead or removed targets fail without a message.
        if (!target.isAlive() || target.isRemoved()) {
            return InteractionResult.FAIL;
        }
        if (target.isVehicle()) {
            if (!player.level().isClientSide()) {
                player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.passengers"), true);
            }
            return InteractionResult.FAIL;
        }
        // Once every check passes, the client reports SUCCESS and leaves the capture to the
        // server.
        if (player.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (typeId == null) {
            player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.invalid"), true);
            return InteractionResult.FAIL;
        }
        // saveWithoutId leaves out the type, so the type is written back as "id".
        // loadEntityRecursive, EntityType.by and isFilled all read it.
        CompoundTag data = target.saveWithoutId(new CompoundTag());
        data.putString("id", typeId.toString());
        // Dropping the UUID means the loaded copy gets a new one, so
        // tryAddFreshEntityWithPassengers is not refused over a duplicate UUID.
        data.remove("UUID");
        stack.set(DataComponents.ENTITY_DATA, CustomData.of(data));

        // The position is read before discard so the sound plays where the mob stood.
        BlockPos capturePosition = target.blockPosition();
        // The mob leaves any vehicle before it is discarded; captures with passengers were already
        // refused.
        target.stopRiding();
        target.discard();
        player.level().playSound(null, capturePosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS,
                0.8F, 1.25F);
        player.awardStat(Stats.ITEM_USED.get(this));
        player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.captured",
                capturedName(stack)), true);
        if (player instanceof ServerPlayer serverPlayer) {
            AnotherScapeAdvancements.recordCageCapture(serverPlayer, typeId);
        }
        // The stack is not shrunk, so the cage stays and can be reused.
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        // An empty cage passes, so normal block interaction goes ahead.
        if (!isFilled(stack)) {
            return InteractionResult.PASS;
        }
        Player player = context.getPlayer();
        // On the client it returns SUCCESS without spawning; only the server loads the entity.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        CompoundTag data = entityData(stack);
        // The mob spawns at the bottom centre of the block next to the clicked face, faces the
        // player's yaw and has no motion.
        BlockPos spawnPosition = context.getClickedPos().relative(context.getClickedFace());
        Vec3 exactPosition = Vec3.atBottomCenterOf(spawnPosition);
        Entity entity = EntityType.loadEntityRecursive(data, level, loaded -> {
            loaded.moveTo(exactPosition.x, exactPosition.y, exactPosition.z, context.getRotation(), 0.0F);
            loaded.setDeltaMovement(Vec3.ZERO);
            return loaded;
        });
        // Data that fails to load gives a null entity. That lands here, as does a stored mob that
        // no longer passes isNonHostile, and both show the hostile message.
        if (!(entity instanceof Mob mob) || !isNonHostile(mob)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.hostile"), true);
            }
            return InteractionResult.FAIL;
        }
        // On a collision or a failed add, the data stays in the stack so the mob is not lost.
        if (!level.noCollision(entity)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.blocked"), true);
            }
            return InteractionResult.FAIL;
        }
        if (!level.tryAddFreshEntityWithPassengers(entity)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.invalid"), true);
            }
            return InteractionResult.FAIL;
        }
        Component releasedName = entity.getDisplayName();
        // The data is cleared only after the spawn succeeds, which empties the cage for the next
        // capture.
        stack.remove(DataComponents.ENTITY_DATA);
        level.playSound(null, spawnPosition, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.PLAYERS, 0.8F, 1.15F);
        if (player != null) {
            player.awardStat(Stats.ITEM_USED.get(this));
            player.displayClientMessage(Component.translatable("message.anotherscape.animal_cage.released",
                    releasedName), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return isFilled(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        if (isFilled(stack)) {
            tooltip.add(Component.translatable("item.anotherscape.animal_cage.tooltip.filled",
                    capturedName(stack)).withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("item.anotherscape.animal_cage.tooltip.release")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("item.anotherscape.animal_cage.tooltip.empty")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    public static boolean isFilled(ItemStack stack) {
        return entityData(stack).contains("id");
    }

    /**
     * OSRS NPCs count as non-hostile if listed as passive or if their category is not MONSTER.
     * Other mobs must be neither an Enemy nor in the MONSTER category, so a zombie is refused.
     */
    private static boolean isNonHostile(Mob mob) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (mob instanceof OsrsNpcEntity) {
            return OsrsGeneratedContent.isPassiveNpc(type)
                    || mob.getType().getCategory() != MobCategory.MONSTER;
        }
        return !(mob instanceof Enemy)
                && mob.getType().getCategory() != MobCategory.MONSTER;
    }

    private static CompoundTag entityData(ItemStack stack) {
        // copyTag returns a copy, so reading or changing the result never alters the stored
        // component. An empty cage yields an empty tag.
        return stack.getOrDefault(DataComponents.ENTITY_DATA, CustomData.EMPTY).copyTag();
    }

    private static Component capturedName(ItemStack stack) {
        CompoundTag data = entityData(stack);
        // Falls back to the "unknown" name when the id is missing or not a registered entity type.
        return EntityType.by(data)
                .map(EntityType::getDescription)
                .orElseGet(() -> Component.translatable("item.anotherscape.animal_cage.unknown"));
    }
}
