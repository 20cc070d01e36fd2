/*
 * Holds the client's copy of the local player's prayer state and of each player's protection
 * prayer, filled from server payloads and read by the prayer book screen and the HUD. accept
 * replaces the whole local state from a full payload, takes the local protection prayer from the
 * active set, and refreshes an open prayer book screen. acceptProtection updates one player's
 * protection entry, and acceptProtectionFeedback starts a short timed flag when the feedback names
 * that player's current protection prayer. Both per-player maps are cleared whenever the client's
 * level object changes, so their entries belong to one level only.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.prayer.PrayerStatePayload;
import com.alsavia.anotherscape.prayer.ProtectionPrayerFeedbackPayload;
import com.alsavia.anotherscape.prayer.ProtectionPrayerStatePayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class PrayerClient {
   private static final long CORRECT_PROTECTION_FLASH_TICKS = 20L;
   /**
    * With points and maximum both at 1 until the first payload, the HUD's points-below-maximum
    * check is false.
    */
   private static int points = 1;
   private static int maximum = 1;
   private static int level = 1;
   /**
    * An immutable set that is replaced as a whole by each accept call, never edited in place.
    */
   private static Set<String> active = Set.of();
   private static boolean guthixsBalanceUnlocked;
   private static boolean dexterousUnlocked;
   private static boolean arcaneUnlocked;
   /**
    * Keyed by player UUID; updateProtection stores only ids that pass isProtectionPrayer and
    * removes the entry otherwise.
    */
   private static final Map<UUID, String> PROTECTION_PRAYERS = new HashMap<>();
   /**
    * Game-time tick until which a player's protection prayer counts as correct; entries are
    * dropped once read after expiry.
    */
   private static final Map<UUID, Long> CORRECT_PROTECTION_UNTIL = new HashMap<>();
   /**
    * The level the two maps were filled in, compared by identity in ensureProtectionLevel.
    */
   private static ClientLevel protectionLevel;

   private PrayerClient() {
   }

   public static void accept(PrayerStatePayload payload) {
      points = payload.points();
      maximum = payload.maximum();
      level = payload.level();
      active = Set.copyOf(new HashSet<>(payload.active()));
      guthixsBalanceUnlocked = payload.guthixsBalanceUnlocked();
      dexterousUnlocked = payload.dexterousUnlocked();
      arcaneUnlocked = payload.arcaneUnlocked();
      Minecraft minecraft = Minecraft.getInstance();
      // Clears entries from an older level before this payload writes the local player's entry.
      ensureProtectionLevel(minecraft);
      if (minecraft.player != null) {
         // Takes the first active id that is a protection prayer, or an empty string when none is,
         // so the local player's entry follows the full state payload.
         updateProtection(
            minecraft.player.getUUID(), active.stream().filter(ProtectionPrayerIcons::isProtectionPrayer).findFirst().orElse("")
         );
      }

      // Lets an open prayer book screen re-read the values just stored.
      if (minecraft.screen instanceof PrayerBookScreen screen) {
         screen.applyServerState();
      }
   }

   public static void acceptProtection(ProtectionPrayerStatePayload payload) {
      ensureProtectionLevel(Minecraft.getInstance());
      updateProtection(payload.playerId(), payload.prayerId());
   }

   public static void acceptProtectionFeedback(ProtectionPrayerFeedbackPayload payload) {
      Minecraft minecraft = Minecraft.getInstance();
      ensureProtectionLevel(minecraft);
      // Feedback counts only if it matches the stored prayer, so feedback arriving after a switch
      // is ignored. At game time 1000 the flag lasts until 1020, so protectionPrayerCorrect is
      // true through tick 1019.
      if (minecraft.level != null && payload.prayerId().equals(PROTECTION_PRAYERS.get(payload.playerId()))) {
         CORRECT_PROTECTION_UNTIL.put(payload.playerId(), minecraft.level.getGameTime() + 20L);
      }
   }

   public static void open() {
      Minecraft.getInstance().setScreen(new PrayerBookScreen());
   }

   public static int points() {
      return points;
   }

   public static int maximum() {
      return maximum;
   }

   public static int level() {
      return level;
   }

   public static boolean active(String id) {
      return active.contains(id);
   }

   public static boolean guthixsBalanceUnlocked() {
      return guthixsBalanceUnlocked;
   }

   /**
    * Rigour and augury depend on their scroll unlocks; every other id counts as unlocked.
    */
   public static boolean prayerScrollUnlocked(String prayerId) {
      return switch (prayerId) {
         case "rigour" -> dexterousUnlocked;
         case "augury" -> arcaneUnlocked;
         default -> true;
      };
   }

   public static int activeCount() {
      return active.size();
   }

   public static String protectionPrayer() {
      Minecraft minecraft = Minecraft.getInstance();
      return minecraft.player == null ? "" : protectionPrayer(minecraft.player.getUUID());
   }

   public static String protectionPrayer(UUID playerId) {
      ensureProtectionLevel(Minecraft.getInstance());
      return PROTECTION_PRAYERS.getOrDefault(playerId, "");
   }

   /**
    * True only while the deadline is still ahead and the player still has a stored protection
    * prayer; an expired or missing deadline is removed and gives false.
    */
   public static boolean protectionPrayerCorrect(UUID playerId) {
      Minecraft minecraft = Minecraft.getInstance();
      ensureProtectionLevel(minecraft);
      if (minecraft.level == null) {
         return false;
      }

      Long until = CORRECT_PROTECTION_UNTIL.get(playerId);
      if (until != null && until > minecraft.level.getGameTime()) {
         return PROTECTION_PRAYERS.containsKey(playerId);
      }

      CORRECT_PROTECTION_UNTIL.remove(playerId);
      return false;
   }

   private static void updateProtection(UUID playerId, String prayerId) {
      if (ProtectionPrayerIcons.isProtectionPrayer(prayerId)) {
         // Switching to a different protection prayer cancels a running correct flag; re-sending
         // the same prayer keeps it.
         if (!prayerId.equals(PROTECTION_PRAYERS.get(playerId))) {
            CORRECT_PROTECTION_UNTIL.remove(playerId);
         }

         PROTECTION_PRAYERS.put(playerId, prayerId);
      } else {
         PROTECTION_PRAYERS.remove(playerId);
         CORRECT_PROTECTION_UNTIL.remove(playerId);
      }
   }

   /**
    * A null level also counts as a change, so the maps are emptied when the level goes away and
    * again when a new one appears.
    */
   private static void ensureProtectionLevel(Minecraft minecraft) {
      if (protectionLevel != minecraft.level) {
         PROTECTION_PRAYERS.clear();
         CORRECT_PROTECTION_UNTIL.clear();
         protectionLevel = minecraft.level;
      }
   }
}
