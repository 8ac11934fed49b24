/*
 * Handles incoming push data messages: when the payload's recipient id is the connected user and
 * notifications are enabled, it shows a notification for a "message" or "match" push, and for
 * every "message" push it also saves the message to the local Room database on a background task
 * and posts a refresh event on EventBus. The current push and the database built for it are held
 * in the service fields rMessage and messageDatabase, so both must be assigned before a
 * DatabaseAsync is constructed, since the task copies them at that point.
 */
package fr.galreto.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.persistence.room.Room;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.galreto.R;
import fr.galreto.database.MessageDatabase;
import fr.galreto.database.MessageEntity;
import fr.galreto.messaging.OpenChannelActivity;
import fr.galreto.model.MessageEvent;
import fr.galreto.utils.ToolBox;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ProudMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyAndroidFCMService";
    MessageDatabase messageDatabase;
    RemoteMessage rMessage;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The recipient id arrives as a string in the data map, e.g. "42" becomes 42L, and is
        // compared with the connected user's id.
        Long recipientId = Long.valueOf(remoteMessage.getData().get("recipientId"));
        String type = remoteMessage.getData().get("type");
        // Must be set before storeMessage runs, because DatabaseAsync copies this field when it is
        // created.
        rMessage = remoteMessage;
        Log.i(TAG, "ProudMessagingService: onMessageReceived ");

        // If the user is connected and enabled notifications
        if (ToolBox.connectedUserId == recipientId && ToolBox.isNotification == true)
        {
            // If the message is a new message
            if (type.equals("message"))
            {
                // The sender id becomes the "senderId" extra of the click intent, so tapping the
                // notification hands it to OpenChannelActivity.
                createNotification(remoteMessage.getData().get("senderName"), remoteMessage.getData().get("body"), remoteMessage.getData().get("senderId"));
            }
            // Else if the message is a match
            else if (type.equals("match"))
            {
                // A match has no sender to pass, so "0" is sent as the id and the new_match string
                // becomes both the title and the "senderName" extra.
                createNotification(getString(R.string.new_match),  remoteMessage.getData().get("matchName"), "0");
            }
        }
        // If a new message
        if (type.equals("message") )
        {
            // Storing and refreshing happen whether or not a notification was shown. The refresh
            // is posted right after the task starts, without waiting for the insert to finish.
            storeMessage();
            refreshMessageList();
        }
    }

    private void refreshMessageList() {
        EventBus.getDefault().post(new MessageEvent(MessageEvent.EventType.REFRESH_MSG));
    }

    // Create notification if user receive a new message or a new match
    private void createNotification(String title, String body, String id)
    {
        // Intent
        Intent click_intent = new Intent(getApplicationContext(), OpenChannelActivity.class);
        // Both extras are strings, including the sender id taken from the data map.
        click_intent.putExtra("senderId", id);
        click_intent.putExtra("senderName", title);
        // NEW_TASK lets the activity start from the application context rather than from an
        // activity, and CLEAR_TASK drops whatever task was already open.
        click_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        /*Service for click action*/
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0 /* Request code */, click_intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Create notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "1")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(intent)
                .setAutoCancel(true);

        // Vibrate if enabled
        if (ToolBox.isVibrate == true)
        {
            // The first value is the delay and the rest alternate on and off: wait 1 s, buzz 1 s,
            // pause 1 s, buzz 1 s, pause 1 s, which gives two buzzes over about 5 s.
            long[] pattern = {1000, 1000, 1000, 1000, 1000};
            notificationBuilder.setVibrate(pattern);
        }

        // From Android 8 on, a notification on a channel nobody registered is dropped
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "1" has to match the id given to the builder above.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("1", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // With the fixed id 0, each new notification replaces the one before it. Request code 0
        // with FLAG_CANCEL_CURRENT likewise cancels the earlier pending intent, so only the latest
        // extras stay usable.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void storeMessage()
    {
        // A new database instance is built for each message. It is assigned to the field before
        // DatabaseAsync is constructed so that the task picks it up.
        messageDatabase = Room.databaseBuilder(getApplicationContext(), MessageDatabase.class, "proud-db").build();
        DatabaseAsync dbAsync = new DatabaseAsync();
        dbAsync.execute();
    }

    /**
     * Runs the insert off the main thread, because Room refuses database work on the main thread
     * by default.
     */
    private class DatabaseAsync extends AsyncTask<Void, Void, Void> {
        // Each task keeps the message and database of its own push: the next push replaces the service's
        private final RemoteMessage rMessage = ProudMessagingService.this.rMessage;
        private final MessageDatabase messageDatabase = ProudMessagingService.this.messageDatabase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d(TAG, "Notification Message Body: " + rMessage.getData().get("body"));
            MessageEntity messageData = new MessageEntity();
            messageData.setSenderId(Long.valueOf(rMessage.getData().get("senderId")));
            messageData.setRecipientId(Long.valueOf(rMessage.getData().get("recipientId")));
            messageData.setRead(false);
            // The stored date is the time the device received the message, in milliseconds since
            // the epoch, not the time it was sent.
            messageData.setDate(new Date().getTime());
            messageData.setMessage(rMessage.getData().get("body"));
            messageDatabase.messageDao().insertMessages(messageData);
            // Closed once the insert is done: closing it while the insert opens it deadlocks
            messageDatabase.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
