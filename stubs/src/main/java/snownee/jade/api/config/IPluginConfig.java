// Stand-in for snownee.jade.api.config's snownee.jade.api.config.IPluginConfig: only what AnotherScape calls.
package snownee.jade.api.config;

public class IPluginConfig {
}
