/*
 * Backs the chat ListView. It keeps each message, its direction and its timestamp in two lists
 * that addMessage always grows together. ChatActivity appends both history and live messages
 * through addMessage. getView picks a left or right bubble layout by direction, binds the body and
 * a relative timestamp, and lets a long press copy the text.
 */
package com.tornerix.tiik.chats;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.sinch.android.rtc.messaging.WritableMessage;
import com.tornerix.tiik.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

    /**
     * The direction values double as view types, so they must stay 0 and 1 to fit
     * getViewTypeCount's 2.
     */
    public static final int DIRECTION_INCOMING = 0;
    public static final int DIRECTION_OUTGOING = 1;

    Context mContext;
    Toast toastObj;

    /**
     * Index i here matches index i in messageTimestamp, because addMessage is the only method that
     * adds to either list.
     */
    private List<Pair<WritableMessage, Integer>> messages;
    List<Date> messageTimestamp;

    private LayoutInflater layoutInflater;
    Vibrator copyVibrate;

    public ChatAdapter(Activity activity) {
        layoutInflater = activity.getLayoutInflater();
        messages = new ArrayList();
        messageTimestamp = new ArrayList<Date>();
        mContext = activity;
        copyVibrate = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Appends to the end and refreshes the list, so display order is call order: history in
     * ascending createdAt first, then live messages.
     */
    public void addMessage(WritableMessage message, int direction, Date timestamp) {
        messages.add(new Pair(message, direction));
        messageTimestamp.add(timestamp);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, and rows are only ever appended.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // Reporting direction as the view type makes the ListView pass back only a recycled view
        // of the same layout, so a view is inflated only when convertView is null.
        return messages.get(i).second;
    }

    public Date getItemTimeStamp(int i) {
        return messageTimestamp.get(i);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        int direction = getItemViewType(i);
        Date ts = getItemTimeStamp(i);

        //show message on left or right, depending on if
        //it's incoming or outgoing
        if (convertView == null) {
            // A direction other than the two constants would leave res at 0.
            int res = 0;
            if (direction == DIRECTION_INCOMING) {
                res = R.layout.c_message_left;
            } else if (direction == DIRECTION_OUTGOING) {
                res = R.layout.c_message_right;
            }
            convertView = layoutInflater.inflate(res, viewGroup, false);
        }
        WritableMessage message = messages.get(i).first;
        final TextView convoMessage = (TextView) convertView.findViewById(R.id.convoMessage);
        convoMessage.setText(message.getTextBody());

        //set timestamp relative to the message's time
        RelativeTimeTextView convoTimestamp = (RelativeTimeTextView) convertView.findViewById(R.id.convoTimestamp);
        // RelativeTimeTextView shows the time relative to this epoch-millisecond value, such as "5
        // minutes ago".
        convoTimestamp.setReferenceTime(ts.getTime());

        //long press to copy message
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            // The listener is set again on each bind, so a recycled view copies the message
            // currently shown in it.
            @Override
            public boolean onLongClick(View v) {

                copyVibrate.vibrate(50);

                //copy message to clipboard
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("TIIK - Conversation", convoMessage.getText());
                clipboard.setPrimaryClip(clip);

                // The previous "Copied" toast is cancelled so repeated copies don't stack up.
                if (toastObj != null) {
                    toastObj.cancel();
                }
                toastObj = Toast.makeText(mContext, "Copied", Toast.LENGTH_SHORT);
                toastObj.show();

                //"return false" so onClick event will still be called
                return false;
            }
        });

        return convertView;
    }
}
