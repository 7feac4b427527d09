package com.bravebex.common.utils;

import java.util.Random;

/**
 * Values shared by the scenes and the network clients.
 */
public class Constants {
    /**
     * Distance of an active scene's plane from the viewer. It lies just behind the cursor (z 14.8)
     * and at the near end of the launcher's 16 to 24 scene range.
     */
    public static final float DEFAULT_SCENE_Z = 16f;

    /**
     * A scene is pushed back this far while a dialogue is shown over it.
     */
    public static final float DEFAULT_INACTIVE_SCENE_Z = DEFAULT_SCENE_Z + 3f;

    /**
     * System property that overrides the social backend's base URL, for instance with a local
     * server.
     */
    public static final String ROOT_URL_PROPERTY = "bravebex.rootUrl";

    /**
     * The host the social certificate check names (in.bravebex.social.services.network.Tools).
     */
    public static final String DEFAULT_ROOT_URL = "https://vrsocial.example";

    /**
     * Base URL of the social backend, without a trailing slash; callers append paths to it. Read
     * from the system property ROOT_URL_PROPERTY when this class loads, and may be changed later;
     * each request reads the current value.
     */
    public static String rootUrl = urlSetting(ROOT_URL_PROPERTY, DEFAULT_ROOT_URL);

    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Linux; Android 7.0; Pixel XL Build/NDE63X) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.91 Mobile Safari/537.36",
            "Mozilla/5.0 (Linux; Android 6.0.1; SM-G920F Build/MMB29K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.85 Mobile Safari/537.36",
            "Mozilla/5.0 (Linux; Android 7.1.1; Nexus 6P Build/NMF26F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Mobile Safari/537.36",
            "Mozilla/5.0 (Linux; Android 6.0; HUAWEI NXT-L29 Build/HUAWEINXT-L29) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.124 Mobile Safari/537.36",
    };

    private static final Random random = new Random();

    /**
     * One of a few Android browser user agents, picked at random on each call.
     */
    public static String getRandomUA() {
        final int index;
        synchronized (random) {
            index = random.nextInt(USER_AGENTS.length);
        }
        return USER_AGENTS[index];
    }

    /**
     * A base URL that a system property may point elsewhere (for instance at a local server), else
     * the default; without a trailing slash, as callers append paths to it.
     */
    public static String urlSetting(String property, String defaultUrl) {
        return stripTrailingSlash(System.getProperty(property, defaultUrl));
    }

    private static String stripTrailingSlash(String url) {
        String result = url == null ? "" : url.trim();
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }
}
