/*
 * Enumerates the nine outcomes an authentication step can report, each tied to a fixed integer;
 * toString gives the constant's name.
 */
package com.ixderex.corekmsutils;

enum AuthResultCode {
    BIO_UNSET(0),
    BIO_OK(1),
    BIO_ERR(2),
    BIO_HELP(3),
    BIO_FAILED(4),
    BIO_OPERR(5),
    BIO_READY(6),
    BIO_EXIT(7),
    BIO_CANCEL(8);

    /**
     * Codes run from 0 to 8 in declaration order, so each equals the constant's ordinal().
     */
    private final int i;
    AuthResultCode(int i) {
        this.i = i;
    }
    @Override
    public String toString() {
        switch(this) {
            case BIO_UNSET:
                return "BIO_UNSET";
            case BIO_OK:
                return "BIO_OK";
            case BIO_ERR:
                return "BIO_ERR";
            case BIO_HELP:
                return "BIO_HELP";
            case BIO_FAILED:
                return "BIO_FAILED";
            case BIO_OPERR:
                return "BIO_OPERR";
            case BIO_READY:
                return "BIO_READY";
            case BIO_EXIT:
                return "BIO_EXIT";
            case BIO_CANCEL:
                return "BIO_CANCEL";
        }
        return String.valueOf(this.i);
    }
}
