/*
 * Sets up the SQLite store behind the message database, with one Message table and one
 * Conversation table, and hands out one DAO for each. createOpenHelper wraps a RoomOpenHelper
 * delegate, whose callbacks create, drop, pre-migrate and validate the schema, and passes it with
 * the configuration's context and name to the configured helper factory. When the database opens,
 * onOpen keeps it and starts invalidation tracking, which createInvalidationTracker sets up for
 * both tables. The two DAO fields are shared across threads, and each is created at most once
 * under the instance lock.
 */
package com.melririx.message.data;

import android.content.Context;
import android.database.Cursor;

import com.melririx.message.dao.ConversationDao;
import com.melririx.message.dao.ConversationDao_Impl;
import com.melririx.message.dao.MessageDao;
import com.melririx.message.dao.MessageDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MessagesDatabase_Impl extends MessagesDatabase {
  /**
   * Volatile so that a DAO written inside the lock is seen by threads that read it on the unlocked
   * fast path in the getters.
   */
  public volatile MessageDao _messageDao;
  public volatile ConversationDao _conversationDao;
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 1. The first hash string passed after it is the same
    // value that createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Creates all tables and the room master table.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Any column change here must be mirrored in onValidateSchema's expected columns, or the check
        // there fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `threadId` INTEGER NOT NULL, `senderMsisdn` TEXT NOT NULL, `date` INTEGER NOT NULL, `text` TEXT NOT NULL, `read` INTEGER NOT NULL, `status` INTEGER NOT NULL, `type` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `boxId` INTEGER NOT NULL, `delivered` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`selected` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `targetMsisdn` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `lastMessageDate` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `blocked` INTEGER NOT NULL, `recipients` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed id keeps a single row, so running this again overwrites
        // the hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5390050097443f3878efdd164cc825be')");
      }

      // Drops all tables and notifies the registered callbacks.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS lets this run even when one or both tables are already missing.
        _db.execSQL("DROP TABLE IF EXISTS `Message`");
        _db.execSQL("DROP TABLE IF EXISTS `Conversation`");
        // mCallbacks may be null, and its size is read once before the loop.
        if (MessagesDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MessagesDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MessagesDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Left empty: the tables are already built in createAllTables.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored before the tracker is initialised, and the tracker is set
        // up against the same handle.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      // Drops leftover FTS content sync triggers.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Trigger names are collected and the cursor is closed before any DROP runs, so no
        // statement executes while the query is still open.
        List<String> _triggers = new ArrayList();
        Cursor _cursor = _db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        try {
          while (_cursor.moveToNext()) {
            _triggers.add(_cursor.getString(0));
          }
        } finally {
          _cursor.close();
        }
        for (String _trigger : _triggers) {
          // Only triggers with this prefix are dropped; any other trigger in sqlite_master is left
          // in place.
          if (_trigger.startsWith("room_fts_content_sync_")) {
            _db.execSQL("DROP TRIGGER IF EXISTS " + _trigger);
          }
        }
      }

      // Checks the existing tables against the expected schema.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The fourth argument is the column's primary key position: 1 for id, which is the only
        // key column, and 0 for the rest. The map capacity of 11 matches the 11 columns created
        // for Message.
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(11);
        _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsMessage.put("threadId", new TableInfo.Column("threadId", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("senderMsisdn", new TableInfo.Column("senderMsisdn", "TEXT", true, 0, null, 1));
        _columnsMessage.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
        _columnsMessage.put("read", new TableInfo.Column("read", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsMessage.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("boxId", new TableInfo.Column("boxId", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("delivered", new TableInfo.Column("delivered", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        // TableInfo.read loads the live table's columns, foreign keys and indices. Equality needs
        // all three to match, so an empty set here means the live table must have none either.
        final TableInfo _existingMessage = TableInfo.read(_db, "Message");
        // Returns on the first mismatch, so Conversation is not checked when Message already
        // fails. The message shows the expected and found layouts side by side.
        if (!_infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "Message(com.melririx.message.data.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        // Repeats the same check for Conversation. Its 9 expected columns, with id at key position
        // 1, match the CREATE statement in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsConversation = new HashMap<String, TableInfo.Column>(9);
        _columnsConversation.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsConversation.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsConversation.put("targetMsisdn", new TableInfo.Column("targetMsisdn", "TEXT", true, 0, null, 1));
        _columnsConversation.put("lastMessage", new TableInfo.Column("lastMessage", "TEXT", true, 0, null, 1));
        _columnsConversation.put("lastMessageDate", new TableInfo.Column("lastMessageDate", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("blocked", new TableInfo.Column("blocked", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("recipients", new TableInfo.Column("recipients", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConversation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConversation = new TableInfo("Conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
        final TableInfo _existingConversation = TableInfo.read(_db, "Conversation");
        if (!_infoConversation.equals(_existingConversation)) {
          return new RoomOpenHelper.ValidationResult(false, "Conversation(com.melririx.message.data.Conversation).\n"
                  + " Expected:\n" + _infoConversation + "\n"
                  + " Found:\n" + _existingConversation);
        }
        // Reached only when both tables match exactly, so the database is accepted with no error
        // message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5390050097443f3878efdd164cc825be", "c05664e22548fd3e2d5e5473799e6f7f");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // The context is checked only after the callback object has been built, but before any helper
    // is created from it.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    // The concrete helper comes from the factory held in the configuration, so this class does not
    // fix which SQLite implementation is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because neither table has FTS shadow tables or dependent views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two table names are observed, so changes to any other table do not trigger
    // invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Message","Conversation");
  }

  @Override
  public void clearAllTables() {
    // The calling thread is checked first, because both deletes run synchronously on the writable
    // database.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // DELETE removes rows but keeps both tables and their schema. Message is cleared before
    // Conversation.
    _db.execSQL("DELETE FROM `Message`");
    _db.execSQL("DELETE FROM `Conversation`");
  }

  @Override
  public MessageDao getMessageDao() {
    // Fast path: once the DAO exists, it is returned without taking the lock.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because another thread may have created the DAO between
        // the first check and entering the block. Without this second check, two instances could
        // be built.
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public ConversationDao getConversationDao() {
    // Same pattern as getMessageDao, here for the ConversationDao.
    if (_conversationDao != null) {
      // Once set, the same ConversationDao_Impl is returned on every later call for the life of
      // this database object.
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }
}
