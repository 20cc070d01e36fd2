// Stand-in for Mojang's authlib com.mojang.authlib.GameProfile: a player's id and name (no sign-in service behind it).
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    @Override public boolean equals(Object o) { return o instanceof GameProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name); }
    @Override public int hashCode() { return Objects.hash(id, name); }
    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
