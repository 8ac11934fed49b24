/*
 * Shows and extends the chat with one friend. onCreate reads the stored email and token, takes the
 * friend id from the intent and opens the Room database. Every load, reload or send goes through
 * MessagesTask, which inserts the given messages and requeries the whole conversation off the main
 * thread. A send posts the text to the server and stores a local copy. REFRESH_MSG events on
 * EventBus trigger reloads, but only between onStart and onStop, and onDestroy closes the database
 * on a background thread.
 */
package fr.galreto.messaging;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import fr.galreto.R;
import fr.galreto.database.MessageDatabase;
import fr.galreto.database.MessageEntity;
import fr.galreto.model.MessageEvent;
import fr.galreto.task.ProudFirebaseRestClient;
import fr.galreto.utils.ToolBox;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Conversation with one friend, identified by the senderId and senderName extras. It shows the
 * messages stored in the database and sends new ones.
 */
public class OpenChannelActivity extends AppCompatActivity {

    MessageDatabase messageDatabase;
    ProudFirebaseRestClient proudFirebaseRestClient;
    ArrayAdapter<String> messagesAdapter;
    EditText messageText;
    /**
     * Boxed, but set in onCreate before any task reads it, then unboxed by getConversation and
     * setRecipientId.
     */
    Long friendId;

    /**
     * Session written by the sign-in screen; both are empty strings if nobody signed in.
     */
    String email;
    String token;

    public OpenChannelActivity() {
        this.proudFirebaseRestClient = new ProudFirebaseRestClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_channel);

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.pref_file_key), Context.MODE_PRIVATE);
        email = sharedPref.getString(getString(R.string.pref_email), "");
        token = sharedPref.getString(getString(R.string.pref_token), "");

        // The extra is a decimal string; if it is missing or not a number, Long.valueOf throws and
        // onCreate fails.
        friendId = Long.valueOf(getIntent().getStringExtra("senderId"));
        setTitle(getIntent().getStringExtra("senderName"));

        // Built without allowMainThreadQueries, so every query must run off the main thread, as
        // MessagesTask does.
        messageDatabase = Room.databaseBuilder(getApplicationContext(), MessageDatabase.class, "proud-db").build();
        // Holds only the message texts, with no sender, so both sides of the chat look alike in
        // the list.
        messagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.messages_list)).setAdapter(messagesAdapter);
        messageText = (EditText) findViewById(R.id.message_text);

        Button sendButton = (Button) findViewById(R.id.send_message_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageText.getText().toString();
                // Empty text sends and stores nothing; text of only spaces still counts.
                if (!TextUtils.isEmpty(text)) {
                    // Nothing it returns is used; the local copy below is stored either way.
                    proudFirebaseRestClient.doSendMessage(email, token, friendId, text);
                    MessageEntity message = new MessageEntity();
                    // The signed-in user from sign-in is the sender; read is true because the user
                    // wrote it.
                    message.setSenderId(ToolBox.connectedUserId);
                    message.setRecipientId(friendId);
                    message.setRead(true);
                    message.setDate(new Date().getTime());
                    message.setMessage(text);
                    // Cleared before the task runs, so the field is already empty while the insert
                    // is pending.
                    messageText.setText("");
                    // One task stores the message and reloads the list, so the new message appears
                    // among the others.
                    new MessagesTask().execute(message);
                }
            }
        });

        // With no arguments the insert gets an empty array and the task only loads the
        // conversation.
        new MessagesTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so a message stored while the screen is stopped shows
        // only at the next reload or send.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The database is closed after the tasks started before, which still use it.
     */
    @Override
    protected void onDestroy() {
        // AsyncTask.execute(Runnable) uses the serial default executor that MessagesTask also
        // uses, and that shared queue puts the close after them.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                messageDatabase.close();
            }
        });
        super.onDestroy();
    }

    /**
     * Posted by ProudMessagingService once it has stored a new message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Other event types are ignored. A refresh reloads the whole conversation, not just the
        // new message.
        if (event.getType() == MessageEvent.EventType.REFRESH_MSG) {
            new MessagesTask().execute();
        }
    }

    /**
     * Stores the given messages, then shows the conversation with the friend, oldest first.
     * AsyncTasks run one after another, so a reload comes after an insert started before it.
     */
    public class MessagesTask extends AsyncTask<MessageEntity, Void, List<MessageEntity>> {
        @Override
        protected List<MessageEntity> doInBackground(MessageEntity... messages) {
            // Inserted before the query in the same background call, so the returned list already
            // holds them.
            messageDatabase.messageDao().insertMessages(messages);
            // ToolBox.connectedUserId is read when the task runs, so the conversation follows
            // whoever is signed in at that moment.
            return messageDatabase.messageDao().getConversation(ToolBox.connectedUserId, friendId);
        }

        @Override
        protected void onPostExecute(List<MessageEntity> messages) {
            // The list is rebuilt from scratch each time; ArrayAdapter notifies the list view on
            // each change.
            messagesAdapter.clear();
            for (MessageEntity message : messages) {
                messagesAdapter.add(message.message);
            }
        }
    }
}
