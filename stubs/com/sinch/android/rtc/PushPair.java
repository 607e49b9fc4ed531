/*
 * Stand-in for the messaging SDK's push pair (the SDK is served by no registry): one for each
 * recipient that had no started client when a message was sent, handed to onShouldSendPushData.
 * The app reads none of its members.
 */
package com.sinch.android.rtc;

public class PushPair {
}
