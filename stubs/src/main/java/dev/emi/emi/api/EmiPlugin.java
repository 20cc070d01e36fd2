// Stand-in for dev.emi.emi.api's dev.emi.emi.api.EmiPlugin: only what AnotherScape calls.
package dev.emi.emi.api;

public interface EmiPlugin {
}
