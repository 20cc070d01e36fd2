/*
 * Draws the prayer points panel as a GUI layer above the vanilla experience level layer, but only
 * when the GUI is shown and a prayer is active or points are below maximum. Each frame it reads
 * points, maximum, active count and the local protection prayer from PrayerClient, then draws
 * inside a HudLayout.begin/end pair for the prayer panel. The panel is anchored 8 pixels from the
 * right edge and at WildernessHudOverlay's reserved top height. The two package-private helpers
 * expose that right edge, and a y value 62 below the reserved height, to other classes in the
 * package.
 */
package com.alsavia.anotherscape.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class PrayerHudOverlay {
   private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("anotherscape", "prayer_points");
   private static final int WIDTH = 88;
   /**
    * Thickness in pixels of the green outline drawn around the icon box while the protection
    * prayer is correct.
    */
   private static final int CORRECT_OUTLINE_SIZE = 3;

   private PrayerHudOverlay() {
   }

   public static void register(RegisterGuiLayersEvent event) {
      event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL, LAYER_ID, PrayerHudOverlay::render);
   }

   static int experienceDropRightEdge(GuiGraphics graphics) {
      return graphics.guiWidth() - 8;
   }

   static int experienceDropBaseY(Player player) {
      return WildernessHudOverlay.reservedTopHeight(player) + 54 + 8;
   }

   private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.player != null && !minecraft.options.hideGui && (PrayerClient.activeCount() != 0 || PrayerClient.points() < PrayerClient.maximum())) {
         // Right-aligns the 88-wide bar: with a GUI width of 480 the right edge is 472 and x is
         // 384.
         int x = experienceDropRightEdge(graphics) - WIDTH;
         int y = WildernessHudOverlay.reservedTopHeight(minecraft.player);
         // The region starts 40 pixels left of x so it covers the icon box too. Math.max gives 38,
         // so with x 384 the region spans 344 to 476.
         HudLayout.begin(graphics, HudLayout.Panel.PRAYER, x - 30 - 10, y - 8, 132, Math.max(31, 38));
         // Fill width of the 86-pixel inner track, rounded; the divisor is at least 1 so a zero
         // maximum cannot divide by zero. For example, 35 of 70 points gives 43.
         int fill = Math.round((float)((WIDTH - 2) * PrayerClient.points()) / Math.max(1, PrayerClient.maximum()));
         String text = "Prayer " + PrayerClient.points() + "/" + PrayerClient.maximum();
         if (PrayerClient.activeCount() > 0) {
            text = text + " (" + PrayerClient.activeCount() + ")";
         }
         // A null icon means no protection prayer is shown, and the whole icon box is skipped.
         ProtectionPrayerIcons.Icon protectionIcon = ProtectionPrayerIcons.icon(PrayerClient.protectionPrayer());
         if (protectionIcon != null) {
            int boxSize = 30;
            // The 30-pixel box ends 6 pixels left of x, and the icon texture is centred inside it.
            int iconX = x - boxSize - 6;
            int iconY = y - 4;
            int textureX = iconX + (boxSize - protectionIcon.width()) / 2;
            int textureY = iconY + (boxSize - protectionIcon.height()) / 2;
            // The outline is filled first so the dark box background drawn next covers all but a
            // 3-pixel green border.
            if (PrayerClient.protectionPrayerCorrect(minecraft.player.getUUID())) {
               graphics.fill(
                  iconX - CORRECT_OUTLINE_SIZE,
                  iconY - CORRECT_OUTLINE_SIZE,
                  iconX + boxSize + CORRECT_OUTLINE_SIZE,
                  iconY + boxSize + CORRECT_OUTLINE_SIZE,
                  0xFF35E35A
               );
            }
            graphics.fill(iconX - 1, iconY - 1, iconX + boxSize + 1, iconY + boxSize + 1, 0x99000000);
            graphics.blit(protectionIcon.texture(), textureX, textureY, 0.0F, 0.0F, protectionIcon.width(), protectionIcon.height(), protectionIcon.width(), protectionIcon.height());
         }
         // The background, text, empty track and filled part are drawn in that order, each on top
         // of the last.
         graphics.fill(x - 2, y - 2, x + WIDTH + 2, y + 19, 0x99000000);
         graphics.drawString(minecraft.font, text, x + 2, y, 0xFF8FE8F4);
         graphics.fill(x, y + 11, x + WIDTH, y + 17, 0xFF171717);
         graphics.fill(x + 1, y + 12, x + 1 + fill, y + 16, 0xFF55B9D0);
         HudLayout.end(graphics);
      }
   }
}
