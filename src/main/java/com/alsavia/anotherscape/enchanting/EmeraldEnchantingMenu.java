/*
 * Drives an enchanting-table menu that is paid in emeralds: a one-item target slot, an emerald
 * slot, then the player's 27 inventory and 9 hotbar slots. Each change to the input container
 * makes slotsChanged roll three offers with a RandomSource seeded from the player's enchantment
 * seed plus the option index. It publishes each offer's cost and one clue to the client through
 * data slots. On a click, the server re-rolls the same option from the same seed, so it gets the
 * offer that was shown; it then applies vanilla and runic enchantments, marks the item, charges XP
 * and emeralds, and reads a fresh seed. Because rollOption reseeds before every roll, its result
 * depends only on the seed, the option and the target stack, not on earlier draws.
 */
package com.alsavia.anotherscape.enchanting;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.BossPetItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.IdMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.common.CommonHooks;

public class EmeraldEnchantingMenu extends AbstractContainerMenu {
    public static final int OPTION_COUNT = 3;
    public static final int XP_LEVEL_COST = 5;
    private static final int TARGET_SLOT = 0;
    private static final int EMERALD_SLOT = 1;
    private static final int PLAYER_INVENTORY_START = 2;
    private static final int PLAYER_INVENTORY_END = 29;
    private static final int HOTBAR_START = 29;
    private static final int HOTBAR_END = 38;
    /**
     * Minimum total enchantment count (vanilla plus runic) for armor-like targets, indexed by
     * option: 3, 4 and 5.
     */
    private static final int[] ARMOR_TOTAL_ENCHANTMENT_TARGETS = new int[]{3, 4, 5};
    private static final int SOULBOUND_OPTION = 2;
    /**
     * A soulbound roll succeeds only when nextInt(2000) returns 0, so roughly 1 in 2000 on the
     * third option.
     */
    private static final int SOULBOUND_ROLL_DENOMINATOR = 2000;

    private final SimpleContainer input = new SimpleContainer(2);
    private final ContainerLevelAccess access;
    /**
     * One generator serves every roll; rollOption and vanillaOptions reseed it, and draws made
     * outside them (hasAnyOffer, clue picks) do not affect offers.
     */
    private final RandomSource random = RandomSource.create();
    private final DataSlot enchantmentSeed = DataSlot.standalone();

    /**
     * Per-option required XP level, 0 meaning no offer; enchantClue holds enchantment registry
     * ids, customClue holds RunicEnchantmentType ordinals, levelClue the clued level, and -1 means
     * no clue.
     */
    public final int[] costs = new int[]{0, 0, 0};
    public final int[] enchantClue = new int[]{-1, -1, -1};
    public final int[] customClue = new int[]{-1, -1, -1};
    public final int[] levelClue = new int[]{-1, -1, -1};

