// Stand-in for snownee.jade.api's snownee.jade.api.WailaPlugin: only what AnotherScape calls.
package snownee.jade.api;

public @interface WailaPlugin {
}
