package in.bravebex.stubs.plugins.sample;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A sample video plugin, served by the plugin server replacement (PluginServer), which compiles
 * it apart from the test class path into the archive it serves. The app downloads that archive,
 * loads this class from it and calls its static methods by reflection (ServicePluginManager).
 * <p>
 * Its data set is a few of the YouTube replacement's videos in three categories; lists, categories
 * and search are computed from the request and that data, and a video's URL is that server's
 * stream of it (under the YouTube host setting, bravebex.youtubePageUrl). The nested classes are
 * the same plugin opening on another page: its categories, or the search input.
 */
public class SamplePlugin {
    /** uid (the YouTube video id), title, category. */
    private static final String[][] VIDEOS = {
            {"hrAsylum360", "Abandoned Asylum 360", "Horror"},
            {"hrCellar360", "The Cellar", "Horror"},
            {"hrAtticCat1", "Cat in the Attic", "Horror"},
            {"catCafe360x", "Cat Cafe Tour 360", "Cats"},
            {"catLaserDot", "Cat vs Laser Pointer", "Cats"},
            {"ntLakeSunrs", "Mountain Lake Sunrise 360", "Nature"},
            {"ntRainLeafs", "Rain on Leaves", "Nature"},
    };

    public static Bundle getPluginDescription() {
        return description("list");
    }

    protected static Bundle description(String page) {
        Bundle description = new Bundle();
        description.putString("default_page", page);
        description.putStringArray("types", new String[] {"flat"});
        return description;
    }

    /** The first page: every video. */
    public static ArrayList<ContentValues> getVideos(Context context) {
        return videos(null, new String[0]);
    }

    public static ArrayList<ContentValues> getVideosByCategory(Context context, String category) {
        return videos(category, new String[0]);
    }

    /** The videos whose title holds every word of the search, in any case. */
    public static ArrayList<ContentValues> getVideosBySearch(Context context, String keywords) {
        return videos(null, keywords.trim().toLowerCase(Locale.ROOT).split("\\s+"));
    }

    public static ArrayList<ContentValues> getCategories(Context context) {
        ArrayList<ContentValues> categories = new ArrayList<>();
        for (String[] video : VIDEOS) {
            if (categories.isEmpty() || !categories.get(categories.size() - 1).getAsString("uid").equals(video[2])) {
                categories.add(item(video[2], video[2]));
            }
        }
        return categories;
    }

    /** A frame in a colour drawn from the item's uid. */
    public static Bitmap getImage(Context context, ContentValues item) {
        Bitmap image = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF404040 | item.getAsString("uid").hashCode());
        return image;
    }

    public static ContentValues getVideosDescription(Context context, ContentValues item) {
        String host = System.getProperty("bravebex.youtubePageUrl", "https://www.youtube.com").replaceAll("/+$", "");
        ContentValues description = new ContentValues();
        description.put("url", host + "/media/" + item.getAsString("uid") + "/18.mp4");
        return description;
    }

    private static ArrayList<ContentValues> videos(String category, String[] words) {
        ArrayList<ContentValues> videos = new ArrayList<>();
        for (String[] video : VIDEOS) {
            String title = video[1].toLowerCase(Locale.ROOT);
            if ((category == null || category.equals(video[2]))
                    && Arrays.stream(words).allMatch(title::contains)) {
                videos.add(item(video[0], video[1]));
            }
        }
        return videos;
    }

    private static ContentValues item(String uid, String title) {
        ContentValues item = new ContentValues();
        item.put("uid", uid);
        item.put("title", title);
        return item;
    }

    /** The plugin opening on its categories. */
    public static class Categories extends SamplePlugin {
        public static Bundle getPluginDescription() {
            return description("categories");
        }
    }

    /** The plugin opening on the search input. */
    public static class Search extends SamplePlugin {
        public static Bundle getPluginDescription() {
            return description("search");
        }
    }
}
