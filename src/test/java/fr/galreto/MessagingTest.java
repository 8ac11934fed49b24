/*
 * Tests the messaging path: the Firebase token service, ProudMessagingService handling pushes
 * built by push(), the Room table read back through stored(), posted notifications, and
 * OpenChannelActivity loading, refreshing and sending messages. Each push is delivered by calling
 * onMessageReceived directly, then waitForTasks lets the queued storing and reloads finish.
 * ToolBox.connectedUserId and isNotification are set by hand to choose the recipient and whether
 * notifications are on.
 */
package fr.galreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.arch.persistence.room.Room;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import fr.galreto.database.MessageDatabase;
import fr.galreto.database.MessageEntity;
import fr.galreto.messaging.OpenChannelActivity;
import fr.galreto.service.ProudFirebaseService;
import fr.galreto.service.ProudMessagingService;
import fr.galreto.stub.Backend;
import fr.galreto.utils.ToolBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessagingTest extends BackendBase {

    private void receive(String type, long recipientId, long senderId, String body) throws Exception {
        // A fresh service for each push; create() runs its onCreate before the push is handled.
        Robolectric.buildService(ProudMessagingService.class).create().get().onMessageReceived(push(type, recipientId, senderId, body));
        waitForTasks();
    }

    private static RemoteMessage push(String type, long recipientId, long senderId, String body) {
        // Only the data payload is built; every push names "zoe" as both sender and match.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("recipientId", String.valueOf(recipientId));
        data.put("senderId", String.valueOf(senderId));
        data.put("senderName", "zoe");
        data.put("matchName", "zoe");
        data.put("body", body);
        return new RemoteMessage(data);
    }

    private List<String> stored(long userId, long friendId) {
        // Opens its own connection to the same "proud-db" file with main-thread queries allowed,
        // so the test reads synchronously; it is closed before returning.
        MessageDatabase database = Room.databaseBuilder(context, MessageDatabase.class, "proud-db")
                .allowMainThreadQueries().build();
        List<String> messages = new ArrayList<>();
        for (MessageEntity message : database.messageDao().getConversation(userId, friendId)) {
            messages.add(message.message);
        }
        database.close();
        return messages;
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void tokenRefreshStoresTheTokenAndSendsItForTheSignedInUser() throws Exception {
        User user = signUp("vera");
        Robolectric.buildService(ProudFirebaseService.class).create().get().onTokenRefresh();

        // The token the Firebase instance reports must appear both in the preferences and on the
        // signed-in user's backend account.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, pref(R.string.firebase_token));
        assertEquals(token, Backend.account(user.email).firebaseToken);
    }

    @Test
    public void messageForTheUserIsNotifiedAndStored() throws Exception {
        ToolBox.connectedUserId = 5;
        ToolBox.isNotification = true;
        // Recipient 5 is the connected user and notifications are on, which is the notified case.
        receive("message", 5, 7, "hi");

        Notification notification = notifications().get(0);
        assertEquals("zoe", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must exist, as Android 8 and later require.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        // getSavedIntent gives the intent inside the PendingIntent, so this is what tapping the
        // notification would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpenChannelActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7", open.getStringExtra("senderId"));
        assertEquals("zoe", open.getStringExtra("senderName"));
        // Stored with recipient 5 and sender 7; getConversation matches either direction.
        assertEquals(Arrays.asList("hi"), stored(5, 7));
    }

    @Test
    public void messageForAnotherUserIsStoredSilentlyAndAMatchIsOnlyNotified() throws Exception {
        ToolBox.connectedUserId = 5;
        ToolBox.isNotification = true;
        // Recipient 6 is not the connected user 5, so the message is stored but not notified.
        receive("message", 6, 7, "not for you");
        assertTrue(notifications().isEmpty());
        assertEquals(Arrays.asList("not for you"), stored(6, 7));

        // A match push with an empty body is notified with the new_match title and adds nothing to
        // the conversation.
        receive("match", 5, 7, "");
        assertEquals(context.getString(R.string.new_match),
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList(), stored(5, 7));
    }

    @Test
    public void twoPushesThatArriveBeforeTheFirstIsStoredAreBothStored() throws Exception {
        // A task waiting on this latch holds the serial AsyncTask queue, so the work queued by
        // both pushes waits behind it until countDown.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ProudMessagingService service = Robolectric.buildService(ProudMessagingService.class).create().get();
        service.onMessageReceived(push("message", 8, 9, "one"));
        service.onMessageReceived(push("message", 8, 9, "two"));
        busy.countDown();
        waitForTasks();
        // Both messages are there, in arrival order.
        assertEquals(Arrays.asList("one", "two"), stored(8, 9));
    }

    private static List<String> shown(OpenChannelActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.messages_list)).getAdapter();
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The cast holds because the screen's ArrayAdapter holds message texts.
            messages.add((String) adapter.getItem(i));
        }
        return messages;
    }

    @Test
    public void conversationShowsRefreshesAndSends() throws Exception {
        User friend = signUpCandidate("zoe");
        User user = signUp("yann");
        // Both now accept each other; the send at the end is checked in the friend's backend
        // inbox.
        befriend(user, friend);
        ToolBox.isNotification = false;
        receive("message", user.id, friend.id, "first");
        // The sender id differs, so this message is stored but must stay out of this conversation.
        receive("message", user.id, friend.id + 100, "from someone else");

        // senderId is passed as a string extra because the screen parses it with Long.valueOf.
        ActivityController<OpenChannelActivity> screen = Robolectric.buildActivity(OpenChannelActivity.class,
                new Intent(context, OpenChannelActivity.class).putExtra("senderId", String.valueOf(friend.id))
                        .putExtra("senderName", "zoe")).setup();
        OpenChannelActivity activity = screen.get();
        // setup ran onCreate, which queued the first load; this waits for it to fill the list.
        waitForTasks();
        assertEquals("zoe", activity.getTitle().toString());
        assertEquals(Arrays.asList("first"), shown(activity));

        // The screen is started and so registered on EventBus; the service's refresh event makes
        // it reload, and "second" follows "first" by date.
        receive("message", user.id, friend.id, "second");
        assertEquals(Arrays.asList("first", "second"), shown(activity));

        ((EditText) activity.findViewById(R.id.message_text)).setText("third 😀");
        activity.findViewById(R.id.send_message_button).performClick();
        // Waits for the insert-and-reload task the click queued.
        waitForTasks();
        assertEquals(Arrays.asList("first", "second", "third 😀"), shown(activity));
        // The friend's backend inbox is polled up to 100 times at 50 ms intervals, about five
        // seconds, rather than assumed filled once waitForTasks returns.
        for (int i = 0; i < 100 && Backend.account(friend.email).inbox.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The text, emoji included, arrives unchanged and is the only message in the friend's
        // inbox.
        assertEquals(Arrays.asList("third 😀"), Backend.account(friend.email).inbox);
        // destroy runs onDestroy, which queues the database close behind any pending tasks.
        screen.pause().stop().destroy();
    }
}
