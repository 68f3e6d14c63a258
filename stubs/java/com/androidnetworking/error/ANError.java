// Stand-in for the Fast Android Networking library (com.androidnetworking): only the members this app calls, over OkHttp.
package com.androidnetworking.error;

/**
 * Holds only a message, while the library's ANError also offers getErrorCode, getErrorBody and
 * getErrorDetail.
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }
}
