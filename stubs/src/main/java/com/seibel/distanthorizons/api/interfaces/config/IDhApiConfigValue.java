// Stand-in for com.seibel.distanthorizons.api.interfaces.config's com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue: only what AnotherScape calls.
package com.seibel.distanthorizons.api.interfaces.config;

public class IDhApiConfigValue<A> {
}
