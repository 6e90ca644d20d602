// Stand-in for the country-picker library (not served): one country with its flag drawable.
package com.countrypicker;

public class Country {

    private final String code;
    private final String name;
    private final int resourceId;

    public Country(String code, String name, int resourceId) {
        this.code = code;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getResourceId() {
        return resourceId;
    }
}
