// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.upstream.DefaultUriDataSource): opens a
// URI by its scheme, for real:
// - http and https: a GET with the User-Agent, 8 s connect and read timeouts, redirects followed
//   (also between http and https, at most 5). A status outside 2xx throws
//   HttpDataSource.InvalidResponseCodeException; a connection failure (unknown host, refused,
//   timeout) throws HttpDataSource.HttpDataSourceException. The length is the Content-Length.
// - file, or no scheme: a local file; the length is the file's.
// - file:///android_asset/<path> and asset:///<path>: an asset of the context.
// - content: through the context's ContentResolver.
// Other schemes throw an IOException.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.google.android.exoplayer.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements DataSource {

    public static final int CONNECT_TIMEOUT_MS = 8000;
    public static final int READ_TIMEOUT_MS = 8000;
    private static final int MAX_REDIRECTS = 5;
    private static final String ASSET_PREFIX = "/android_asset/";

    private final Context context;
    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return openHttp(dataSpec);
        }
        String path = uri.getPath();
        if ("asset".equalsIgnoreCase(scheme)) {
            return openAsset(trimLeadingSlash(path));
        }
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            if (path == null) {
                throw new FileNotFoundException("No path: " + uri);
            }
            if (path.startsWith(ASSET_PREFIX)) {
                return openAsset(path.substring(ASSET_PREFIX.length()));
            }
            File file = new File(path);
            inputStream = new FileInputStream(file);
            return file.length();
        }
        if ("content".equalsIgnoreCase(scheme)) {
            AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor == null) {
                throw new FileNotFoundException("Could not open " + uri);
            }
            inputStream = descriptor.createInputStream();
            long length = descriptor.getLength();
            return length >= 0 ? length : C.LENGTH_UNBOUNDED;
        }
        throw new IOException("Unsupported URI scheme: " + uri);
    }

    private static String trimLeadingSlash(String path) {
        if (path == null) {
            return "";
        }
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private long openAsset(String path) throws IOException {
        inputStream = context.getAssets().open(path);
        int available = inputStream.available();
        return available > 0 ? available : C.LENGTH_UNBOUNDED;
    }

    private long openHttp(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection http;
            int responseCode;
            try {
                http = (HttpURLConnection) url.openConnection();
                http.setConnectTimeout(CONNECT_TIMEOUT_MS);
                http.setReadTimeout(READ_TIMEOUT_MS);
                http.setInstanceFollowRedirects(false);
                if (userAgent != null) {
                    http.setRequestProperty("User-Agent", userAgent);
                }
                http.connect();
                responseCode = http.getResponseCode();
            } catch (IOException e) {
                throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + url, e, dataSpec);
            }
            if (isRedirect(responseCode)) {
                String location = http.getHeaderField("Location");
                http.disconnect();
                if (location == null || redirects >= MAX_REDIRECTS) {
                    throw new HttpDataSource.HttpDataSourceException(
                            location == null ? "Redirect without Location from " + url : "Too many redirects", dataSpec);
                }
                url = new URL(url, location);
                continue;
            }
            if (responseCode < 200 || responseCode > 299) {
                HttpDataSource.InvalidResponseCodeException exception =
                        new HttpDataSource.InvalidResponseCodeException(responseCode, http.getHeaderFields(), dataSpec);
                http.disconnect();
                throw exception;
            }
            connection = http;
            try {
                inputStream = http.getInputStream();
            } catch (IOException e) {
                close();
                throw new HttpDataSource.HttpDataSourceException("Unable to read " + url, e, dataSpec);
            }
            return http.getContentLengthLong();
        }
    }

    private static boolean isRedirect(int responseCode) {
        return responseCode == 300 || responseCode == 301 || responseCode == 302 || responseCode == 303
                || responseCode == 307 || responseCode == 308;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (inputStream == null) {
            throw new IOException("Not open");
        }
        return inputStream.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            // Closing a half-read HTTP stream may fail; the connection is dropped below anyway.
        } finally {
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