    /**
     * Client-side constructor: the buffer carries the table position; with no buffer the NULL
     * access makes every access.execute a no-op.
     */
    public EmeraldEnchantingMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(containerId, playerInventory, data == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(playerInventory.player.level(), data.readBlockPos()));
    }

    public EmeraldEnchantingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(ModMenus.EMERALD_ENCHANTING.get(), containerId);
        this.access = access;
        // Any change to the two input slots, including setItem calls made by this class, re-runs
        // offer rolling.
        this.input.addListener(this::slotsChanged);

        // Target slot holds a single item and refuses emeralds, so emeralds can only sit in the
        // payment slot.
        this.addSlot(new Slot(this.input, 0, 15, 47) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return !stack.is(Items.EMERALD);
            }
        });

        this.addSlot(new Slot(this.input, 1, 35, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.EMERALD);
            }
        });

        // Menu indexes 2 to 28 map to inventory indexes 9 to 35, and menu indexes 29 to 37 map to
        // the hotbar (inventory 0 to 8); the slot-range constants depend on this order.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Data slots must be registered in the same order on client and server, since they sync by
        // position: 3 costs, the seed, then 3 clues of each kind.
        for (int i = 0; i < 3; ++i) {
            this.addDataSlot(DataSlot.shared(this.costs, i));
        }
        this.addDataSlot(this.enchantmentSeed).set(playerInventory.player.getEnchantmentSeed());
        for (int i = 0; i < 3; ++i) {
            this.addDataSlot(DataSlot.shared(this.enchantClue, i));
        }
        for (int i = 0; i < 3; ++i) {
            this.addDataSlot(DataSlot.shared(this.customClue, i));
        }
        for (int i = 0; i < 3; ++i) {
            this.addDataSlot(DataSlot.shared(this.levelClue, i));
        }
    }

    /**
     * On the client the NULL access skips rolling, so the client sees offers only through the
     * synced data slots.
     */
    @Override
    public void slotsChanged(Container container) {
        if (container != this.input) {
            return;
        }

        ItemStack target = this.input.getItem(TARGET_SLOT);
        // An item that already has any vanilla or runic enchantment, or the emerald-table mark,
        // gets no offers at all.
        if (target.isEmpty() || !this.hasAnyOffer(target)) {
            this.clearOffers();
            return;
        }

        this.access.execute((level, pos) -> {
            IdMap<Holder<Enchantment>> idMap = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).asHolderIdMap();
            for (int option = 0; option < OPTION_COUNT; ++option) {
                // The roll power passed here must match the value clickMenuButton later uses,
                // which it does because it reads it back from costs.
                int requiredLevel = RunicEnchantingLogic.requiredPlayerLevel(option + 1);
                OptionResult result = this.rollOption(level.registryAccess(), target, option, requiredLevel);
                this.costs[option] = result.isEmpty() ? 0 : requiredLevel;
                this.enchantClue[option] = -1;
                this.customClue[option] = -1;
                this.levelClue[option] = -1;

                // Guthix balance armor, or an offer with no vanilla part, always shows a runic
                // clue; otherwise a coin flip drawn after the roll picks which kind to show.
                boolean showCustomClue = !result.custom.isEmpty()
                        && (RunicEnchantingLogic.isGuthixBalanceArmor(target)
                        || result.vanilla.isEmpty()
                        || this.random.nextBoolean());

                if (showCustomClue) {
                    CustomOption clue = this.customClueFor(result.custom, target);
                    this.customClue[option] = clue.enchantment.ordinal();
                    this.levelClue[option] = clue.level;
                } else if (!result.vanilla.isEmpty()) {
                    EnchantmentInstance clue = result.vanilla.get(this.random.nextInt(result.vanilla.size()));
                    this.enchantClue[option] = idMap.getId(clue.enchantment);
                    this.levelClue[option] = clue.level;
                }
            }
            this.broadcastChanges();
        });
    }

    public ItemStack targetStack() {
        return this.input.getItem(TARGET_SLOT);
    }

    public int getEmeraldCount() {
        return this.input.getItem(EMERALD_SLOT).getCount();
    }

    public int getEnchantmentSeed() {
        return this.enchantmentSeed.get();
    }

    public boolean canChoose(Player player, int option) {
        // Both clue arrays at -1 mean nothing could be shown for this option, so it is treated as
        // unavailable.
        if (option < 0 || option >= OPTION_COUNT || this.costs[option] <= 0 || this.targetStack().isEmpty()) {
            return false;
        }
        if (this.enchantClue[option] < 0 && this.customClue[option] < 0) {
            return false;
        }

        return player.hasInfiniteMaterials()
                || (player.experienceLevel >= this.costs[option] && this.getEmeraldCount() >= emeraldCost(option));
    }

    /**
     * Server-side checks repeat canChoose's cost, emerald and XP rules because client data cannot
     * be relied on; creative-style infinite materials skip both payments.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= OPTION_COUNT) {
            return false;
        }

        ItemStack target = this.input.getItem(TARGET_SLOT);
        ItemStack emeralds = this.input.getItem(EMERALD_SLOT);
        int emeraldCost = emeraldCost(id);
        if ((emeralds.isEmpty() || emeralds.getCount() < emeraldCost) && !player.hasInfiniteMaterials()) {
            return false;
        }
        if (this.costs[id] <= 0 || target.isEmpty() || (player.experienceLevel < this.costs[id] && !player.hasInfiniteMaterials())) {
            return false;
        }

        // The client only predicts acceptance; the enchanting itself runs inside access.execute,
        // which does nothing on the client.
        if (player.level().isClientSide()) {
            return this.canChoose(player, id);
        }

        this.access.execute((level, pos) -> {
            // Same seed, option and power as in slotsChanged, so this reproduces the offer the
            // player clicked.
            OptionResult result = this.rollOption(level.registryAccess(), target, id, this.costs[id]);
            if (result.isEmpty()) {
                return;
            }

            // When the offer has no vanilla part, target itself is modified in place by the runic
            // steps below.
            ItemStack enchanted = target;
            if (!result.vanilla.isEmpty()) {
                // A soulbound offer on a plain book swaps in a separate soulbound book item
                // instead of enchanting the book; on other items a copy gets soul bound at level
                // 1.
                if (isSoulboundOffer(result)) {
                    if (target.is(Items.BOOK)) {
                        enchanted = new ItemStack(ModItems.SOULBOUND_ENCHANTED_BOOK.get());
                    } else {
                        enchanted = target.copy();
                        enchanted.enchant(result.vanilla.getFirst().enchantment, 1);
                    }
                } else {
                    // applyEnchantments returns the stack to put back, which may be a different
                    // stack from target, hence the setItem below.
                    enchanted = target.getItem().applyEnchantments(target, result.vanilla);
                }
                this.input.setItem(TARGET_SLOT, enchanted);
                CommonHooks.onPlayerEnchantItem(player, enchanted, result.vanilla);
            }

            for (CustomOption custom : result.custom) {
                RunicEnchantingLogic.setLevel(enchanted, custom.enchantment, custom.level);
                if (player instanceof ServerPlayer serverPlayer) {
                    AnotherScapeAdvancements.recordRunicEnchantment(serverPlayer, custom.enchantment);
                }
            }
            // This mark makes hasAnyOffer reject the item from now on, so each item can be
            // enchanted at this table only once.
            RunicEnchantingLogic.markEmeraldTableUse(enchanted);

            // The player is charged XP_LEVEL_COST levels here, independent of the level required
            // by costs[id]; this call also gives the player a new enchantment seed.
            player.onEnchantmentPerformed(enchanted, player.hasInfiniteMaterials() ? 0 : XP_LEVEL_COST);
            if (!player.hasInfiniteMaterials()) {
                emeralds.consume(emeraldCost, player);
                // Consuming the whole stack leaves an empty stack, which is then cleared from the
                // slot explicitly.
                if (emeralds.isEmpty()) {
                    this.input.setItem(EMERALD_SLOT, ItemStack.EMPTY);
                }
            }

            player.awardStat(Stats.ENCHANT_ITEM);
            if (player instanceof ServerPlayer serverPlayer) {
                CriteriaTriggers.ENCHANTED_ITEM.trigger(serverPlayer, enchanted, XP_LEVEL_COST);
            }
            this.input.setChanged();
            // Reading the seed after onEnchantmentPerformed gives the next item different offers;
            // the following slotsChanged recomputes offers with it.
            this.enchantmentSeed.set(player.getEnchantmentSeed());
            this.slotsChanged(this.input);
            level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0F, level.random.nextFloat() * 0.1F + 0.9F);
        });
        return true;
    }

    /**
     * Shift-click: returning EMPTY ends the caller's repeat loop, and returning the pre-move copy
     * signals that something moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return moved;
        }

        ItemStack stack = slot.getItem();
        moved = stack.copy();
        // Items in the two input slots go to the player inventory and hotbar (indexes 2 to 37),
        // filling from the end.
        if (index < 2) {
            if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(Items.EMERALD)) {
            // The range 1 to 2 covers only the emerald slot.
            if (!this.moveItemStackTo(stack, EMERALD_SLOT, PLAYER_INVENTORY_START, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.slots.get(TARGET_SLOT).hasItem() && this.slots.get(TARGET_SLOT).mayPlace(stack)) {
            ItemStack one = stack.copyWithCount(1);
            stack.shrink(1);
            this.slots.get(TARGET_SLOT).setByPlayer(one);
        } else {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // An unchanged count means nothing moved, which also stops the shift-click loop.
        if (stack.getCount() == moved.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(this.access, player, ModBlocks.EMERALD_ENCHANTING_TABLE.get());
    }

    @Override
    public void removed(Player player) {
        // Input items go back to the player only on the server, where access is bound to a real
        // level.
        super.removed(player);
        this.access.execute((level, pos) -> this.clearContainer(player, this.input));
    }

    public static int emeraldCost(int option) {
        return option + 1;
    }

    /**
     * The custom check uses option level 3, the most generous roll, and draws from the shared
     * random before rollOption reseeds it, so the offers themselves are unaffected.
     */
    private boolean hasAnyOffer(ItemStack target) {
        if (RunicEnchantingLogic.hasEmeraldTableUse(target) || RunicEnchantingLogic.hasAnyRunicEnchantments(target) || EnchantmentHelper.hasAnyEnchantments(target)) {
            return false;
        }

        if (isPet(target)) {
            return true;
        }

        if (canRollVanillaEnchantments(target)) {
            return true;
        }

        return !customOptions(target, 3, this.random).isEmpty();
    }

    /**
     * Accessories and items that support soul bound count as vanilla-capable even when not
     * normally enchantable.
     */
    private static boolean canRollVanillaEnchantments(ItemStack target) {
        return target.isEnchantable()
                || isArmorLike(target)
                || AccessoryEffects.isAccessory(target)
                || AccessoryEffects.supportsSoulBound(target);
    }

    /**
     * Mod items count as armor by their registry path; "hatchet" is excluded from the "hat" match,
     * and the black mask is excluded outright.
     */
    private static boolean isArmorLike(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem) {
            return true;
        }
        if (!RunicEnchantmentType.isAnotherScapeItem(stack)) {
            return false;
        }

        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.equals("black_mask")) {
            return false;
        }
        return path.contains("helmet")
                || path.contains("helm")
                || path.contains("hood")
                || path.contains("hat") && !path.contains("hatchet")
                || path.contains("mask")
                || path.contains("body")
                || path.contains("platebody")
                || path.contains("chestplate")
                || path.contains("robe_top")
                || path.contains("legs")
                || path.contains("platelegs")
                || path.contains("leggings")
                || path.contains("robe_bottom")
                || path.contains("skirt")
                || path.contains("chaps")
                || path.contains("boots");
    }

    /**
     * Reached only after isArmorLike accepted the stack, so its path checks apply only to
     * non-ArmorItem mod items.
     */
    private static boolean isHeadArmorLike(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem armor) {
            return armor.getEquipmentSlot() == EquipmentSlot.HEAD;
        }

        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.contains("helmet")
                || path.contains("helm")
                || path.contains("hood")
                || path.contains("hat")
                || path.contains("mask");
    }

    private static boolean isFootArmorLike(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem armor) {
            return armor.getEquipmentSlot() == EquipmentSlot.FEET;
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("boots");
    }

    /**
     * Order of draws is fixed: soulbound roll, vanilla pool (reseeded), runic pool levels, vanilla
     * count, runic count, then picks; changing this order changes every offer shown for the same
     * seed.
     */
    private OptionResult rollOption(RegistryAccess registryAccess, ItemStack target, int option, int enchantmentPower) {
        this.random.setSeed(this.enchantmentSeed.get() + option);

        if (isPet(target)) {
            return petSoulboundOption(registryAccess, target, option);
        }

        Optional<EnchantmentInstance> soulbound = this.rollSoulbound(registryAccess, target, option);
        if (soulbound.isPresent()) {
            return new OptionResult(new ArrayList<>(List.of(soulbound.get())), new ArrayList<>());
        }

        List<EnchantmentInstance> vanillaPool = new ArrayList<>(vanillaOptions(registryAccess, target, option, enchantmentPower));
        // Runic levels for option index i are rolled as option i, because customOptions subtracts
        // one from option + 1.
        List<CustomOption> customPool = new ArrayList<>(customOptions(target, option + 1, this.random));
        OptionResult result = new OptionResult(new ArrayList<>(), new ArrayList<>());

        // Guthix balance armor always gets GUTHIX_BALANCE first if it is in the pool, without a
        // random draw.
        if (RunicEnchantingLogic.isGuthixBalanceArmor(target)) {
            this.addForcedCustom(result, customPool, RunicEnchantmentType.GUTHIX_BALANCE);
        }

        int vanillaTarget = this.targetVanillaCount(option, vanillaPool.size());
        // The runic count target includes a forced Guthix entry, so that entry counts toward the
        // target.
        int customTarget = this.targetCustomCount(option, customPool.size() + result.custom.size());
        while (result.vanilla.size() < vanillaTarget && this.addVanilla(result, vanillaPool, option)) {
        }
        while (result.custom.size() < customTarget && this.addCustom(result, customPool)) {
        }
        if (isArmorLike(target)) {
            fillArmorTierTarget(result, vanillaPool, customPool, option);
        }
        return result;
    }

    /**
     * Pets only ever get an offer on the third option, and only soul bound at level 1 if they lack
     * it; a missing registry entry yields an empty offer.
     */
    private static OptionResult petSoulboundOption(RegistryAccess registryAccess, ItemStack target, int option) {
        if (option != SOULBOUND_OPTION) {
            return new OptionResult(new ArrayList<>(), new ArrayList<>());
        }

        if (AccessoryEffects.hasSoulBound(target, registryAccess)) {
            return new OptionResult(new ArrayList<>(), new ArrayList<>());
        }

        List<EnchantmentInstance> soulbound = registryAccess.registryOrThrow(Registries.ENCHANTMENT).getHolder(AccessoryEffects.SOUL_BOUND)
                .map(holder -> new ArrayList<>(List.of(new EnchantmentInstance(holder, 1))))
                .orElseGet(ArrayList::new);
        return new OptionResult(soulbound, new ArrayList<>());
    }

    private static boolean isPet(ItemStack target) {
        return target.getItem() instanceof BossPetItem;
    }

    private List<EnchantmentInstance> vanillaOptions(RegistryAccess registryAccess, ItemStack target, int option, int enchantmentPower) {
        if (!canRollVanillaEnchantments(target)) {
            return List.of();
        }

        // Reseeding to the same value as rollOption makes the vanilla pool independent of whether
        // the soulbound draw happened.
        this.random.setSeed(this.enchantmentSeed.get() + option);
        Optional<HolderSet.Named<Enchantment>> tableEnchantments = registryAccess
                .registryOrThrow(Registries.ENCHANTMENT)
                .getTag(EnchantmentTags.IN_ENCHANTING_TABLE);
        if (tableEnchantments.isEmpty()) {
            return List.of();
        }

        if (AccessoryEffects.isAccessory(target)) {
            // Accessories skip roll power entirely and always offer Unbreaking and Mending.
            return accessoryFallbackOptions(registryAccess);
        }

        int rollPower = rollPower(option, enchantmentPower);
        // Levels in this pool are ignored later; addVanilla keeps only the enchantment and rolls
        // its own level.
        List<EnchantmentInstance> options = EnchantmentHelper.getAvailableEnchantmentResults(rollPower, target, tableEnchantments.get().stream());
        // Books lose one random candidate when there are at least two, making their pool slightly
        // smaller.
        if (target.is(Items.BOOK) && options.size() > 1) {
            options.remove(this.random.nextInt(options.size()));
        }

        if (isArmorLike(target)) {
            // Copied into a new list before armor fallbacks are appended to it.
            options = new ArrayList<>(options);
            addArmorFallbackOptions(registryAccess, options, target);
        }
        return options;
    }

    private static List<EnchantmentInstance> accessoryFallbackOptions(RegistryAccess registryAccess) {
        List<EnchantmentInstance> options = new ArrayList<>();
        addArmorFallbackOption(registryAccess, options, Enchantments.UNBREAKING);
        addArmorFallbackOption(registryAccess, options, Enchantments.MENDING);
        return options;
    }

    /**
     * All four conditions must pass: third option, a book or soul-bound-capable item, no soul
     * bound yet, and the 1-in-2000 draw.
     */
    private Optional<EnchantmentInstance> rollSoulbound(RegistryAccess registryAccess, ItemStack target, int option) {
        if (option != SOULBOUND_OPTION
                || !(target.is(Items.BOOK) || AccessoryEffects.supportsSoulBound(target))
                || AccessoryEffects.hasSoulBound(target, registryAccess)
                || this.random.nextInt(SOULBOUND_ROLL_DENOMINATOR) != 0) {
            return Optional.empty();
        }

        return registryAccess.registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(AccessoryEffects.SOUL_BOUND)
                .map(holder -> new EnchantmentInstance(holder, 1));
    }

    /**
     * Matches only offers made by rollSoulbound or petSoulboundOption: exactly one vanilla entry,
     * soul bound, and no runic entries.
     */
    private static boolean isSoulboundOffer(OptionResult result) {
        return result.custom.isEmpty()
                && result.vanilla.size() == 1
                && result.vanilla.getFirst().enchantment.is(AccessoryEffects.SOUL_BOUND);
    }

    private static List<EnchantmentInstance> armorFallbackOptions(RegistryAccess registryAccess, ItemStack target) {
        List<EnchantmentInstance> options = new ArrayList<>();
        addArmorFallbackOptions(registryAccess, options, target);
        return options;
    }

    private static void addArmorFallbackOptions(RegistryAccess registryAccess, List<EnchantmentInstance> options, ItemStack target) {
        addArmorFallbackOption(registryAccess, options, Enchantments.PROTECTION);
        addArmorFallbackOption(registryAccess, options, Enchantments.FIRE_PROTECTION);
        addArmorFallbackOption(registryAccess, options, Enchantments.BLAST_PROTECTION);
        addArmorFallbackOption(registryAccess, options, Enchantments.PROJECTILE_PROTECTION);
        addArmorFallbackOption(registryAccess, options, Enchantments.THORNS);
        addArmorFallbackOption(registryAccess, options, Enchantments.UNBREAKING);
        if (isHeadArmorLike(target)) {
            addArmorFallbackOption(registryAccess, options, Enchantments.RESPIRATION);
            addArmorFallbackOption(registryAccess, options, Enchantments.AQUA_AFFINITY);
        }
        if (isFootArmorLike(target)) {
            addArmorFallbackOption(registryAccess, options, Enchantments.FEATHER_FALLING);
            addArmorFallbackOption(registryAccess, options, Enchantments.DEPTH_STRIDER);
        }
    }

    /**
     * Adds the enchantment at level 1 unless the list already holds the same holder; keys missing
     * from the registry are skipped.
     */
    private static void addArmorFallbackOption(RegistryAccess registryAccess, List<EnchantmentInstance> options, ResourceKey<Enchantment> enchantment) {
        registryAccess.registryOrThrow(Registries.ENCHANTMENT).getHolder(enchantment).ifPresent(holder -> {
            for (EnchantmentInstance option : options) {
                if (option.enchantment.equals(holder)) {
                    return;
                }
            }
            options.add(new EnchantmentInstance(holder, 1));
        });
    }

    /**
     * A runic type is offered only if it supports the item, does not conflict with what it has,
     * and the rolled level exceeds its current level.
     */
    private static List<CustomOption> customOptions(ItemStack target, int optionLevel, RandomSource random) {
        List<CustomOption> options = new ArrayList<>();
        for (RunicEnchantmentType enchantment : RunicEnchantmentType.values()) {
            if (!enchantment.supports(target) || RunicEnchantingLogic.hasConflictingEnchantment(target, enchantment)) {
                continue;
            }
            int level = rollCustomLevel(enchantment, optionLevel - 1, random);
            if (RunicEnchantingLogic.level(target, enchantment) < level) {
                options.add(new CustomOption(enchantment, level));
            }
        }
        return options;
    }

    /**
     * Callers must pass a non-empty list; Guthix balance armor prefers the GUTHIX_BALANCE clue
     * when present.
     */
    private CustomOption customClueFor(List<CustomOption> options, ItemStack target) {
        if (RunicEnchantingLogic.isGuthixBalanceArmor(target)) {
            for (CustomOption option : options) {
                if (option.enchantment == RunicEnchantmentType.GUTHIX_BALANCE) {
                    return option;
                }
            }
        }
        return options.get(this.random.nextInt(options.size()));
    }

    /**
     * Costs of 0 and clues of -1 are the same no-offer markers canChoose checks.
     */
    private void clearOffers() {
        for (int i = 0; i < OPTION_COUNT; ++i) {
            this.costs[i] = 0;
            this.enchantClue[i] = -1;
            this.customClue[i] = -1;
            this.levelClue[i] = -1;
        }
        this.broadcastChanges();
    }

    private record CustomOption(RunicEnchantmentType enchantment, int level) {
    }

    /**
     * Both lists must be mutable, because the add helpers append to them in place.
     */
    private record OptionResult(List<EnchantmentInstance> vanilla, List<CustomOption> custom) {
        private boolean isEmpty() {
            return this.vanilla.isEmpty() && this.custom.isEmpty();
        }

        private int totalCount() {
            return this.vanilla.size() + this.custom.size();
        }
    }

    /**
     * Incompatible candidates are removed from the pool for good, so a false return means the pool
     * is exhausted.
     */
    private boolean addVanilla(OptionResult result, List<EnchantmentInstance> pool, int option) {
        while (!pool.isEmpty()) {
            EnchantmentInstance candidate = pool.remove(this.random.nextInt(pool.size()));
            if (isCompatible(result.vanilla, candidate.enchantment)) {
                result.vanilla.add(new EnchantmentInstance(candidate.enchantment, rollVanillaLevel(candidate.enchantment.value(), option)));
                return true;
            }
        }
        return false;
    }

    private boolean addForcedCustom(OptionResult result, List<CustomOption> pool, RunicEnchantmentType enchantment) {
        for (int i = 0; i < pool.size(); ++i) {
            CustomOption candidate = pool.get(i);
            if (candidate.enchantment == enchantment) {
                result.custom.add(candidate);
                pool.remove(i);
                return true;
            }
        }
        return false;
    }

    private boolean addCustom(OptionResult result, List<CustomOption> pool) {
        while (!pool.isEmpty()) {
            CustomOption candidate = pool.remove(this.random.nextInt(pool.size()));
            boolean duplicate = false;
            for (CustomOption existing : result.custom) {
                // A candidate is rejected when the offer already has the same runic type or one
                // that RunicEnchantingLogic deems incompatible.
                if (existing.enchantment == candidate.enchantment || !RunicEnchantingLogic.areCompatible(existing.enchantment, candidate.enchantment)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.custom.add(candidate);
                return true;
            }
        }
        return false;
    }

    private static boolean isCompatible(List<EnchantmentInstance> selected, Holder<Enchantment> candidate) {
        List<Holder<Enchantment>> holders = new ArrayList<>();
        for (EnchantmentInstance enchantment : selected) {
            holders.add(enchantment.enchantment);
        }
        return EnchantmentHelper.isEnchantmentCompatible(holders, candidate);
    }

    /**
     * With max 4: option 0 gives level 2 with 25% chance, else 1; option 1 gives 4 with 30%, else
     * 1 to 3; option 2 gives 4 with 78%, else 4 or 3.
     */
    private int rollVanillaLevel(Enchantment enchantment, int option) {
        int max = Math.max(1, enchantment.getMaxLevel());
        if (max == 1) {
            return 1;
        }
        if (option == 0) {
            return this.random.nextFloat() < 0.25F ? Math.min(2, max) : 1;
        }
        if (option == 1) {
            return this.random.nextFloat() < 0.30F ? max : 1 + this.random.nextInt(Math.max(1, max - 1));
        }
        return this.random.nextFloat() < 0.78F ? max : Math.max(1, max - this.random.nextInt(Math.min(2, max)));
    }

    /**
     * Same level curve as rollVanillaLevel, applied to a runic type's maxLevel with the caller's
     * random.
     */
    private static int rollCustomLevel(RunicEnchantmentType enchantment, int option, RandomSource random) {
        int max = Math.max(1, enchantment.maxLevel());
        if (max == 1) {
            return 1;
        }
        if (option == 0) {
            return random.nextFloat() < 0.25F ? Math.min(2, max) : 1;
        }
        if (option == 1) {
            return random.nextFloat() < 0.30F ? max : 1 + random.nextInt(Math.max(1, max - 1));
        }
        return random.nextFloat() < 0.78F ? max : Math.max(1, max - random.nextInt(Math.min(2, max)));
    }

    /**
     * Option 0 aims for 2 vanilla entries and option 1 for 2 or 3; option 2 draws between 2 and
     * the pool size; all are capped at the pool size.
     */
    private int targetVanillaCount(int option, int poolSize) {
        int count;
        if (option == 0) {
            count = 2;
        } else if (option == 1) {
            count = 2 + this.random.nextInt(2);
        } else {
            count = this.randomCountBetween(2, poolSize);
        }
        return Math.min(count, poolSize);
    }

    private void fillArmorTierTarget(OptionResult result, List<EnchantmentInstance> vanillaPool, List<CustomOption> customPool, int option) {
        // Option is clamped to 0 to 2 before indexing, so target is 3, 4 or 5; vanilla is
        // preferred, runic fills the gap, and the loop stops when both pools are spent.
        int target = ARMOR_TOTAL_ENCHANTMENT_TARGETS[Math.max(0, Math.min(ARMOR_TOTAL_ENCHANTMENT_TARGETS.length - 1, option))];
        while (result.totalCount() < target) {
            boolean added = this.addVanilla(result, vanillaPool, option);
            if (!added) {
                added = this.addCustom(result, customPool);
            }
            if (!added) {
                return;
            }
        }
    }

    /**
     * Option 0 aims for 1 or 2 runic entries and option 1 for 2; option 2 draws between 2 and the
     * pool size.
     */
    private int targetCustomCount(int option, int poolSize) {
        int count;
        if (option == 0) {
            count = 1 + this.random.nextInt(2);
        } else if (option == 1) {
            count = 2;
        } else {
            count = this.randomCountBetween(2, poolSize);
        }
        return Math.min(count, poolSize);
    }

    /**
     * For example, a minimum of 2 and a pool of 5 gives 2 + nextInt(4), so 2 to 5; a pool of 2 or
     * fewer returns the pool size itself.
     */
    private int randomCountBetween(int min, int max) {
        if (max <= min) {
            return Math.max(0, max);
        }
        return min + this.random.nextInt(max - min + 1);
    }

    /**
     * Option 0 rolls power 45 to 60 and option 1 rolls 45 to 70; option 2 rolls 50 to 80 but never
     * less than the option's required level.
     */
    private int rollPower(int option, int fallbackPower) {
        return switch (option) {
            case 0 -> 45 + this.random.nextInt(16);
            case 1 -> 45 + this.random.nextInt(26);
            default -> Math.max(fallbackPower, 50 + this.random.nextInt(31));
        };
    }
}
