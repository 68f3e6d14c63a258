// Stand-in for the Fast Android Networking library (com.androidnetworking): only the members this app calls, over OkHttp.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
