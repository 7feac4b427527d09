/*
 * Sends HTTP and HTTPS requests with HttpURLConnection and converts JSON into Bundles. request
 * opens and configures a connection in a fixed order: filter headers, TLS trust setup for https,
 * request headers, method, and then the body, whose write opens the connection. fetchData runs
 * request, reads the status and body, logs them, wraps everything in a QueryResult and
 * disconnects. The trust manager installed for https defers to the system trust store and compares
 * certificate fingerprints from getThumbPrint against a fixed set. fromJson does not use the
 * network code.
 */
package in.bravebex.social.services.network;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import com.bravebex.common.utils.HLog;

import in.bravebex.social.data.SocialConstants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tools {
    /**
     * Hex SHA-256 fingerprints in the format getThumbPrint produces. checkServerTrusted consults
     * them only for certificates whose subject passes its name test, and a fingerprint that is not
     * in the set is logged, not rejected.
     */
    private static final HashSet<String> trustedFingerprints = new HashSet<>();
    static {
        trustedFingerprints.add("677fcb74091f50b67609ff683fd9376f6bcda9c723751f1b1d3ac793d672ca66");
        trustedFingerprints.add("caa34c71e787d3bef7228c4c185019768fd5bdb542df0a889a6884cc69161972");
        trustedFingerprints.add("8555951b66a289bf4702c6f5cd3bf91462f632b82e250ba61cdd68139996d44d");
    }

    /**
     * Passes a null method, so request chooses POST when there is a body and the connection
     * default of GET otherwise.
     */
    public static QueryResult fetchData(String requestUrl, String postData, Bundle headers) {
        return fetchData(requestUrl, postData, headers, null);
    }

    /**
     * Returns null when any step throws, including connection and read errors. Otherwise it
     * returns a QueryResult with the status, a body string that is never null, and the response
     * header fields.
     */
    public static QueryResult fetchData(String requestUrl, String postData, Bundle headers, String method) {
        QueryResult result = null;
        HttpURLConnection urlConnection = null;
        final long startTime = System.currentTimeMillis();
        String data = null;
        try {
            urlConnection = request(requestUrl, postData, headers, method);
            final int responseCode = urlConnection.getResponseCode();
            // HEAD responses carry no body, so nothing is read and the body ends up empty.
            if (!"HEAD".equalsIgnoreCase(method)) {
                // Only 2xx and 4xx bodies are read. For example, a 404 returns the error stream's
                // text, while a 301 or a 503 yields an empty body. getErrorStream can return null,
                // in which case readString returns null, and that also becomes empty.
                if (responseCode / 100 == 2) { // 2xx ok
                    data = readString(urlConnection.getInputStream());
                } else if (responseCode / 100 == 4) { // 4xx client error
                    data = readString(urlConnection.getErrorStream());
                }
            }

            if (HLog.isAvailable()) {
                log(requestUrl, headers, responseCode, method, postData, data, urlConnection);
            }

            // Header fields are read here, before the finally block disconnects.
            result = new QueryResult(responseCode, data == null ? "" : data, urlConnection.getHeaderFields());


        } catch (Exception e) {
            HLog.e("error", e);
            // When the failure came within 50 ms of the start, the thread sleeps 100 ms before
            // null is returned.
            if (System.currentTimeMillis() - startTime < 50) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    HLog.e("error", ex);
                }
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return result;
    }
    
    /**
     * Reads the stream to its end in 10000-byte chunks and decodes it as UTF-8. Any exception,
     * including the NullPointerException from a null stream, is printed and makes the result null.
     */
    public static String readString(InputStream in) {
        String result = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();

            byte[] chunk = new byte[10000];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            result = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    public static HttpURLConnection request(String queryUrl, String queryPost, Bundle headers) throws IOException {
        return request(queryUrl, queryPost, headers, null);
    }
    /**
     * Headers and the method must be set before getOutputStream, because that call connects and a
     * connected HttpURLConnection rejects them. The steps below keep that order.
     */
    public static HttpURLConnection request(String queryUrl, String queryPost, Bundle headers, String method) throws IOException {
        URL url = new URL(queryUrl);
        
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // A null headers argument is replaced so that SocialConstants.addFilter always gets a
        // bundle. Whatever addFilter adds is sent along with the other headers below.
        if (headers == null) {
            headers = new Bundle();
        }

        SocialConstants.addFilter(headers);

        // This if has no braces, so it governs the whole try block. Only https URLs get the custom
        // socket factory.
        if (URLUtil.isHttpsUrl(url.toString()))
        // Trust manager that validates against the system trust store and logs certificate fingerprints
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform default trust store. The first
            // X509TrustManager it offers becomes the delegate.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (defaultTrustManager == null) {
                throw new IllegalStateException("No default X509TrustManager");
            }
            final X509TrustManager systemTrustManager = defaultTrustManager;

            TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrustManager.getAcceptedIssuers();
                }

                // Rejects a null or empty chain. Otherwise it only logs the first certificate's
                // fingerprint.
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    if ((certs == null) || (certs.length <= 0))
                        throw new CertificateException("checkClientTrusted");
                    final X509Certificate cert = certs[0];
                    final String fingerprint = getThumbPrint(cert);
                    if (HLog.isAvailable()) {
                        HLog.d("Tools", "checkClientTrusted fingerprint: " + fingerprint + " authType: " + authType);
                    }
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    if ((certs == null) || (certs.length <= 0))
                        throw new CertificateException("checkServerTrusted");
                    // The system check runs first and sits outside the inner try, so a
                    // CertificateException it throws ends the handshake. Everything after it only
                    // logs, and exceptions there are caught.
                    systemTrustManager.checkServerTrusted(certs, authType);
                    final X509Certificate cert = certs[0];
                    final String fingerprint = getThumbPrint(cert);
                    try {
                        if (cert.getSubjectDN().getName().contains("vrsocial.example")) {
                            if (HLog.isAvailable()) {
                                HLog.d("Tools", "checkServerTrusted fingerprint: "
                                        + fingerprint + " authType: " + authType
                                        + " name: " + cert.getSubjectX500Principal().getName());
                            }
                            if (!trustedFingerprints.contains(fingerprint)) {
                                if (HLog.isAvailable()) {
                                    HLog.e("Tools", String.format("Not trusted certificate on request with host: %s",
                                            url.getHost()));
                                }
                            }
                        }

                    } catch (Exception ex) {
                        HLog.e("Tools", ex);
                    }
                }
            }};

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!headers.isEmpty()) {
            for (String key : headers.keySet()) {
                String value = headers.getString(key);
                urlConnection.setRequestProperty(key, value);
            }
        }

        // Set after the caller's headers, so it replaces any Accept-Encoding they carried.
        urlConnection.setRequestProperty("Accept-Encoding", "");

        if (!TextUtils.isEmpty(method)) {
            urlConnection.setRequestMethod(method);
        }

        // A non-empty body turns on output and is written as UTF-8. With no explicit method the
        // request becomes POST; for example, a body with a null method gives POST, while a body
        // with PUT stays PUT.
        if (!TextUtils.isEmpty(queryPost)) {
            if (TextUtils.isEmpty(method)) {
                urlConnection.setRequestMethod("POST");
            }
            urlConnection.setDoOutput(true);
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(urlConnection.getOutputStream());

                out.write(queryPost.getBytes("UTF-8"));
                out.flush();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return urlConnection;
    }
    
    /**
     * Hashes text, not the DER bytes. The encoded certificate is Base64-encoded, and every line
     * break and other control, format or space character is dropped. The result is re-wrapped into
     * 64-character lines joined by CRLF, with no trailing break; for example, 130 Base64
     * characters become 64, CRLF, 64, CRLF, 2 before hashing. Any failure prints the exception and
     * returns null.
     */
    public static String getThumbPrint(X509Certificate cert) { 
        String str = null;
        try { 
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String base64Certificate = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
            final StringBuilder sb = new StringBuilder();
            int count = 0;
            char temp;
            int gc;
            char [] cs = base64Certificate.toCharArray();
            for(int i = 0, csLength = cs.length; i < csLength; i++ ) {
                temp = cs[i];
                gc = Character.getType(temp);
                if(gc == Character.CONTROL|gc == Character.FORMAT|gc == Character.SURROGATE|gc == Character.UNASSIGNED|gc == Character.LINE_SEPARATOR|gc == Character.PARAGRAPH_SEPARATOR|gc == Character.SPACE_SEPARATOR) continue;
                if (count >= 64) {
                    sb.append("\r\n");
                    count = 0;
                }
                sb.append(temp);
                count++;
            }
            md.update(sb.toString().getBytes("UTF-8"));
            str = bytesToHexString(md.digest());
        } catch (Exception e) { 
            e.printStackTrace (); 
        } 
        return str;
    } 

    /**
     * Writes the request and response details to HLog. The Authorization value is masked in a
     * copy, so the caller's bundle keeps the real token.
     */
    private static void log(String requestUrl, Bundle requestHeaders, int responseCode, @Nullable String method, @Nullable String postData,
                            @Nullable String data, HttpURLConnection urlConnection) {
        HLog.d("fetchData", "url: " + requestUrl +
                " responseCode: " + responseCode +
                " method: " + method);
        if (requestHeaders != null) {
            // Mask credentials before logging
            Bundle loggedHeaders = new Bundle(requestHeaders);
            if (loggedHeaders.containsKey("Authorization")) {
                loggedHeaders.putString("Authorization", "***");
            }
            HLog.d("fetchData", "request headers: " + loggedHeaders.toString());
        }

        HLog.d("fetchData", "postData: " + postData);

        HLog.d("fetchData", "result: " + data);

        Map<String, List<String>> map = urlConnection.getHeaderFields();

        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> list = entry.getValue();
            if (list != null) {
                for (String value : list) {
                    HLog.d("fetchData", "header, key: " + entry.getKey() + ", value: " + value);
                }
            }
        }
    }

    /**
     * Each byte is masked to the range 0 to 255 and written as two lowercase hex digits. For
     * example, 10 gives 0a and -1 gives ff.
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Copies a JSONObject into a Bundle key by key. Keys in exclude are skipped only at the top
     * level, because nested objects are converted with a null exclude list.
     */
    public static Bundle fromJson(final JSONObject json, String... exclude) {
        HashSet<String> excludeSet = new HashSet<>();
        if (exclude != null) {
            for (String item : exclude) excludeSet.add(item);
        }
        final Bundle bundle = new Bundle();
        if (json != null) {
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                if (excludeSet.contains(key)) continue;
                JSONArray arr = json.optJSONArray(key);
                JSONObject obj = json.optJSONObject(key);
                Object object = json.opt(key);
                // The order of the checks decides the stored type: a nested object first, then
                // arrays, then Double, Long, Integer and Boolean, and anything else as its string
                // form.
                if (obj != null ) { // {}
                    bundle.putBundle(key, fromJson(obj, null));
                } else if ( arr != null && arr.length() <= 0 ) { // [] empty
                    bundle.putStringArray(key, new String[0]);
                } else if ( arr != null && arr.optString(0) != null ) { // [ "item" ]
                    String[] newarr = new String[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        newarr[i] = arr.optString(i);
                    }
                    bundle.putStringArray(key, newarr);
                } else if ((object instanceof Double) && (!Double.isNaN(json.optDouble(key)))) {
                    bundle.putDouble(key, json.optDouble(key));
                } else if (object instanceof Long) {
                    bundle.putLong(key, json.optLong(key));

                } else if (object instanceof Integer) {
                    bundle.putInt(key, json.optInt(key));

                } else if (object instanceof Boolean) {
                    bundle.putBoolean(key, json.optBoolean(key));

                } else if (json.optString(key) != null) {
                    bundle.putString(key, json.optString(key));
                } else {
                    HLog.e("Tools", "unable to transform json to bundle " + key);
                }
            }
        }
        return bundle;
    }

}
