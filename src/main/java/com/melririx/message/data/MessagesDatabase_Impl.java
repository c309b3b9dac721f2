package com.melririx.message.data;

import android.content.Context;
import android.database.Cursor;

import com.melririx.message.dao.ConversationDao;
import com.melririx.message.dao.ConversationDao_Impl;
import com.melririx.message.dao.MessageDao;
import com.melririx.message.dao.MessageDao_Impl;

import h.x.f_2;
import h.x.i_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MessagesDatabase_Impl extends MessagesDatabase {
  /**
   * Volatile so that the unlocked first read in the getters sees a fully built DAO.
   */
  public volatile MessageDao _messageDao;
  public volatile ConversationDao _conversationDao;
  @Override
  public h.z.a.c a(h.x.a configuration) {
    // The first hash literal passed below must equal the one written to room_master_table at
    // creation, so change both together.
    final i_2 _openCallback = new i_2(configuration, new i_2.a(1) {
      // Creates all tables and the room master table.
      @Override
      public void a(h.z.a.b_2 _db) {
        final h.z.a.g.a _db_1 = (h.z.a.g.a) _db;
        // Any column change here must be mirrored in the expected columns in e(), or the check
        // there fails.
        _db_1.e.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `threadId` INTEGER NOT NULL, `senderMsisdn` TEXT NOT NULL, `date` INTEGER NOT NULL, `text` TEXT NOT NULL, `read` INTEGER NOT NULL, `status` INTEGER NOT NULL, `type` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `boxId` INTEGER NOT NULL, `delivered` INTEGER NOT NULL)");
        _db_1.e.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`selected` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `targetMsisdn` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `lastMessageDate` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `blocked` INTEGER NOT NULL, `recipients` TEXT NOT NULL)");
        _db_1.e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single row, however often creation runs.
        _db_1.e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5390050097443f3878efdd164cc825be')");
      }

      // Drops all tables and notifies the registered callbacks.
      @Override
      public void b(h.z.a.b_2 _db) {
        final h.z.a.g.a _db_1 = (h.z.a.g.a) _db;
        _db_1.e.execSQL("DROP TABLE IF EXISTS `Message`");
        _db_1.e.execSQL("DROP TABLE IF EXISTS `Conversation`");
        // g may be null, and its size is read once before the loop.
        if (MessagesDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = MessagesDatabase_Impl.this.g.size(); _i < _size; _i++) {
            MessagesDatabase_Impl.this.g.get(_i).b();
          }
        }
      }

      @Override
      public void c(h.z.a.b_2 _db) {
      }

      // Drops leftover FTS content sync triggers.
      @Override
      public void d(h.z.a.b_2 _db) {
        final h.z.a.g.a _db_1 = (h.z.a.g.a) _db;
        // Names are collected first so the cursor on sqlite_master is closed before any trigger is
        // dropped.
        List<String> _triggers = new ArrayList();
        Cursor _cursor = _db_1.a("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        try {
          while (_cursor.moveToNext()) {
            _triggers.add(_cursor.getString(0));
          }
        } finally {
          _cursor.close();
        }
        for (String _trigger : _triggers) {
          // Only triggers with this prefix are dropped, and all others stay.
          if (_trigger.startsWith("room_fts_content_sync_")) {
            _db_1.e.execSQL("DROP TRIGGER IF EXISTS " + _trigger);
          }
        }
      }

      // Checks the existing tables against the expected schema.
      @Override
      public i_2.b_2 e(h.z.a.b_2 _db) {
        // Capacity 11 matches the eleven Message columns, and 9 below matches Conversation's nine.
        final HashMap<String, h.x.o.c.a> _columnsMessage = new HashMap<String, h.x.o.c.a>(11);
        _columnsMessage.put("id", new h.x.o.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsMessage.put("threadId", new h.x.o.c.a("threadId", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("senderMsisdn", new h.x.o.c.a("senderMsisdn", "TEXT", true, 0, null, 1));
        _columnsMessage.put("date", new h.x.o.c.a("date", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("text", new h.x.o.c.a("text", "TEXT", true, 0, null, 1));
        _columnsMessage.put("read", new h.x.o.c.a("read", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("status", new h.x.o.c.a("status", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("type", new h.x.o.c.a("type", "TEXT", true, 0, null, 1));
        _columnsMessage.put("contentId", new h.x.o.c.a("contentId", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("boxId", new h.x.o.c.a("boxId", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("delivered", new h.x.o.c.a("delivered", "INTEGER", true, 0, null, 1));
        final HashSet<h.x.o.c.b_2> _foreignKeysMessage = new HashSet<h.x.o.c.b_2>(0);
        final HashSet<h.x.o.c.d> _indicesMessage = new HashSet<h.x.o.c.d>(0);
        final h.x.o.c _infoMessage = new h.x.o.c("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final h.x.o.c _existingMessage = h.x.o.c.a(_db, "Message");
        // Returns on the first mismatch, so Conversation is not checked when Message already
        // differs.
        if (!_infoMessage.equals(_existingMessage)) {
          return new i_2.b_2(false, "Message(com.melririx.message.data.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, h.x.o.c.a> _columnsConversation = new HashMap<String, h.x.o.c.a>(9);
        _columnsConversation.put("selected", new h.x.o.c.a("selected", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("id", new h.x.o.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsConversation.put("name", new h.x.o.c.a("name", "TEXT", true, 0, null, 1));
        _columnsConversation.put("targetMsisdn", new h.x.o.c.a("targetMsisdn", "TEXT", true, 0, null, 1));
        _columnsConversation.put("lastMessage", new h.x.o.c.a("lastMessage", "TEXT", true, 0, null, 1));
        _columnsConversation.put("lastMessageDate", new h.x.o.c.a("lastMessageDate", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("unreadCount", new h.x.o.c.a("unreadCount", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("blocked", new h.x.o.c.a("blocked", "INTEGER", true, 0, null, 1));
        _columnsConversation.put("recipients", new h.x.o.c.a("recipients", "TEXT", true, 0, null, 1));
        final HashSet<h.x.o.c.b_2> _foreignKeysConversation = new HashSet<h.x.o.c.b_2>(0);
        final HashSet<h.x.o.c.d> _indicesConversation = new HashSet<h.x.o.c.d>(0);
        final h.x.o.c _infoConversation = new h.x.o.c("Conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
        final h.x.o.c _existingConversation = h.x.o.c.a(_db, "Conversation");
        if (!_infoConversation.equals(_existingConversation)) {
          return new i_2.b_2(false, "Conversation(com.melririx.message.data.Conversation).\n"
                  + " Expected:\n" + _infoConversation + "\n"
                  + " Found:\n" + _existingConversation);
        }
        // Valid only when both tables equal their expected descriptions.
        return new i_2.b_2(true, null);
      }
    }, "5390050097443f3878efdd164cc825be", "c05664e22548fd3e2d5e5473799e6f7f");
    final Context _context = configuration.b;
    final String _name = configuration.c;
    // Checked after the callback is built, so a null context throws before any helper is created.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final h.z.a.c.b_2 _sqliteConfig = new h.z.a.c.b_2(_context, _name, _openCallback);
    final h.z.a.c _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public f_2 d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both table names are passed, and the shadow table and view maps stay empty.
    return new f_2(this, _shadowTablesMap, _viewTables, "Message","Conversation");
  }

  @Override
  public MessageDao getSmsDao() {
    // Double-checked locking: the lock is taken only while no DAO exists, and the second check
    // keeps it to one instance.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public ConversationDao getMessageDao() {
    // Same pattern as getSmsDao, here for the ConversationDao.
    if (_conversationDao != null) {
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
