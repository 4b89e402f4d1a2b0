/*
 * Lists the attachment kinds, each carrying a distinct power-of-two code that parcels store as an
 * int and that get turns back into the constant.
 */
package com.clockbyte.vkgroupwatcher.model;

public enum AttachementType {
    PHOTO(1),
    POSTED_PHOTO(2),
    VIDEO(4),
    AUDIO(8),
    DOC(16),
    GRAFFITI(32),
    LINK(64),
    NOTE(128),
    APP(256),
    POLL(512),
    PAGE(1024),
    ALBUM(2048),
    STICKER(4096),
    OTHER(65536);

    int value;

    AttachementType(int type) {
        this.value = type;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reverses getValue for the listed codes; any other number, such as a sum like 3 or OTHER's
     * own 65536, yields OTHER.
     */
    public static AttachementType get(int value){
        switch(value){
            case 1: return PHOTO;
            case 2: return POSTED_PHOTO;
            case 4: return VIDEO;
            case 8: return AUDIO;
            case 16: return DOC;
            case 32: return GRAFFITI;
            case 64: return LINK;
            case 128: return NOTE;
            case 256: return APP;
            case 512: return POLL;
            case 1024: return PAGE;
            case 2048: return ALBUM;
            case 4096: return STICKER;
            default: return OTHER;
        }
    }
}
