// Stand-in for dev.emi.emi.api's dev.emi.emi.api.EmiRegistry: only what AnotherScape calls.
package dev.emi.emi.api;

public class EmiRegistry {
}
