/*
 * Pairs an UploadRequestEvent with a resource id; unlike UploadStatusReceivedEvent it has no base
 * event, so it carries no status or identity.
 */
package in.bravebex.social.events;

public class UploadUpdateEvent {
    private String resourceId;
    private final UploadRequestEvent request;

    public UploadUpdateEvent(UploadRequestEvent request, String resourceId) {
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
