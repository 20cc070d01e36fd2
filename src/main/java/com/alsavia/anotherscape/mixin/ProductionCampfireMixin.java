/*
 * Hooks the campfire block entity at three points. Each cook tick first burns queued Firemaking
 * logs. Placing food is refused when the placer may not produce the cooked result; otherwise the
 * placing server player's UUID is stored in the campfire's persistent data under a per-slot key.
 * When a slot finishes, the redirected drop call reads that key, awards the recorded player for
 * the output and clears the key. Both the placement hook and the drop redirect depend on the key
 * "AnotherScapeCook" plus the slot index, and they assume food goes into the first empty slot.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.skill.CampfireFiremaking;
import com.alsavia.anotherscape.skill.ProductionSkills;
import com.alsavia.anotherscape.skill.SkillGameplayEvents;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gates campfire cooking by production skill and awards the player who placed the food.
 */
@Mixin(CampfireBlockEntity.class)
abstract class ProductionCampfireMixin {
    /**
     * The items array is indexed by slot, in step with cookingProgress and cookingTime below; the
     * three together identify the slot that just finished.
     */
    @Shadow @Final private NonNullList<ItemStack> items;
    @Shadow @Final private int[] cookingProgress;
    @Shadow @Final private int[] cookingTime;

    /* Burns queued Firemaking logs on every cook tick. */
    @Inject(method = "cookTick", at = @At("HEAD"))
    private static void anotherscape$burnQueuedLogs(Level level, BlockPos pos, BlockState state, CampfireBlockEntity campfire, CallbackInfo callback) {
        // Running at HEAD makes queued logs burn before vanilla processes the food for this tick.
        CampfireFiremaking.tick(campfire);
    }

    /* Refuses food whose cooked result the placing entity may not produce. */
    @Inject(method = "placeFood", at = @At("HEAD"), cancellable = true)
    private void anotherscape$checkFood(LivingEntity entity, ItemStack food, int cookTime, CallbackInfoReturnable<Boolean> callback) {
        CampfireBlockEntity campfire = (CampfireBlockEntity) (Object) this;
        Level level = campfire.getLevel();
        // Without a level the recipe lookup cannot run, so placement is left to vanilla.
        if (level == null) return;
        SingleRecipeInput input = new SingleRecipeInput(food);
        Optional<RecipeHolder<CampfireCookingRecipe>> recipe = level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, input, level);
        // Food with no campfire recipe is never refused here. A non-player placer is passed as
        // null, which leaves that case to ProductionSkills.mayProduce.
        if (recipe.isPresent() && !ProductionSkills.mayProduce(entity instanceof Player player ? player : null,
                recipe.get().value().assemble(input, level.registryAccess()))) {
            // Cancelling at HEAD with false skips vanilla placement, so the slots and the food
            // stack stay as they were.
            callback.setReturnValue(false);
            return;
        }

        // Remember the player who placed this item in the first empty slot.
        if (level.isClientSide) return;
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            String key = "AnotherScapeCook" + slot;
            // The key is cleared first so that a non-player placer leaves no stale UUID from
            // earlier food in this slot. If no slot is empty, nothing is recorded.
            campfire.getPersistentData().remove(key);
            if (entity instanceof ServerPlayer serverPlayer) campfire.getPersistentData().putUUID(key, serverPlayer.getUUID());
            return;
        }
    }

    /* Attribute the dropped output to the player recorded for the finished slot. */
    @Redirect(
            method = "cookTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/Containers;dropItemStack(Lnet/minecraft/world/level/Level;DDDLnet/minecraft/world/item/ItemStack;)V")
    )
    private static void anotherscape$cookedFood(
            Level dropLevel,
            double x,
            double y,
            double z,
            ItemStack output,
            Level level,
            BlockPos pos,
            BlockState state,
            CampfireBlockEntity campfire
    ) {
        // The cast exposes the shadowed arrays of the campfire argument, because this redirect is
        // static and has no "this".
        ProductionCampfireMixin mixin = (ProductionCampfireMixin) (Object) campfire;
        for (int slot = 0; slot < mixin.items.size(); slot++) {
            // A slot counts as finished when it still holds food and its progress has reached its
            // cooking time. The drop happens before vanilla empties that slot, so the raw item is
            // still present here.
            if (mixin.items.get(slot).isEmpty() || mixin.cookingProgress[slot] < mixin.cookingTime[slot]) continue;
            String key = "AnotherScapeCook" + slot;
            CompoundTag data = campfire.getPersistentData();
            // With no stored UUID, or no server, nothing is awarded, but the key is still cleared
            // and the item still drops.
            if (data.hasUUID(key) && level.getServer() != null) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(data.getUUID(key));
                // An output with the same item and components as its input earns nothing, and
                // neither does a player who is offline.
                if (player != null && !ItemStack.isSameItemSameComponents(mixin.items.get(slot), output)) {
                    SkillGameplayEvents.awardSmeltedOutput(player, output);
                }
            }
            data.remove(key);
            // Only the first finished slot is matched on each call. Vanilla empties that slot
            // after dropping its output, so the next drop call in the same tick matches the next
            // finished slot.
            break;
        }
        // The vanilla drop is performed every time, whether or not anyone was awarded.
        Containers.dropItemStack(dropLevel, x, y, z, output);
    }
}
