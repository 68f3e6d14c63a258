// Stand-in for Banner 1.4's BannerConfig (com.youth.banner): only the members this app calls.
package com.youth.banner;

public class BannerConfig {
    public static final int CENTER = 6;
}
