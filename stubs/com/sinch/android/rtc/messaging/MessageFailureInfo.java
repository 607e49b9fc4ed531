/*
 * Stand-in for the messaging SDK's failure report (the SDK is served by no registry), handed to
 * onMessageFailed when a message cannot be sent. The app reads none of its members.
 */
package com.sinch.android.rtc.messaging;

public class MessageFailureInfo {
}
