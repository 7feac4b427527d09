package com.bravebex.remote.services.data;

import com.bravebex.VideoConstants;

import java.util.Locale;

/**
 * Maps a video's metaTags to the player modes of com.bravebex.VideoConstants.
 *
 * A video is described by a projection tag ("2d", "3d", "360", "180" or "270") and a layout tag
 * ("flat", "horizontal3d" or "vertical3d"), in any order and in any case. This is the inverse of
 * the tag pairs the player writes for each mode:
 *
 * 2d+flat 0, 360+flat 1, 3d+horizontal3d 2, 3d+vertical3d 3, 360+vertical3d 4, 180+flat 5,
 * 270+flat 6, 360+horizontal3d 7, 180+horizontal3d 8, 180+vertical3d 9, 270+horizontal3d 10,
 * 270+vertical3d 11.
 */
public class RemoteVideoConstants {
    private static final String[] PROJECTION_TAGS = {"2d", "3d", "360", "180", "270"};
    private static final String LAYOUT_FLAT = "flat";
    private static final String LAYOUT_HORIZONTAL_3D = "horizontal3d";
    private static final String LAYOUT_VERTICAL_3D = "vertical3d";

    /**
     * The player mode (0 to 11) for the tags, or -1 when they name no projection and no stereo
     * layout (null, empty, or only unknown tags or "flat").
     *
     * A missing layout means flat, except for "3d", which means side by side (mode 2). A stereo
     * layout without a projection, or with "2d", means a flat 3D video (modes 2 and 3). When
     * several projection tags are present the first one counts; the same for layouts.
     */
    public static int getCombinedVideoMode(String[] metaTags) {
        int typeIndex = getVideoType(metaTags);
        String projection = typeIndex < 0 ? null : normalize(metaTags[typeIndex]);
        String layout = getLayout(metaTags);

        if (projection == null || "2d".equals(projection) || "3d".equals(projection)) {
            if (LAYOUT_HORIZONTAL_3D.equals(layout)) {
                return VideoConstants.MODE_VIDEO_H3D;
            }
            if (LAYOUT_VERTICAL_3D.equals(layout)) {
                return VideoConstants.MODE_VIDEO_V3D;
            }
            if ("3d".equals(projection)) {
                return VideoConstants.MODE_VIDEO_H3D;
            }
            return "2d".equals(projection) ? VideoConstants.MODE_VIDEO_2D : -1;
        }

        switch (projection) {
            case "360":
                if (LAYOUT_HORIZONTAL_3D.equals(layout)) {
                    return VideoConstants.MODE_VIDEO_H360;
                }
                return LAYOUT_VERTICAL_3D.equals(layout) ? VideoConstants.MODE_VIDEO_V360 : VideoConstants.MODE_VIDEO_360;

            case "180":
                if (LAYOUT_HORIZONTAL_3D.equals(layout)) {
                    return VideoConstants.MODE_VIDEO_H180;
                }
                return LAYOUT_VERTICAL_3D.equals(layout) ? VideoConstants.MODE_VIDEO_V180 : VideoConstants.MODE_VIDEO_180;

            case "270":
                if (LAYOUT_HORIZONTAL_3D.equals(layout)) {
                    return VideoConstants.MODE_VIDEO_H270;
                }
                return LAYOUT_VERTICAL_3D.equals(layout) ? VideoConstants.MODE_VIDEO_V270 : VideoConstants.MODE_VIDEO_270;

            default:
                return -1;
        }
    }

    /**
     * The index in metaTags of the first projection tag ("2d", "3d", "360", "180" or "270"), or -1
     * when there is none or metaTags is null. It is an index, not a type, so that the caller can
     * replace that tag.
     */
    public static int getVideoType(String[] metaTags) {
        if (metaTags != null) {
            for (int i = 0; i < metaTags.length; i++) {
                String tag = normalize(metaTags[i]);
                for (String projection : PROJECTION_TAGS) {
                    if (projection.equals(tag)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The first layout tag, or null when there is none.
     */
    private static String getLayout(String[] metaTags) {
        if (metaTags != null) {
            for (String metaTag : metaTags) {
                String tag = normalize(metaTag);
                if (LAYOUT_FLAT.equals(tag) || LAYOUT_HORIZONTAL_3D.equals(tag) || LAYOUT_VERTICAL_3D.equals(tag)) {
                    return tag;
                }
            }
        }
        return null;
    }

    private static String normalize(String tag) {
        return tag == null ? null : tag.trim().toLowerCase(Locale.ENGLISH);
    }
}
