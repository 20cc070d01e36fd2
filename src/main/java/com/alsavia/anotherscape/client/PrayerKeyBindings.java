/*
 * Defines the prayer key mappings, one to open the prayer book and one for each PrayerType, and
 * polls them on every client tick. register adds all of them to the key mapping event. While a
 * player and level exist, the book key opens the prayer book only when no screen is open. Each
 * prayer key press sends a TogglePrayerPayload with that prayer's id to the server, but the prayer
 * keys are not read while any screen is open. hotkeyName gives the label of the key bound to a
 * prayer for display.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alsavia.anotherscape.prayer.PrayerType;
import com.alsavia.anotherscape.prayer.TogglePrayerPayload;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(
   modid = "anotherscape",
   value = {Dist.CLIENT}
)
public final class PrayerKeyBindings {
   private static final String CATEGORY = "key.categories.anotherscape.prayer";
   private static final KeyMapping OPEN_BOOK = mapping("key.anotherscape.open_prayer_book", GLFW.GLFW_KEY_R);
   // An EnumMap, so registration and per-tick polling follow PrayerType declaration order.
   private static final Map<PrayerType, KeyMapping> PRAYER_KEYS = createPrayerKeys();

   private PrayerKeyBindings() {
   }

   public static void register(RegisterKeyMappingsEvent event) {
      event.register(OPEN_BOOK);
      PRAYER_KEYS.values().forEach(event::register);
   }

   @SubscribeEvent
   public static void onClientTick(ClientTickEvent.Post event) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.player != null && minecraft.level != null) {
         // Drains every queued click; after the first click sets a screen, the remaining clicks
         // are consumed without effect.
         while (OPEN_BOOK.consumeClick()) {
            if (minecraft.screen == null) {
               PrayerClient.open();
            }
         }

         // Returning here leaves the prayer keys unread for the whole tick while a screen is open.
         if (minecraft.screen != null) {
            return;
         }
         for (Map.Entry<PrayerType, KeyMapping> entry : PRAYER_KEYS.entrySet()) {
            // Each queued click sends its own toggle, so two presses within one tick send two
            // payloads.
            while (entry.getValue().consumeClick()) {
               PacketDistributor.sendToServer(new TogglePrayerPayload(entry.getKey().id()));
            }
         }
      }
   }

   public static Component hotkeyName(PrayerType prayer) {
      KeyMapping mapping = PRAYER_KEYS.get(prayer);
      // A prayer with no mapping gets the standard unknown-key label instead of a null.
      return mapping == null ? Component.translatable("key.keyboard.unknown") : mapping.getTranslatedKeyMessage();
   }

   private static Map<PrayerType, KeyMapping> createPrayerKeys() {
      Map<PrayerType, KeyMapping> mappings = new EnumMap<>(PrayerType.class);

      for (PrayerType prayer : PrayerType.values()) {
         mappings.put(
            prayer,
            mapping("key.anotherscape.prayer." + prayer.id(), defaultKey(prayer))
         );
      }

      return mappings;
   }

   private static KeyMapping mapping(String name, int defaultKey) {
      // IN_GAME conflict context; the category string is the same value as CATEGORY.
      return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, defaultKey, "key.categories.anotherscape.prayer");
   }

   // UNKNOWN leaves a key unbound by default, which applies to Guthix's balance and any type not
   // listed.
   private static int defaultKey(PrayerType prayer) {
      return switch (prayer) {
         case PROTECT_FROM_MELEE -> GLFW.GLFW_KEY_C;
         case PROTECT_FROM_MISSILES -> GLFW.GLFW_KEY_X;
         case PROTECT_FROM_MAGIC -> GLFW.GLFW_KEY_Z;
         case RIGOUR -> GLFW.GLFW_KEY_B;
         case AUGURY -> GLFW.GLFW_KEY_N;
         case PIETY -> GLFW.GLFW_KEY_V;
         case GUTHIXS_BALANCE -> InputConstants.UNKNOWN.getValue();
         default -> InputConstants.UNKNOWN.getValue();
      };
   }
}
