/*
 * Holds one street suggestion with its city, set through the constructor or directly.
 */
package com.welnovo.server;

public class AutoCompleteStreet {
    public AutoCompleteStreet(String str, String cit)
    {
        this.street = str;
        this.city = cit;
    }
    public AutoCompleteStreet()
    {
    }
    public String street;
    public String city;
}
