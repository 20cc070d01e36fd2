/*
 * Clamps each fog colour channel to at most 0.02 when the camera is outside any fluid and
 * OsrsCaveLighting reports a cave at its horizontal position, so cave fog fades to near-black
 * while fluid fog keeps its own colour.
 */
package com.alsavia.anotherscape.client.map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Darkens the fog colour to near-black while the camera is in an OSRS cave
 * and not inside a fluid.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class OsrsCaveFog {
	private static final float CAVE_FOG_BRIGHTNESS = 0.02F;

	private OsrsCaveFog() {
	}

	@SubscribeEvent
	public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
		Camera camera = event.getCamera();
		Vec3 position = camera.getPosition();
		if (camera.getFluidInCamera() == FogType.NONE
				&& OsrsCaveLighting.isCave(Minecraft.getInstance().level, position.x, position.z)) {
			// Math.min keeps a vanilla channel that is already darker, such as 0.01, instead of
			// raising it to 0.02.
			event.setRed(Math.min(event.getRed(), CAVE_FOG_BRIGHTNESS));
			event.setGreen(Math.min(event.getGreen(), CAVE_FOG_BRIGHTNESS));
			event.setBlue(Math.min(event.getBlue(), CAVE_FOG_BRIGHTNESS));
		}
	}
}
