// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode: only what AnotherScape uses.
package com.seibel.distanthorizons.api.enums.rendering;
public enum EDhApiRendererMode {
    DISABLED
}
