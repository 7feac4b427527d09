/*
 * Result carrying topic strings. The list starts empty, and only the four-argument constructor
 * replaces it, which can set it to null.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import java.util.ArrayList;

public class SocialPushTopicsEvent extends SocialBaseEvent {
	private ArrayList<String> topics = new ArrayList<String>();

	public SocialPushTopicsEvent(int requestId, int status, Bundle bundle) {
		super(requestId, status, bundle);
	}

	public SocialPushTopicsEvent(int requestId, int status, Bundle bundle, ArrayList<String> topics) {
		super(requestId, status, bundle);
		this.topics = topics;
	}


	public SocialPushTopicsEvent(int requestId, int status) {
		this(requestId, status, null);
	}

	public ArrayList<String> getTopics() {
		return topics;
	}
}
