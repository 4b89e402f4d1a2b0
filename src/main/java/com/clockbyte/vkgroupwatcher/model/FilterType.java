/*
 * Names the message sources a FoundMessage can come from, each with a bit code that parcels store
 * and get maps back; unknown codes become OTHER.
 */
package com.clockbyte.vkgroupwatcher.model;

public enum FilterType {
    WALL(0x1),
    COMMENTS(0x2),
    PHOTOES(0x4),
    TOPICS(0x8),
    OTHER(0x100000);
    int value;

    FilterType(int type) {
        this.value = type;
    }

    public int getValue() {
        return value;
    }

    public static FilterType get(int value){
        switch (value){
            case 1: return WALL;
            case 2: return COMMENTS;
            case 4: return PHOTOES;
            case 8: return TOPICS;
            default: return OTHER;
        }
    }
}
