package in.bravebex.media.exoplayer;

import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Answers a Widevine DRM session's requests over HTTP.
 * <p>
 * Provisioning: a POST to the request's default URL with the request data as the
 * {@code signedRequest} query parameter. Licence: a POST of the key request's bytes to the licence
 * URL given here (the request's default URL when none is given), with the token, when there is
 * one, as an {@code Authorization: Bearer} header. An answer outside 2xx throws an IOException.
 */
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

	private static final int TIMEOUT_MS = 10000;

	private final String licenseUrl;
	private final String token;

	/**
	 * @param licenseUrl the licence server, or null / empty for the request's own URL
	 * @param token sent with licence requests; null or empty for none
	 */
	public WidevineTestMediaDrmCallback(String licenseUrl, String token) {
		this.licenseUrl = licenseUrl;
		this.token = token;
	}

	@Override
	public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
		String url = Uri.parse(request.getDefaultUrl()).buildUpon()
				.appendQueryParameter("signedRequest", new String(request.getData(), StandardCharsets.UTF_8))
				.build().toString();
		return post(url, null, null);
	}

	@Override
	public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
		String url = !TextUtils.isEmpty(licenseUrl) ? licenseUrl : request.getDefaultUrl();
		if (TextUtils.isEmpty(url)) {
			throw new IOException("No licence URL");
		}
		return post(url, request.getData(), token);
	}

	private static byte[] post(String url, byte[] body, String token) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			if (!TextUtils.isEmpty(token)) {
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			try {
				if (body != null) {
					out.write(body);
				}
			} finally {
				out.close();
			}
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode > 299) {
				throw new IOException("DRM server " + url + " answered " + responseCode);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					result.write(buffer, 0, read);
				}
				return result.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
