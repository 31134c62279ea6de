// Stand-in for the phone maker's SMS API (com.samsung.util); not the maker's code.
// A short message: the address it goes to and its text.
package com.samsung.util;

public class SM {
    private String destAddress;
    private String data;

    public void setDestAddress(String address) {
        destAddress = address;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public void setData(String text) {
        data = text;
    }

    public String getData() {
        return data;
    }
}
