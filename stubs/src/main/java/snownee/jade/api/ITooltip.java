// Stand-in for snownee.jade.api's snownee.jade.api.ITooltip: only what AnotherScape calls.
package snownee.jade.api;

public class ITooltip {
}
