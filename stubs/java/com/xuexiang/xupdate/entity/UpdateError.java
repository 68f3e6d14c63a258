// Stand-in for the XUpdate library (com.xuexiang.xupdate): only the members this app calls.
package com.xuexiang.xupdate.entity;

public class UpdateError extends Throwable {

    public UpdateError(int code, String message) {
        super(code + ": " + message);
    }
}
