// Stand-in for the country-picker library (not served).
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
