package com.alsavia.anotherscape.item;

import net.minecraft.world.item.Item;

/**
 * A coin stack worth value() coins per item. Plain "coins" are worth 1 each; the COINS_ variants
 * carry their own amount.
 */
public final class CoinItem extends Item {
    private final long value;

    public CoinItem(Properties properties) {
        this(1L, properties);
    }

    public CoinItem(long value, Properties properties) {
        super(properties);
        this.value = value;
    }

    public long value() {
        return value;
    }
}
