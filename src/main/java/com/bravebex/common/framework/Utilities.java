/*
 * Static helpers for numeric interpolation and vector/quaternion math, stream and asset reading,
 * HTTP(S) requests, certificate fingerprinting, query-string parsing, text and time formatting,
 * device checks, and a small file-based bitmap cache. requestHttp installs a trust manager that
 * first defers to the platform trust store and then hashes the leaf certificate with getThumbPrint
 * (via bytesToHexString) to compare against trustedFingerprints for logging. interpolateQuaternion
 * is built from dotProduct, product, subVector, addVector and normalizeVector. The three
 * bitmap-cache methods resolve files through getDiskCacheDir while holding the shared
 * diskCacheLock. Many methods catch exceptions and return null, false, -1 or 0 instead of
 * throwing, so callers must check results.
 */
package com.bravebex.common.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.bravebex.common.utils.HLog;
import com.google.vr.ndk.base.GvrLayout;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds only static members and static state, so every caller in the process shares the
 * fingerprint set, the cache lock and the captured hostname verifier.
 */
public class Utilities {
	/**
	 * Lowercase hex SHA-256 values in the exact form getThumbPrint produces; checkServerTrusted
	 * consults them only to decide whether to write an error log entry.
	 */
	private static final HashSet<String> trustedFingerprints = new HashSet<>();
	/**
	 * Serializes all reads and writes of cache files within this process, so a reader never sees a
	 * file that putCachedBitmap has deleted but not yet rewritten.
	 */
	private static final Object diskCacheLock = new Object();
	// platform verifier captured before requestHttp replaces the default one
	private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	static {
		// Lookups are exact string matches, so entries must be lowercase with no separators,
		// matching bytesToHexString output.
		trustedFingerprints.add("677fcb74091f50b67609ff683fd9376f6bcda9c723751f1b1d3ac793d672ca66");
		trustedFingerprints.add("caa34c71e787d3bef7228c4c185019768fd5bdb542df0a889a6884cc69161972");
		trustedFingerprints.add("8555951b66a289bf4702c6f5cd3bf91462f632b82e250ba61cdd68139996d44d");
	}
	public static float interpolate(int value, int min, int max, float min_value, float max_value){
		float result = min_value;
		// The result is not clamped, so values outside [min, max] extrapolate. Equal bounds or
		// equal outputs return min_value, which avoids division by zero.
		if(max_value != min_value && min != max) result = min_value + (max_value - min_value) * (value - min) / (max - min);
		return result;
	}
	
	/**
	 * The product is computed in int before the integer division, so results truncate and large
	 * ranges can overflow. Example: value 5 in [0,10] mapped to [0,3] gives 3*5/10 = 15/10 = 1.
	 */
	public static int interpolate(int value, int min, int max, int min_value, int max_value){
		int result = min_value;
		if(max_value != min_value && min != max) result = min_value + (max_value - min_value) * (value - min) / (max - min);
		return result;
	}

	/**
	 * The long difference value - min is promoted to double, so the division is floating point.
	 */
	public static double interpolate(long value, long min, long max, double min_value, double max_value) {
		double result = min_value;
		if (max_value != min_value && min != max) result = min_value + (max_value - min_value) * (value - min) / (max - min);
		return result;
	}

	public static float interpolate(float value, float min, float max, float min_value, float max_value){
		float result = min_value;
		if(max_value != min_value && min != max) result = min_value + (max_value - min_value) * (value - min) / (max - min);
		return result;
	}

