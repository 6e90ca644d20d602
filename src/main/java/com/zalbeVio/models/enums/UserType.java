/*
 * Names four user kinds, each keyed by a string equal to its constant name; fromKey maps a key
 * back to its constant and returns null for null or unknown keys.
 */
package com.zalbeVio.models.enums;

import android.text.TextUtils;

public enum UserType {
    ProUser("ProUser"),
    PersonalUser("PersonalUser"),
    FreeUser("FreeUser"),
    PremiumUser("PremiumUser");


    private final String key;

    UserType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static UserType fromKey(String key) {
        for (UserType type : UserType.values()) {
            if (!TextUtils.isEmpty(type.getKey()) && type.getKey().equals(key)) {
                return type;
            }
        }

        return null;
    }
}
