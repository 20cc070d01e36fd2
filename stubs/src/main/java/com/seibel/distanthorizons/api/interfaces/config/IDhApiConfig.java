// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig: only the settings AnotherScape changes.
package com.seibel.distanthorizons.api.interfaces.config;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
public interface IDhApiConfig {
    Graphics graphics();
    WorldGenerator worldGenerator();
    interface Graphics {
        IDhApiConfigValue<EDhApiRendererMode> renderingMode();
    }
    interface WorldGenerator {
        IDhApiConfigValue<Boolean> enableDistantWorldGeneration();
    }
}
