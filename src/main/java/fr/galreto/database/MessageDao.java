/*
 * Room access to the message table: inserts any number of messages in one call and reads the
 * two-way conversation between a pair of user ids.
 */
package fr.galreto.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface MessageDao {
    /**
     * No conflict strategy is given, so Room aborts on a duplicate id; a message left with id 0
     * gets a newly generated one.
     */
    @Insert
    void insertMessages(MessageEntity... messages);

    /**
     * The messages between two users, oldest first.
     */
    @Query("SELECT * FROM MessageEntity WHERE (senderId = :userId AND recipientId = :friendId)"
            + " OR (senderId = :friendId AND recipientId = :userId) ORDER BY date, id")
    List<MessageEntity> getConversation(long userId, long friendId);
}
