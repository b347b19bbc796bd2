// Stand-in for Firebase's FirebaseMessaging: this app instance's topic subscriptions, kept in
// memory (getSubscribedTopics lets tests and runs read them).
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
	private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private static final Set<String> topics = new LinkedHashSet<String>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public void subscribeToTopic(String topic) {
		String name = checkTopic(topic);
		synchronized (topics) {
			topics.add(name);
		}
	}

	public void unsubscribeFromTopic(String topic) {
		String name = checkTopic(topic);
		synchronized (topics) {
			topics.remove(name);
		}
	}

	public static Set<String> getSubscribedTopics() {
		synchronized (topics) {
			return new LinkedHashSet<String>(topics);
		}
	}

	private static String checkTopic(String topic) {
		if (topic != null && topic.startsWith("/topics/")) {
			topic = topic.substring("/topics/".length());
		}
		if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
		return topic;
	}
}
