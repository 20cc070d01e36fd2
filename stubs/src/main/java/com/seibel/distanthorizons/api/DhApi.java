// Stand-in for com.seibel.distanthorizons.api's com.seibel.distanthorizons.api.DhApi: only what AnotherScape calls.
package com.seibel.distanthorizons.api;

public class DhApi {
}
