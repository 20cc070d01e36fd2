// Stand-in for com.seibel.distanthorizons.api.interfaces.config's com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig: only what AnotherScape calls.
package com.seibel.distanthorizons.api.interfaces.config;

public class IDhApiConfig {
}
