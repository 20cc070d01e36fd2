/*
 * Defines a stackable item that turns into XP for one skill. The XP is either granted at once
 * through SkillProgress or, for the star variant, stored in the player's BonusXp tag, capped at
 * 1,000,000 per skill. A skill of "combat" or "selected" uses the player's TrainingSkill choice,
 * and "combat" limits that choice to the six combat skills. A stack tagged with an AdventureOwner
 * UUID works only for that player, and every refusal keeps the stack.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.skill.OsrsAccountLinkData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Item-based XP reward that stays under the owner's control. */
public final class TrainingRewardItem extends Item {
    private final String skill;
    private final boolean star;
    TrainingRewardItem(String skill, boolean star) {
        super(new Properties().stacksTo(64));
        this.skill = skill;
        this.star = star;
    }
    /**
     * A stack with no owner tag can be used by anyone.
     */
    public static boolean ownedBy(ItemStack stack, Player player) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return !tag.hasUUID("AdventureOwner") || tag.getUUID("AdventureOwner").equals(player.getUUID());
    }
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        // On the client this only reports success; all checks and rewards run on the server.
        if (!(user instanceof ServerPlayer player)) return InteractionResultHolder.success(stack);
        if (!ownedBy(stack, player)) {
            ExpansionData.tell(player, "This training reward belongs to another adventurer.");
            return InteractionResultHolder.fail(stack);
        }
        String selected = ExpansionData.of(player).getString("TrainingSkill");
        // For "combat" and "selected", target comes from the player's TrainingSkill entry.
        String target = skill.equals("combat") || skill.equals("selected") ? selected : skill;
        if (SkillsBookData.SKILLS.stream().noneMatch(s -> s.id().equals(target))
                || (skill.equals("combat") && !List.of("attack", "strength", "defence", "ranged", "magic", "hitpoints").contains(target))) {
            ExpansionData.tell(player, "Choose a " + (skill.equals("combat") ? "combat " : "") + "skill with /training select <skill> first.");
            return InteractionResultHolder.fail(stack);
        }
        // Refuses in creative mode, when account linking blocks local XP for the skill, or at
        // level 99 and above.
        if (player.isCreative() || OsrsAccountLinkData.blocksLocalExperience(player, target)
                || SkillProgress.earnedLevel(player, target) >= 99) {
            ExpansionData.tell(player, "This skill cannot gain local XP right now; your reward was kept.");
            return InteractionResultHolder.fail(stack);
        }
        // At level 40 the reward is 250 + 40 × 50 = 2250 XP.
        long amount = 250 + SkillProgress.earnedLevel(player, target) * 50L;
        if (star) {
            CompoundTag bonuses = ExpansionData.of(player).getCompound("BonusXp");
            long existing = bonuses.getLong(target);
            // With 999,000 already stored, adding 2250 would pass the cap, so it is refused.
            if (existing + amount > 1_000_000L) {
                ExpansionData.tell(player, "Spend some stored bonus XP before adding another star.");
                return InteractionResultHolder.fail(stack);
            }
            bonuses.putLong(target, existing + amount);
            // The compound is written back so a newly created BonusXp tag is actually stored.
            ExpansionData.of(player).put("BonusXp", bonuses);
            ExpansionData.tell(player, "Stored " + amount + " bonus " + target + " XP. Train the skill to release it.");
        } else {
            SkillProgress.addRewardExperience(player, target, amount);
        }
        // The stack shrinks only after a successful grant or store.
        stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }
    @Override public void appendHoverText(ItemStack s, TooltipContext c, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Untradeable training reward. " + (star ? "Stores bonus XP released through training." : "Grants 250 + 50 × your skill level in XP.")));
        lines.add(Component.literal(skill.equals("combat") || star ? "Select a skill using /training select <skill>." : "Skill: " + skill));
    }
}
