/*
 * Room database holding only the message table. OpenChannelActivity and the tests open it by the
 * name "proud-db" and reach the DAO through messageDao().
 */
package fr.galreto.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = {MessageEntity.class}, version = 1, exportSchema = false)
public abstract class MessageDatabase extends RoomDatabase {
    public abstract MessageDao messageDao();
}
