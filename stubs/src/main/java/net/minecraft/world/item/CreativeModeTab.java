// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: title, icon and the stacks its generator lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;
    private final boolean hasSearchBar;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private final List<ItemStack> searchTabDisplayItems = new ArrayList<>();

    CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName; this.iconGenerator = builder.iconGenerator; this.displayItemsGenerator = builder.displayItemsGenerator;
        this.tabsBefore = builder.tabsBefore; this.hasSearchBar = builder.hasSearchBar;
    }
    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return displayName; }
    public Collection<ItemStack> getSearchTabDisplayItems() { return searchTabDisplayItems; }
    public boolean contains(ItemStack stack) {
        for (ItemStack s : searchTabDisplayItems) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    /**
     * Keeps every stack it is given, duplicates and any count included, and posts no event, unlike
     * NeoForge's tab, which rejects a stack whose count is not one or one added twice and fires
     * BuildCreativeModeTabContentsEvent.
     */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear(); searchTabDisplayItems.clear();
        displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) displayItems.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) searchTabDisplayItems.add(stack);
        });
    }
    void setSearchContents(Collection<ItemStack> stacks) { searchTabDisplayItems.clear(); searchTabDisplayItems.addAll(stacks); displayItems.clear(); displayItems.addAll(stacks); }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {};
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();
        private boolean hasSearchBar;
        public Builder title(Component title) { this.displayName = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.displayItemsGenerator = generator; return this; }
        public Builder withSearchBar() { this.hasSearchBar = true; return this; }
        @SafeVarargs public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) { tabsBefore.addAll(List.of(tabs)); return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }
        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void acceptAll(Collection<ItemStack> stacks, TabVisibility visibility) { stacks.forEach(s -> accept(s, visibility)); }
        default void acceptAll(Collection<ItemStack> stacks) { acceptAll(stacks, TabVisibility.PARENT_AND_SEARCH_TABS); }
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }
}
