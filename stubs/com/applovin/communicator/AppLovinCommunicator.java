// Stand-in for the AppLovin SDK's revenue feed: com.applovin.communicator.AppLovinCommunicator
// (topic subscriptions only). publish is the stand-in's own hook: a test or example calls it to
// broadcast a revenue event, e.g. on topic "max_revenue_events".
package com.applovin.communicator;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLovinCommunicator {
    private static final AppLovinCommunicator INSTANCE = new AppLovinCommunicator();

    private static final class Subscription {
        final AppLovinCommunicatorSubscriber subscriber;
        final String topic;

        Subscription(AppLovinCommunicatorSubscriber subscriber, String topic) {
            this.subscriber = subscriber;
            this.topic = topic;
        }
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    private AppLovinCommunicator() {}

    public static AppLovinCommunicator getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        subscriptions.add(new Subscription(subscriber, topic));
    }

    public void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        subscriptions.removeIf(s -> s.subscriber == subscriber && s.topic.equals(topic));
    }

    /** Delivers the message to every subscriber of its topic, on the calling thread. */
    public void publish(AppLovinCommunicatorMessage message) {
        for (Subscription s : subscriptions) {
            if (s.topic.equals(message.getTopic())) s.subscriber.onMessageReceived(message);
        }
    }
}