	/**
	 * Returns the signed shortest difference a2 - a1 by also testing a1 shifted by one full turn
	 * either way. Example: a1 = 0.1, a2 = 6.2 gives amid 6.1 and ahi about 0.183, so a1 becomes
	 * about 6.383 and the result is about -0.183. Only one wrap is tried, so inputs should lie
	 * within one turn of each other.
	 */
	public static float getDifferenceAngle(float a1, float a2){
		float angle_low = a1 - (float)Math.PI*2;
    	float angle_hi = a1 + (float)Math.PI*2;
    	float amid = Math.abs(a2 - a1);
    	float alow = Math.abs(a2 - angle_low);
    	float ahi = Math.abs(a2 - angle_hi);
    	float result = 0;
    	if(ahi < alow){
    		if(ahi < amid) a1 = angle_hi;
    		result = a2 - a1;
    	 }
    	 else{
    		if(alow < amid) a1 = angle_low;
    		result = a2 - a1;
    	 }
    	return result;
	}
	
	 
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Doubles inSampleSize until both halved dimensions fit within the request, giving the
		// smallest power of two that does. Example: 4000x3000 with a 1000x1000 request goes 1, 2,
		// 4, and at 4 the sizes are 1000x750, so it returns 4.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			while ((height / inSampleSize) > reqHeight
					|| (width / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	/**
	 * Reads to end of stream and decodes the bytes as UTF-8. Any exception is printed and null is
	 * returned. The input stream is left open for the caller to close.
	 */
	public static String readString(InputStream in) {
        String result = null;
        ByteArrayOutputStream bao = null;
        try 
        {
            bao = new ByteArrayOutputStream();
            byte[] buffer = new byte[10000];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bao.write(buffer, 0, count);
            }
            result = new String(bao.toByteArray(), "UTF-8");
        } 
        catch (Exception e) { 
            e.printStackTrace();
        } finally {
        	if(bao != null)
				try {
					bao.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        }
 
        return result;
    }
	
	/**
	 * Any existing file is deleted first, and true is returned only after the whole stream has
	 * been copied. On failure a partially written file can remain. The input stream is not closed
	 * here.
	 */
	public static boolean readToFile(InputStream in, android.content.Context context, java.io.File file) {
        boolean result = false;
        java.io.FileOutputStream fos = null;
        try 
        {
            file.delete();
            fos = new java.io.FileOutputStream(file);
            byte[] buffer = new byte[10000];
            int count;
            while ((count = in.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            result = true;
        } 
        catch (Exception e) { 
            e.printStackTrace();
        } finally {
            if(fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        }
 
        return result;
    }
	
	/**
	 * Unlike readString, read errors propagate to the caller rather than being swallowed. The
	 * stream is left open.
	 */
	public static byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		 
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
		  byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
	
	/**
	 * A null item throws NullPointerException. Null entries in the array simply never match.
	 */
	public static boolean find(String[] array, String item){
		boolean result = false;
		for(String str: array){
			if(item.equals(str)){
				result = true;
				break;
			}
		}
		return result ;
	}

    public static float getWidthByAngle(float r, double angle_degree){
		// Arc length r times the angle in radians, e.g. r = 2 and 90 degrees gives about 3.14.
		return (float)(r * Math.toRadians(angle_degree));
    }

    public static float getSagitta(float radius, float length){
        // Height of the circular segment cut by a chord of the given length. Example: radius 5,
        // chord 8 gives 5 - sqrt(25 - 16) = 2. A chord longer than the diameter gives NaN.
        return radius - (float) Math.sqrt(Math.pow(radius, 2) - Math.pow(length/2.0, 2));
    }

    /**
     * Piecewise-linear lookup that assumes positions are ascending. Values at or below the first
     * position, or beyond the last, clamp to the first or last value. Null, mismatched or empty
     * arrays return 0.
     */
    public static float interpolate(float[] values, float[] positions, float value){
		float result = 0;
		if(positions == null || values == null || values.length != positions.length)
			return result;
		int count = values.length;
		for(int i = 0; i < count; i++) {
			// The i == count-1 test stops positions[i + 1] from being read past the end. Example:
			// positions {0,10,20}, values {1,3,7} and value 15 reach i = 1 and interpolate to 3 +
			// 4*5/10 = 5.
			if(value <= positions[i] || i == count-1) {
				result = values[i];
				break;
			} else if(value < positions[i + 1]){
				result = interpolate(value, positions[i], positions[i + 1], values[i], values[i + 1]);
				break;
			}
		}
		return result;
	}

	public static HttpsURLConnection request(String uri, String query, Bundle headers) throws IOException {
        // The cast throws ClassCastException when the URI does not produce an HTTPS connection.
        return (HttpsURLConnection)requestHttp(uri, query, headers);
    }

    public static HttpURLConnection requestHttp(String uri, String query, Bundle headers) throws IOException {
        final URL url = new URL(uri);
        // openConnection does not connect yet, so the socket factory and headers set below still
        // take effect.
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        try {
            // Passing a null KeyStore initializes the factory from the platform's default trusted
            // certificates.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager platformTrustManager = null;
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    platformTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (platformTrustManager == null)
                throw new IllegalStateException("No default X509TrustManager");
            final X509TrustManager defaultTrustManager = platformTrustManager;

            // Validates with the platform trust store and additionally logs certificate fingerprints
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            if(certs == null || certs.length <= 0)
                                throw new CertificateException("checkClientTrusted");
                            // Only logs the fingerprint of the first certificate. An empty chain
                            // is rejected, and any non-empty chain is accepted.
                            X509Certificate x509 = certs[0];
                            String fingerprint = getThumbPrint(x509);
                            if(HLog.isAvailable()){
                                HLog.d("Utilities", String.format("checkClientTrusted fingerprint: %s authType: %s", fingerprint, authType));
                            }
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            if(certs == null || certs.length <= 0)
                                throw new CertificateException("checkServerTrusted");
                            // The platform check runs first, so an untrusted chain aborts the
                            // handshake with its exception before any fingerprint work happens.
                            defaultTrustManager.checkServerTrusted(certs, authType);
                            X509Certificate x509 = certs[0];
                            String fingerprint = getThumbPrint(x509);
                            // The subject match and logging are wrapped so that a failure while
                            // logging cannot fail an otherwise accepted handshake. A fingerprint
                            // missing from trustedFingerprints only produces an error log and does
                            // not throw.
                            try {
                                if(x509.getSubjectDN().getName().contains("vrportal.example")){
                                    if(HLog.isAvailable()){
                                        HLog.d("Utilities", "checkServerTrusted fingerprint: " + fingerprint + " authType: " + authType + " name: " + x509.getSubjectX500Principal().getName());
                                    }
                                    if(!trustedFingerprints.contains(fingerprint) && HLog.isAvailable()){
                                        HLog.e("Utilities", String.format("Unknown fingerprint for url: %s  cert: %s", url, x509.toString()));
                                    }
                                }
                            } catch (Exception ex){
                                HLog.e("Utilities", ex);
                            }
                        }
                    }
            };

            // This replaces the process-wide default verifier on every call. It wraps the verifier
            // captured at class load and also rejects empty host names.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String s, SSLSession sslSession) {
                    return !TextUtils.isEmpty(s) && defaultHostnameVerifier.verify(s, sslSession);
                }
            });
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            if (con instanceof HttpsURLConnection) {
                ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
            }
        } catch (Exception e) {
            HLog.e("Utilities", e);
        }
        if(headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                String value = headers.getString(key);
                con.setRequestProperty(key, value);
            }
        }
        // A non-empty query switches the request to POST and writes the UTF-8 body. Getting the
        // output stream connects, so the headers must be set before this point.
        if(!TextUtils.isEmpty(query)) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            BufferedOutputStream os = null;
            try {
                os = new BufferedOutputStream(con.getOutputStream());
                os.write(query.getBytes("UTF-8"));
                os.flush();
            } finally {
                if(os != null)
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        return con;

    }

    public static String getThumbPrint(X509Certificate cert)
    {
        String resultString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // The hash is taken over PEM-style text, not the raw DER bytes. Base64 line breaks and
            // whitespace are stripped and the text is rewrapped at 64 characters with CRLF.
            byte[] der = cert.getEncoded();
            String base64Certificate = Base64.encodeToString(der, Base64.DEFAULT);
            StringBuilder formattedCertificate = new StringBuilder();
            int k = 0;
            for (char ch : base64Certificate.toCharArray()) {
                int gc = Character.getType(ch);
                if(gc == Character.CONTROL || gc == Character.FORMAT ||
                        gc == Character.SURROGATE || gc == Character.UNASSIGNED ||
                        gc == Character.LINE_SEPARATOR || gc == Character.PARAGRAPH_SEPARATOR ||
                        gc == Character.SPACE_SEPARATOR)
                    continue;
                // The break is inserted before the 65th character rather than after the 64th, so
                // no trailing CRLF is added. Example: 130 Base64 characters become 64 + CRLF + 64
                // + CRLF + 2.
                if(k >= 64){
                    k = 0;
                    formattedCertificate.append("\r\n");
                }
                formattedCertificate.append(ch);
                k++;
            }
            md.update(formattedCertificate.toString().getBytes("UTF-8"));

            byte[] digest = md.digest();
            resultString = bytesToHexString(digest);
        }catch(Exception e){
            e.printStackTrace();
            // Any failure, such as an encoding error, yields null. Lookups in trustedFingerprints
            // then simply find nothing.
            resultString = null;
        }
        return resultString;
    }

    public static String bytesToHexString(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before indexing stops negative bytes from producing negative indexes.
            // Example: byte -1 (0xFF) becomes "ff".
            buf.append(hexArray[(bytes[i] & 0xF0) >> 4]);
            buf.append(hexArray[bytes[i] & 0x0F]);
        }
        return buf.toString();
    }

    public static Map<String, String> getQueryParameters(String uri){
        int start = uri.indexOf('?');
        // A '?' at index 0 is not treated as a separator, so the '?' stays in the first key.
        String parameters_str = start > 0 ? uri.substring(start + 1) : uri;

        String [] parameters = parameters_str.split("&");
        Map<String, String> map = new HashMap<>();
        for(String parameter: parameters){
            // Keys and values are not URL-decoded. A part with no '=' or with more than one '='
            // maps to null, e.g. "a?x=1&y&k=a=b" gives x=1, y=null, k=null. A repeated key keeps
            // its last value.
            String[] pair = parameter.split("=");
            String key = pair[0];
            map.put(key, pair.length == 2 ? pair[1]: null);
        }

        return map;
    }

    public static String decode(String s){
        String result = null;
        try{
            // Null or empty input returns "" rather than null. URLDecoder also turns '+' into a
            // space.
            result = TextUtils.isEmpty(s) ? "" : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static String readAssetFile(AssetManager assetManager, String filePath){
		String result = null;
        InputStream in = null;
        try {
            in = assetManager.open(filePath);
            result = readString(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(in != null){
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }
        return result;
	}

	public static String getReadableDuration(long timestampt) {
		// A future timestamp gives a negative duration and falls through to second resolution.
		long duration = System.currentTimeMillis() - timestampt;
		HLog.d("fftf", "getDate, timestampt: " + timestampt + "  duration: " + duration);
		String result;
		if(duration >= TimeUnit.DAYS.toMillis(2)) {
			result = SimpleDateFormat.getDateInstance().format(new Date(timestampt));
		} else {
			long resolution;
			// The unit matches the elapsed span. For example, 90 minutes ago uses hour resolution,
			// so the text is rounded to whole hours. Spans of two days or more use an absolute
			// locale date instead.
			if(duration >= DateUtils.DAY_IN_MILLIS) {
				resolution = DateUtils.DAY_IN_MILLIS;
			} else if(duration >= DateUtils.HOUR_IN_MILLIS) {
				resolution = DateUtils.HOUR_IN_MILLIS;
			} else if(duration >= DateUtils.MINUTE_IN_MILLIS) {
				resolution = DateUtils.MINUTE_IN_MILLIS;
			} else {
				resolution = DateUtils.SECOND_IN_MILLIS;
			}
			result = DateUtils.getRelativeTimeSpanString(timestampt, System.currentTimeMillis(), resolution).toString();
		}
		return result;
	}

	public static String fromHtmlToString(String source) {
		// API 24 and later need the flags argument. Older versions use the one-argument form.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(source).toString();
	}

	public static Spanned fromHtmlToSpanned(String source) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
	}

	/**
	 * Component 0 selects the lowest byte and 3 the highest, which in an ARGB int are blue and
	 * alpha. Example: 0xFF8040C0 with component 1 gives 0x40 / 255, about 0.251.
	 */
	public static float getColorComponent(int color, int component) {
		//mask each color to use this code for colors type like Color.argb(1.0f, r, g, b)
		return (float)((color >> (component * 8)) & 255) / 255.0f;
	}

	public static int getViewerType(Activity activity) {
		int result = -1;
		try {
			// A temporary layout is created only to query the viewer type and is shut down
			// afterwards. Any failure returns -1.
			GvrLayout gvrLayout = new GvrLayout(activity);
			result = gvrLayout.getGvrApi().getViewerType();
			gvrLayout.shutdown();
		} catch (Exception ex){
			HLog.e(ex);
		}
		return result;
	}

	public static boolean appInstalledOrNot(Activity activity, String packageName) {
		PackageManager pm = activity.getPackageManager();
		boolean app_installed = false;
		try {
			// The lookup throws NameNotFoundException for an unknown package, which is the only
			// path to false.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException ignored) { }
		return app_installed;
	}

	/**
	 * Angle at vertex b between the rays toward a and toward c, in radians from 0 to pi, with z
	 * fixed at 0. Example: a = (1,0), b = (0,0), c = (0,1) gives acos(0) = pi/2. If a or c equals
	 * b, the division is by zero and the result is NaN.
	 */
	public static double getAngle(double ax, double ay,
						   double bx, double by,
						   double cx, double cy) {
		double ab_x = ax - bx;
		double ac_x = cx - bx;
		double ab_y = ay - by;
		double ac_y = cy - by;
		double ab_z = 0;
		double ac_z = 0;

		double ab_d = Math.sqrt(ab_x*ab_x + ab_y*ab_y + ab_z*ab_z);
		double ac_d = Math.sqrt(ac_x*ac_x + ac_y*ac_y + ac_z*ac_z);

		return Math.acos((ab_x*ac_x + ab_y*ac_y + ab_z*ac_z) / (ab_d * ac_d));
	}

	public static float dotProduct(float[] v1, float[] v2){
		float result = 0;
		// Null or different-length vectors return 0 rather than throwing.
		if(v1 != null && v2 != null && v1.length == v2.length) {
			for(int i = 0; i < v1.length; i++)
				result += v1[i] * v2[i];
		}
		return result;
	}

	/**
	 * result must be at least as long as v1. Because the work is element by element, result may be
	 * the same array as v1.
	 */
	public static void product(float[] v1, float k, float[] result){
		if(v1 != null)
			for(int i = 0; i < v1.length; i++)
				result[i] = v1[i] * k;
	}

	public static void normalizeVector(float[] v1, float[] result){
		if(v1 != null) {
			float modulus = (float) Math.sqrt(dotProduct(v1, v1));
			// A zero-length vector leaves result unchanged.
			if(Float.compare(modulus, 0) != 0)
				for (int i = 0; i < v1.length; i++)
					result[i] = v1[i] / modulus;
		}
	}

	public static void subVector(float[] v1, float[] v2, float[] result){
		// Mismatched or null inputs leave result untouched. Output may alias either input.
		if(v1 != null && v2 != null && v1.length == v2.length) {
			for(int i = 0; i < v1.length; i++)
				result[i] = v1[i] - v2[i];
		}
	}

	public static void addVector(float[] v1, float[] v2, float[] result){
		if(v1 != null && v2 != null && v1.length == v2.length) {
			for(int i = 0; i < v1.length; i++)
				result[i] = v1[i] + v2[i];
		}
	}

	// q is used as scratch space and is modified
	public static void interpolateQuaternion(float[] q1, float[] q, float t, float[] result) {
		// Normalized linear interpolation. A t outside [0,1] or any null argument makes this a
		// no-op. q1 is copied first so that result may be the same array as q1. When the dot
		// product is negative, q is negated into result so the path takes the shorter hemisphere;
		// t = 0 returns normalized q1.
		if (q1 != null && q != null && result != null && !(t > 1.0) && !(t < 0)) {
			float[] q0 = Arrays.copyOf(q1, q1.length);
			float dot = dotProduct(q0, q);
			if (dot < 0) {
				product(q, -1, result);
				q = result;
			}

			subVector(q, q0, q);
			product(q, t, q);
			addVector(q0, q, result);
			normalizeVector(result, result);
		}
	}

	@Nullable
	public static Bitmap getCachedBitmap(@NonNull Context context, @NonNull String path, @NonNull String key) {
		Bitmap result = null;
		synchronized (diskCacheLock) {
			try {
				// The file name is key.hashCode(), so two keys with equal hash codes share one
				// cache file.
				File cache_file = getDiskCacheDir(context, path + File.separator + String.valueOf(key.hashCode()));
				if (cache_file != null && cache_file.isFile() && cache_file.exists()) {
					// decodeFile returns null for a file that is not a decodable image, so result
					// can be null even when the file exists.
					result = BitmapFactory.decodeFile(cache_file.getAbsolutePath());
				}
			} catch (Exception ex) {
				HLog.e("fftf", ex);
			}
		}
		return result;
	}

	@Nullable
	public static boolean existsCachedBitmap(@NonNull Context context, @NonNull String path, @NonNull String key) {
		boolean result = false;
		synchronized (diskCacheLock) {
			try {
				File cache_file = getDiskCacheDir(context, path + File.separator + String.valueOf(key.hashCode()));
				// isFile already implies existence, so a directory at this path reports false.
				if (cache_file != null && cache_file.isFile()) {
					result = cache_file.exists();
				}
			} catch (Exception ex) {
				HLog.e(ex);
			}
		}
		return result;
	}

	@Nullable
	public static void putCachedBitmap(@NonNull Context context, @NonNull String path, @NonNull String key, byte[] body) {
		synchronized (diskCacheLock) {
			FileOutputStream fos = null;
			try {
				File cache_file = getDiskCacheDir(context, path + File.separator + String.valueOf(key.hashCode()));
				if(cache_file != null) {
					// An existing file is deleted and recreated. If either step fails, the method
					// returns silently without writing, and the finally block still runs.
					if (cache_file.exists()) {
						if(!cache_file.delete()) {
							return;
						}
					} else {
						// Parent directories are created only when the file did not already exist,
						// since an existing file implies they exist.
						cache_file.getParentFile().mkdirs();
					}
					if(!cache_file.createNewFile()) {
						return;
					}
					fos = new FileOutputStream(cache_file);
					fos.write(body);
					fos.flush();
				}
			} catch (Exception e) {
				HLog.e(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ignored) {
						HLog.e(ignored);
					}
				}
			}
		}
	}

	//path is the file/folder name relative to the cache directory
	public static File getDiskCacheDir(Context context, String path) {
		File result = null;
		String cache_path = null;

		// External cache is preferred when storage is mounted or non-removable.
		// getExternalCacheDir can return null, which throws here and is logged, and the code then
		// falls back to internal cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			try {
				cache_path = context.getExternalCacheDir().getPath();
			} catch (Exception ex){
				HLog.e(ex);
			}
		}
		if(TextUtils.isEmpty(cache_path)) {
			try {
				cache_path = context.getCacheDir().getPath();
			} catch (Exception ex) {
				HLog.e(ex);
			}
		}
		// Returns null when neither cache directory is available. The returned path's directories
		// are not created here.
		if(!TextUtils.isEmpty(cache_path)) {
			result = new File(cache_path + File.separator + path);
		}
		return result;
	}
}
