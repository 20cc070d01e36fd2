/*
 * Casts teleports from the book and keeps book items up to date. travel turns a slot into a
 * destination and hands cast a deferred teleport action. cast checks travel permission, a
 * per-player cooldown stored under "TravelUntil", the Magic level and the rune cost, in that
 * order. Only after the teleport reports success does it consume runes, start a 60-tick cooldown
 * and grant 5 Magic experience. addPages writes the page text, and refreshBook rewrites the pages
 * of any book whose revision tag is below REVISION, then stamps it with markCurrent.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.magic.RuneInventory;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;
import com.alsavia.anotherscape.world.osrs.RuneEssenceMineTravel;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.phys.Vec3;

/// The teleport book. Each travel requires a Magic level and costs runes; books older than the
/// current revision have their pages rewritten when refreshed.
public final class TeleportBook {
    private static final String REVISION_TAG = "TeleportBookRevision";
    private static final int REVISION = 5;

    private TeleportBook() {}

    public static boolean isBook(ItemStack stack) { return MotherlodeMine.isBook(stack); }

    /**
     * The slot indexes the enum's declaration order, not BY_LEVEL; an out-of-range slot returns 0
     * with no message.
     */
    static int travel(ServerPlayer player, int slot) {
        if (slot < 0 || slot >= TeleportBookDestination.values().length) return 0;
        TeleportBookDestination destination = TeleportBookDestination.values()[slot];
        // The switch is wrapped in a supplier so it runs only after cast has passed every check; a
        // false result makes cast return 0 without spending runes.
        return cast(player, destination, () -> switch (destination) {
            case SPAWN -> SpawnHubDimension.teleportToSpawn(player) > 0;
            case MINECRAFT -> teleportToMinecraft(player);
            case RUNE_ESSENCE_MINE -> RuneEssenceMineTravel.enterFromTeleport(player);
            // Every destination not named above goes to its stored OSRS coordinates and plane.
            default -> OsrsMapTraversal.teleportToCoordinate(player, destination.x(), destination.y(),
                    destination.plane(), destination.label(), "Teleport book");
        });
    }

    /**
     * The player lands centred on the block two steps out from the gateway endpoint along
     * OVERWORLD_FACING. The player is dismounted first, and velocity and fall distance are
     * cleared, so no momentum or fall damage carries over; this path always reports success.
     */
    private static boolean teleportToMinecraft(ServerPlayer player) {
        ServerLevel level = player.server.overworld();
        BlockPos base = VanillaWorldGateway.ensureOverworldEndpoint(level)
                .relative(VanillaWorldGateway.OVERWORLD_FACING, 2);
        player.stopRiding();
        player.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D,
                VanillaWorldGateway.OVERWORLD_FACING.toYRot(), 0F);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        return true;
    }

    static int cast(ServerPlayer player, TeleportBookDestination destination, BooleanSupplier teleport) {
        // && binds tighter than ||, so the cast is refused if the player cannot travel at all, or
        // if the target is MOTHERLODE and they cannot work there.
        if (!MotherlodeMine.canTravel(player) || destination == TeleportBookDestination.MOTHERLODE
                && !MotherlodeMine.canWork(player)) return 0;
        // Overworld game time gives one clock for the cooldown whatever dimension the player is
        // in.
        long now = player.server.overworld().getGameTime();
        // A missing key reads as 0, so a player's first cast is never blocked.
        if (MotherlodeMine.state(player).getLong("TravelUntil") > now)
            return MotherlodeMine.tell(player, "Wait a moment before teleporting again.");
        int magic = SkillProgress.level(player, "magic");
        if (magic < destination.magicLevel())
            return MotherlodeMine.tell(player, destination.label() + " requires level "
                    + destination.magicLevel() + " Magic (you have " + magic + ").");
        // Runes are only planned here; consuming them waits until the teleport succeeds, so a
        // failed teleport costs nothing.
        RuneInventory.CastCost cost = RuneInventory.plan(player, destination.runeCosts());
        if (!cost.castable()) return MotherlodeMine.tell(player,
                "Missing " + cost.missing() + " for " + destination.label() + ".");
        if (!teleport.getAsBoolean()) return 0;
        RuneInventory.consume(player, cost);
        // Marking the inventory changed and broadcasting makes the client see the runes disappear.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // 60 ticks is three seconds at the normal 20 ticks per second.
        MotherlodeMine.state(player).putLong("TravelUntil", now + 60L);
        SkillProgress.addExperience(player, "magic", 5L);
        if (destination == TeleportBookDestination.MOTHERLODE) MotherlodeMine.status(player);
        return 1;
    }

    static void addPages(List<Filterable<Component>> pages) {
        pages.add(Filterable.passThrough(Component.literal("TELEPORT BOOK\n\n"
                + TeleportBookDestination.values().length + " destinations, sorted by Magic level.\n\nEach cast costs runes. Costs are shown on the following pages.\n\nFinish Tutorial Island first.\n")));
        List<TeleportBookDestination> levels = TeleportBookDestination.BY_LEVEL;
        // Two destinations per page, with the page count rounded up: 26 destinations give 13
        // pages, and 25 would also give 13, the last with one entry.
        for (int i = 0; i < levels.size(); i += 2) {
            MutableComponent page = Component.literal("TELEPORTS " + (i / 2 + 1) + "/"
                    + ((levels.size() + 1) / 2) + "\n\n");
            for (int j = i; j < Math.min(i + 2, levels.size()); j++) {
                TeleportBookDestination destination = levels.get(j);
                page.append(MotherlodeMine.link(destination.label(), "/teleports " + destination.id()))
                        .append("\nMagic " + destination.magicLevel()
                                + (destination == TeleportBookDestination.MOTHERLODE ? " / Mining 30" : "")
                                + "\n" + destination.bookCost());
                // A blank line separates the two entries on a page and is added only after the
                // first.
                if (j == i) page.append("\n\n");
            }
            pages.add(Filterable.passThrough(page));
        }
    }

    static void markCurrent(ItemStack stack) {
        // The existing custom data is copied and extended, so other keys on the stack survive the
        // update.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean("AnotherScapeTeleportBook", true);
        tag.putInt(REVISION_TAG, REVISION);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    static void refreshBooks(ServerPlayer player) {
        boolean changed = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            changed |= refreshBook(player.getInventory().getItem(i));
        if (changed) { player.getInventory().setChanged(); player.inventoryMenu.broadcastChanges(); }
    }

    static boolean refreshBook(ItemStack stack) {
        // A book with no revision tag reads as revision 0 and is treated as outdated.
        if (!MotherlodeMine.isBook(stack) || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getInt(REVISION_TAG) >= REVISION) return false;
        // Only the written page content is replaced, taken from a freshly created book; the stack
        // itself and its other data stay.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT,
                MotherlodeMine.createBook().get(DataComponents.WRITTEN_BOOK_CONTENT));
        markCurrent(stack);
        return true;
    }
}
