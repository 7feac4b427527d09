/*
 * Immutable paging, field, sort and filter options for a collection request. It is built directly
 * or from a Bundle, and ApiRequestBuilder.withCollectionParameters applies it to a query by
 * reading the protected fields from the same package.
 */
package in.bravebex.social.services.network;

import android.os.Bundle;

public class ApiCollectionParameters {
    /**
     * A value of 0 or less means no page parameter is sent for it.
     */
    protected final int page;
    protected final int perPage;
    protected final String fields;
    protected final String sort;
    protected final String filter;

    /**
     * A missing page or per_page key becomes -1 and a missing string becomes null, and
     * withCollectionParameters leaves both kinds out of the query. data must not be null, since it
     * is dereferenced directly.
     */
    public static ApiCollectionParameters fromBundle(Bundle data) {
        return new ApiCollectionParameters(
                data.getInt("page", -1),
                data.getInt("per_page", -1),
                data.getString("fields"),
                data.getString("sort"),
                data.getString("filter"));
    }

    public ApiCollectionParameters(int page, int perPage) {
        this(page, perPage, null, null, null);
    }

    public ApiCollectionParameters(int page, int perPage, String fields) {
        this(page, perPage, fields, null, null);
    }

    public ApiCollectionParameters(int page, int perPage, String fields, String sort) {
        this(page, perPage, fields, sort, null);
    }

    public ApiCollectionParameters(int page, int perPage, String fields, String sort, String filter) {
        this.page = page;
        this.perPage = perPage;
        this.fields = fields;
        this.sort = sort;
        this.filter = filter;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public String getFields() {
        return fields;
    }

    public String getSort() {
        return sort;
    }

    public String getFilter() {
        return filter;
    }
}
