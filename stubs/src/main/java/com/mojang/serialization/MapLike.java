// Stand-in for Mojang's com.mojang.serialization.MapLike: read access to the fields of an encoded map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

public interface MapLike<T> {
    T get(String key);
    Stream<Pair<T, T>> entries();
}
