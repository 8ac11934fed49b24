/*
 * Row of the Room message table. The id is generated on insert; the other fields are set through
 * the setters before insert and read as public fields after a query.
 */
package fr.galreto.database;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A message sent to or received from a friend.
 */
@Entity
public class MessageEntity {
    /**
     * Left at 0, Room assigns the next id on insert. The conversation query also uses it to order
     * messages that share a date.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long senderId;
    public long recipientId;
    public boolean read;
    /**
     * Milliseconds since the epoch, as new Date().getTime() gives. The conversation is sorted by
     * it first.
     */
    public long date;
    public String message;

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
