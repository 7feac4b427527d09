/*
 * Carries an upload request: a request type from its own codes and an identity, plus either one
 * UploadData or a profile, filter and collection parameters for a listing. The two constructors
 * fill disjoint fields, so whichever set a constructor skips stays null.
 */
package in.bravebex.social.events;

import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.services.data.UploadData;
import in.bravebex.social.services.network.ApiCollectionParameters;

public class UploadRequestEvent extends AbstractRequestEvent {
    /**
     * These codes start at 110, above every SocialRequestEvent code (0 to 41).
     */
    public static final int REQUEST_ADD_UPLOAD = 110;
    public static final int REQUEST_UPDATE_UPLOAD = 115;
    public static final int REQUEST_UPLOADS = 120;

    private UploadData data;
    private ProfileItem profile;
    private String filter;
    private ApiCollectionParameters parameters;

    public UploadRequestEvent(int requestMean, int requestIdentity, UploadData data) {
        super(requestMean, requestIdentity);
        this.data = data;
    }

    public UploadRequestEvent(int requestMean, int requestIdentity, ProfileItem profile, String filter, ApiCollectionParameters parameters) {
        super(requestMean, requestIdentity);
        this.profile = profile;
        this.filter = filter;
        this.parameters = parameters;
    }

    public UploadData getData() {
        return data;
    }
    public ProfileItem getProfile() {
        return profile;
    }
    public String getFilter() {
        return filter;
    }
    public ApiCollectionParameters getParameters() {
        return parameters;
    }
}
