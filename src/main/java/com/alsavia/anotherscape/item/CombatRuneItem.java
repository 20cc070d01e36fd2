/*
 * A rune item that stacks to 10,000 and shows its tier colour in its name and tooltip. On use,
 * sneaking opens the combat spellbook on the client; otherwise the server casts through
 * CombatSpellCasting with this rune's type. The spellbook screen is reached by loading a client
 * class by name through reflection, so no direct reference to that class appears here.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.magic.CombatSpellCasting;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Right-click casts; sneak-right-click opens the combat spellbook. */
public final class CombatRuneItem extends Item {
    public static final int MAX_STACK_SIZE = 10_000;

    private final RuneType runeType;

    public CombatRuneItem(RuneType runeType, Properties properties) {
        // Forces the stack size onto the supplied properties before the base constructor reads
        // them, replacing any stacksTo the caller set.
        super(properties.stacksTo(MAX_STACK_SIZE));
        this.runeType = runeType;
    }

    @Override
    public Component getName(ItemStack stack) {
        // copy() yields a separate mutable component, so the tier colour is applied without
        // altering the one returned by super.
        return super.getName(stack).copy().withStyle(runeType.tier().color());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack runes = player.getItemInHand(hand);
        // Sneaking takes priority, so no spell is cast on either side. Only the client opens the
        // screen, and both sides report success.
        if (player.isShiftKeyDown()) {
            if (level.isClientSide()) openCombatSpellbook();
            return InteractionResultHolder.success(runes);
        }
        // The client reports success without casting. The server's cast result decides between
        // consume and fail.
        if (level.isClientSide()) return InteractionResultHolder.success(runes);
        return CombatSpellCasting.cast(level, player, hand, runeType)
                ? InteractionResultHolder.consume(runes)
                : InteractionResultHolder.fail(runes);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Rune Tier: " + runeType.tier().displayName())
                .withStyle(runeType.tier().color()));
        tooltip.add(Component.literal("Right-click: cast the selected spell")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.literal("Sneak-right-click: open Combat Spellbook")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Required runes are drawn from your inventory")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Any reflective failure is logged and not rethrown; this includes a missing class, a missing
     * method, or an exception thrown inside the method.
     */
    static void openCombatSpellbook() {
        try {
            Class<?> clientHooks = Class.forName("com.alsavia.anotherscape.client.SkillsBookClient");
            clientHooks.getMethod("openCombatSpellbook").invoke(null);
        } catch (ReflectiveOperationException exception) {
            AnotherScape.LOGGER.error("Failed to open AnotherScape combat spellbook", exception);
        }
    }
}
