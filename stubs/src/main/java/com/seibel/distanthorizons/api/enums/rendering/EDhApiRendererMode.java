// Stand-in for com.seibel.distanthorizons.api.enums.rendering's com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode: only what AnotherScape calls.
package com.seibel.distanthorizons.api.enums.rendering;

public class EDhApiRendererMode {
}
