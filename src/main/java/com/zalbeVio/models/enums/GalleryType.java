/*
 * Names three gallery kinds, each keyed by a string equal to its constant name; fromKey maps a key
 * back to its constant and returns null for null or unknown keys.
 */
package com.zalbeVio.models.enums;

import android.text.TextUtils;

public enum GalleryType {
    ProGallery("ProGallery"),
    PersonalGallery("PersonalGallery"),
    PublicGallery("PublicGallery");


    private final String key;

    GalleryType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static GalleryType fromKey(String key) {
        for (GalleryType type : GalleryType.values()) {
            if (!TextUtils.isEmpty(type.getKey()) && type.getKey().equals(key)) {
                return type;
            }
        }

        return null;
    }
}
