/*
 * Delivers a batch of UploadData with the identity, status, the ApiCollectionParameters of the
 * listing and a total count. The four-argument constructor sets the total to 0, so a zero total
 * alone does not show whether a count was given.
 */
package in.bravebex.social.events;

import in.bravebex.social.services.data.UploadData;
import in.bravebex.social.services.network.ApiCollectionParameters;

import java.util.ArrayList;

public class UploadsReceivedEvent extends SocialBaseEvent {

    private final ArrayList<UploadData> uploads;
    private final ApiCollectionParameters parameters;
    private final int total;

    public UploadsReceivedEvent(int requestIdentity, int status, ArrayList<UploadData> uploads, ApiCollectionParameters parameters, int total) {
        super(requestIdentity, status);
        this.uploads = uploads;
        this.parameters = parameters;
        this.total = total;
    }

    public UploadsReceivedEvent(int requestIdentity, int status, ArrayList<UploadData> uploads, ApiCollectionParameters parameters) {
        this(requestIdentity, status, uploads, parameters, 0);
    }

    public ArrayList<UploadData> getUploads() {
        return uploads;
    }

    public ApiCollectionParameters getParameters() {
        return parameters;
    }
    public int getTotal() {
        return total;
    }
}
