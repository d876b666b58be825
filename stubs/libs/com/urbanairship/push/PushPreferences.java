package com.urbanairship.push;

import java.util.UUID;

/** Stand-in for the push service's PushPreferences: holds the push id, made once. */
public class PushPreferences {

	private final String pushId = UUID.randomUUID().toString();

	public String getPushId() {
		return pushId;
	}
}
