/*
 * Builds one HTTP call step by step. The chained methods collect path segments, a verb, headers,
 * query parameters, a bearer token and a body on the builder. getUrl joins the root URL with the
 * segments and parameters, and execute hands everything to an IFetcher as a FetchRequest. All
 * state is mutable and never reset, so a reused builder keeps every earlier header, parameter and
 * segment. A failed fetch comes back as a synthetic response instead of an exception.
 */
package in.bravebex.social.services.network;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bravebex.common.utils.HLog;
import com.bravebex.infrastructure.network.FetchRequest;
import com.bravebex.infrastructure.network.FetchResponse;
import com.bravebex.infrastructure.network.IFetcher;
import com.bravebex.infrastructure.network.INetworkConfiguration;
import com.bravebex.social.services.NoCertificateCheckFetcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import in.bravebex.social.tools.JsonUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class ApiRequestBuilder {
    protected final String rootUrl;

    protected ArrayList<String> resources = new ArrayList<>(1);
    /**
     * Defaults to GET. verb replaces it with any string, and the constants below are the usual
     * values.
     */
    protected String verb = GET;
    protected String userIdToken = null;
    protected String postData = null;
    protected Bundle headers = new Bundle(1);
    /**
     * This is a Hashtable, so withParameter throws NullPointerException on a null name or value.
     * Parameters also reach the query in hash order, not in insertion order.
     */
    protected Dictionary<String, String> parameters = new Hashtable<>(0);
    private final IFetcher fetcher;

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String HEAD = "HEAD";

    protected ApiRequestBuilder(INetworkConfiguration networkConfiguration, IFetcher fetcher) {
        rootUrl = networkConfiguration.getRootUrl();
        this.fetcher = fetcher;
    }

    private static final String TAG = ApiRequestBuilder.class.getSimpleName();

    public static ApiRequestBuilder create(final String rootUrl) {
        return new ApiRequestBuilder(new INetworkConfiguration() {
            @NotNull
            @Override
            public String getRootUrl() {
                return rootUrl;
            }
        }, NoCertificateCheckFetcher.Companion.getInstance());
    }

    public static ApiRequestBuilder create(@NonNull INetworkConfiguration networkConfiguration, @NonNull IFetcher fetcher) {
        return new ApiRequestBuilder(networkConfiguration, fetcher);
    }

    /**
     * Same as create(rootUrl), plus a JSON Content-type header.
     */
    public static ApiRequestBuilder createJson(final String rootUrl) {
        return new ApiRequestBuilder(new INetworkConfiguration() {
            @NotNull
            @Override
            public String getRootUrl() {
                return rootUrl;
            }
        }, NoCertificateCheckFetcher.Companion.getInstance()).
                contentJson();
    }

    /**
     * Each call adds one path segment. Uri.Builder.appendPath encodes it, so a slash inside a
     * resource does not split it into two segments.
     */
    public ApiRequestBuilder forResource(final String resource) {
        this.resources.add(resource);
        return this;
    }

    public ApiRequestBuilder withUserToken(final String token) {
        this.userIdToken = token;
        return this;
    }

    public ApiRequestBuilder verb(final String verb) {
        this.verb = verb;
        return this;
    }

    public ApiRequestBuilder withHeader(final String name, final String value) {
        this.headers.putString(name, value);
        return this;
    }

    public ApiRequestBuilder withParameter(final String name, final String value) {
        this.parameters.put(name, value);
        return this;
    }

    /**
     * Skips null and empty values, so optional filters can be passed through without checks.
     */
    public ApiRequestBuilder withOptionalParameter(final String name, final String value) {
        if (value != null && !value.isEmpty()) {
            this.parameters.put(name, value);
        }
        return this;
    }

    public ApiRequestBuilder contentJson() {
        this.headers.putString("Content-type", "application/json");
        return this;
    }

    public ApiRequestBuilder withJsonBodyFromBundle(final Bundle postData) {
        this.postData = JsonUtils.serializeToJson(postData);
        return this;
    }

    /**
     * Created on first use and kept for the lifetime of the builder.
     */
    private Gson serializer = null;
    private Gson getSerializer() {
        if (serializer == null) {
            serializer = new GsonBuilder().
                    create();
        }
        return serializer;
    }

    /**
     * A null object leaves any earlier body in place. Otherwise the body from the last of the
     * with...Body calls wins.
     */
    public ApiRequestBuilder withObjectBody(final Object obj) {
        if (obj != null) {
            postData = getSerializer().
                    toJson(obj);
        }
        return this;
    }

    public ApiRequestBuilder withJsonBody(final JsonObject obj) {
        if (obj != null) {
            postData = obj.toString();
        }
        return this;
    }

    public ApiRequestBuilder withJsonBody(final JsonArray obj) {
        if (obj != null) {
            postData = obj.toString();
        }
        return this;
    }

    /**
     * Besides returning the URL, this puts an Authorization header of the form Bearer plus the
     * token into the headers bundle whenever a token is set. execute relies on this, because it
     * calls getUrl before doQuery converts the headers. For example, resources users and 42 with
     * parameter page=2 give the root URL followed by /users/42?page=2.
     */
    public String getUrl() {
        final Uri.Builder builder = Uri.parse(rootUrl).buildUpon();
        for (final String res : resources) {
            builder.appendPath(res);
        }
        if (userIdToken != null) {
            headers.putString("Authorization", "Bearer " + userIdToken);
        }

        for (final Enumeration<String> keys = parameters.keys(); keys.hasMoreElements(); ) {
            final String key = keys.nextElement();
            builder.appendQueryParameter(key, parameters.get(key));
        }

        return builder.build().toString();
    }

    public FetchResponse execute() {
        return doQuery(getUrl(), postData, headers, verb);
    }

    /**
     * Page and per-page are added only when above 0. For example, page 0 with perPage 20 sends
     * only per_page=20. Empty strings are dropped by withOptionalParameter.
     */
    public ApiRequestBuilder withCollectionParameters(ApiCollectionParameters collectionParameters) {
        if (collectionParameters != null) {
            withOptionalParameter("fields", collectionParameters.fields);
            withOptionalParameter("sort", collectionParameters.sort);
            withOptionalParameter("filter", collectionParameters.filter);

            final Integer page = collectionParameters.getPage();
            if (page > 0) parameters.put("page", page.toString());
            final Integer perPage = collectionParameters.getPerPage();
            if (perPage > 0) parameters.put("per_page", perPage.toString());
        }
        return this;
    }

    /**
     * Any exception from the fetcher is logged and turned into a response with status 503 and an
     * empty body. Callers therefore check the status rather than catch.
     */
    protected FetchResponse doQuery(String finalUrl, String data, Bundle headers, String verb) {
        FetchRequest request = new FetchRequest(verb, finalUrl, data, bundleToMap(headers));
        FetchResponse response = null;
        try {
            response = this.fetcher.fetch(request);
        } catch (Exception ex) {
            HLog.e(TAG, ex);
            response = new FetchResponse(request, "", 503, null);
        }
        return response;
    }

    /**
     * Reads each value with getString. This works for the headers bundle because every entry in it
     * is added with putString.
     */
    private static HashMap<String, String> bundleToMap(Bundle bundle) {
        final HashMap<String, String> res = new HashMap<>(bundle.size());
        for(final String s : bundle.keySet()) {
            res.put(s, bundle.getString(s));
        }
        return res;
    }

}
