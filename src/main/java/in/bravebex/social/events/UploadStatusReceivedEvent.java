/*
 * Reports an upload's status together with the UploadRequestEvent that started it and a resource
 * id, so a receiver can match the status to its request.
 */
package in.bravebex.social.events;

public class UploadStatusReceivedEvent extends SocialBaseEvent {
    private String resourceId;
    private final UploadRequestEvent request;

    public UploadStatusReceivedEvent(UploadRequestEvent request, int requestIdentity, int status, String resourceId) {
        super(requestIdentity, status);
        this.request = request;
        this.resourceId = resourceId;
    }

    public UploadRequestEvent getRequest() {
        return request;
    }
    public String getResourceId() {
        return resourceId;
    }
}
