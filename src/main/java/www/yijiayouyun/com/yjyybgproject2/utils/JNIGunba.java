/*
 * Bridges to a native string function in the gunba library.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

public class JNIGunba {
    static {
        // Runs at class initialization; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("gunba");
    }
    public static native String getGunbasb(String data);
}
