/*
 * Two search modes, each carrying a fixed integer returned by getVal().
 */
package com.br.tallania.entity;

public enum SearchType {
    BY_DISTANCE(0), BY_LANGUAGE(1);

    private final int val;

    SearchType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
