// Stand-in for dev.emi.emi.api.render's dev.emi.emi.api.render.EmiTexture: only what AnotherScape calls.
package dev.emi.emi.api.render;

public class EmiTexture {
}
