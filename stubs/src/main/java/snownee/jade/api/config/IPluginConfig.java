// Stand-in for Jade's snownee.jade.api.config.IPluginConfig: AnotherScape only passes it on.
package snownee.jade.api.config;
public interface IPluginConfig {
}
