package com.galnotec.player;

/** A reusable int key for hashtables, equal to any IntKey with the same key. */
public final class IntKey {

    public int key;

    public IntKey(int key) {
        this.key = key;
    }

    public boolean equals(Object o) {
        return o instanceof IntKey && ((IntKey) o).key == key;
    }

    public int hashCode() {
        return key;
    }
}
