/*
 * Parses a shipping address from JSON once and keeps it unchanged. Only the id has a getter;
 * toString formats the other fields for display.
 */
package plobalapps.android.baselib.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A customer's shipping address.
 */
public class Address implements Serializable {

    private final String id;
    private final String name;
    private final String address1;
    private final String city;
    private final String zip;
    private final String country;
    private final String phone;

    public Address(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        address1 = json.optString("address1");
        city = json.optString("city");
        zip = json.optString("zip");
        country = json.optString("country");
        phone = json.optString("phone");
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Gives four lines: name, street, "city zip, country" and phone. A missing key gives an
        // empty part there, since optString returns "" for it.
        return name + "\n" + address1 + "\n" + city + " " + zip + ", " + country + "\n" + phone;
    }
}
