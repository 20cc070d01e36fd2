// Stand-in for dev.emi.emi.api's dev.emi.emi.api.EmiEntrypoint: only what AnotherScape calls.
package dev.emi.emi.api;

public @interface EmiEntrypoint {
}
