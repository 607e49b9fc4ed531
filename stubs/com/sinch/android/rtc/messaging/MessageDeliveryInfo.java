/*
 * Stand-in for the messaging SDK's delivery receipt (the SDK is served by no registry), handed to
 * onMessageDelivered once a message reached a started client. The app reads none of its members.
 */
package com.sinch.android.rtc.messaging;

public class MessageDeliveryInfo {
}
