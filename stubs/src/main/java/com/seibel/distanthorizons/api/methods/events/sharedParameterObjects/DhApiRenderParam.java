// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam: AnotherScape only passes it on.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;
public class DhApiRenderParam {
}
