// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue: only what AnotherScape calls.
package com.seibel.distanthorizons.api.interfaces.config;
public interface IDhApiConfigValue<T> {
    T getApiValue();
    boolean setValue(T value);
    boolean setValue(T value, String reason);
    void clearValue();
}
