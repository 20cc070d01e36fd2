/*
 * The banker NPC: when the shared NPC handling leaves a right-click unclaimed, it opens the bank
 * screen at the banker's own block position.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A bank counter NPC. Talking to it opens the player's bank, as a bank booth does. */
public final class BankerEntity extends OsrsNpcEntity {
    public BankerEntity(EntityType<BankerEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult result = super.mobInteract(player, hand);
        // Any result other than PASS means OsrsNpcEntity already handled the click, so that result
        // is returned and no bank opens.
        if (result != InteractionResult.PASS) {
            return result;
        }
        OsrsUtilityBlock.open(OsrsUtilityKind.BANK, level(), blockPosition(), player);
        return InteractionResult.sidedSuccess(level().isClientSide());
    }
}
