// Stand-in for Play services' Plus Person model (play-services-plus is not served).
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    Name getName();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }
}
