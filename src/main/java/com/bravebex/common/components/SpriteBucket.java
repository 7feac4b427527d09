/*
 * Registry of sprites keyed by name. Sprites come from atlas JSON descriptions or from single
 * images that cover a whole texture. All sprites parsed from one description share one read-only
 * texture wrapper. getSprite hands out copies, so callers can set size or clipping without
 * changing the stored entry.
 */
package com.bravebex.common.components;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpriteBucket {
    private HashMap<String, Sprite> map = new HashMap<>();

    public void addSingleSprite(SharedTexture sharedTexture, String key) {
        // The atlas, frame and sprite are all 1 by 1, so the UVs span the whole texture from 0 to
        // 1.
        Sprite sprite = new Sprite(sharedTexture);
        sprite.setKey(key);
        sprite.setImageSize(1, 1);
        sprite.setFrame(0, 0, 1, 1);
        sprite.setSpriteSize(1, 1);
        sprite.setSourceSize(0, 0, 1, 1);
        // An existing entry with the same key is replaced.
        map.put(key, sprite);
    }

    public void add(SharedTexture sharedTexture, String description) {
        try {
            // A texture that is already read-only is used as is rather than wrapped a second time.
            ImmutableSharedTexture immutableTexture = sharedTexture instanceof ImmutableSharedTexture ?
                    (ImmutableSharedTexture) sharedTexture :
                    new ImmutableSharedTexture(sharedTexture);

            // Expects a top-level "size" object with w and h and a "frames" array. Each frame has
            // filename, frame {x,y,w,h}, sourceSize {w,h} and an optional spriteSourceSize
            // {x,y,w,h}.
            JSONObject json = new JSONObject(description);
            JSONObject size = json.getJSONObject("size");
            JSONArray array = json.getJSONArray("frames");
            int w = size.getInt("w");
            int h = size.getInt("h");

            for (int i = 0, l = array.length(); i < l; i++) {
                JSONObject frameJson = array.getJSONObject(i);
                String name = frameJson.getString("filename");
                JSONObject frame = frameJson.getJSONObject("frame");
                JSONObject sourceSize = frameJson.getJSONObject("sourceSize");
                JSONObject spriteSourceSize = frameJson.optJSONObject("spriteSourceSize");

                Sprite sprite = new Sprite(immutableTexture);
                sprite.setKey(name);
                sprite.setImageSize(w, h);
                sprite.setFrame(frame.getInt("x"), frame.getInt("y"), frame.getInt("w"), frame.getInt("h"));
                sprite.setSpriteSize(sourceSize.getInt("w"), sourceSize.getInt("h"));

                // Without spriteSourceSize the trim rectangle stays empty, which getUV and
                // getVertices treat as untrimmed.
                if (spriteSourceSize != null) {
                    sprite.setSourceSize(spriteSourceSize.getInt("x"), spriteSourceSize.getInt("y"), spriteSourceSize.getInt("w"), spriteSourceSize.getInt("h"));
                }

                map.put(name, sprite);
            }
        } catch (JSONException ex) {
            // A parse error stops at the failing frame; frames already added stay in the map.
            ex.printStackTrace();
        }
    }

    public Sprite getSprite(String key) {
        Sprite sprite = map.get(key);

        // An unknown key gives null. Otherwise a fresh copy is returned, sharing the texture but
        // not the rectangles.
        return sprite == null ? null : new Sprite(sprite);
    }

    public void clear() {
        map.clear();
    }
}
