// Stand-in for the AppLovin SDK's revenue feed: com.applovin.communicator.AppLovinCommunicatorSubscriber.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();

    void onMessageReceived(AppLovinCommunicatorMessage message);
}
