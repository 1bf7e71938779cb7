package com.renrinex.android.asdk.core.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renrinex.android.asdk.core.database.dao.PurchaseDao;
import com.renrinex.android.asdk.core.database.dao.PurchaseDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SDKDatabase_Impl extends SDKDatabase {
    public volatile PurchaseDao_Impl _purchaseDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase _db) {
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `purchase` (`order_id` TEXT NOT NULL, `prod_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `price` TEXT NOT NULL, `token` TEXT NOT NULL, `channel_id` INTEGER NOT NULL, `channel_order_id` TEXT NOT NULL, `channel_extra_data` TEXT, `status` INTEGER NOT NULL, `confirm_status` INTEGER NOT NULL, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, PRIMARY KEY(`order_id`))");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e2d3b124c34dccf4692e93f553213d40')");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase _db) {
                        _db.execSQL("DROP TABLE IF EXISTS `purchase`");
                        if (SDKDatabase_Impl.this.mCallbacks != null) {
                            int _size = SDKDatabase_Impl.this.mCallbacks.size();
                            for (int _i = 0; _i < _size; _i++) {
                                ((RoomDatabase.Callback) SDKDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                            }
                        }
                    }

                    @Override
                    public void onCreate(SupportSQLiteDatabase _db) {
                        if (SDKDatabase_Impl.this.mCallbacks != null) {
                            int _size = SDKDatabase_Impl.this.mCallbacks.size();
                            for (int _i = 0; _i < _size; _i++) {
                                ((RoomDatabase.Callback) SDKDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase _db) {
                        SDKDatabase_Impl.this.mDatabase = _db;
                        SDKDatabase_Impl.this.internalInitInvalidationTracker(_db);
                        if (SDKDatabase_Impl.this.mCallbacks != null) {
                            int _size = SDKDatabase_Impl.this.mCallbacks.size();
                            for (int _i = 0; _i < _size; _i++) {
                                ((RoomDatabase.Callback) SDKDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                            }
                        }
                    }

                    @Override
                    public void onPreMigrate(SupportSQLiteDatabase _db) {
                        DBUtil.dropFtsSyncTriggers(_db);
                    }

                    @Override
                    public void onPostMigrate(SupportSQLiteDatabase _db) {
                    }

                    @Override
                    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                        HashMap<String, TableInfo.Column> _columnsPurchase = new HashMap<>(12);
                        _columnsPurchase.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 1, (String) null, 1));
                        _columnsPurchase.put("prod_id", new TableInfo.Column("prod_id", "TEXT", true, 0, (String) null, 1));
                        _columnsPurchase.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, (String) null, 1));
                        _columnsPurchase.put("price", new TableInfo.Column("price", "TEXT", true, 0, (String) null, 1));
                        _columnsPurchase.put("token", new TableInfo.Column("token", "TEXT", true, 0, (String) null, 1));
                        _columnsPurchase.put("channel_id", new TableInfo.Column("channel_id", "INTEGER", true, 0, (String) null, 1));
                        _columnsPurchase.put("channel_order_id", new TableInfo.Column("channel_order_id", "TEXT", true, 0, (String) null, 1));
                        _columnsPurchase.put("channel_extra_data", new TableInfo.Column("channel_extra_data", "TEXT", false, 0, (String) null, 1));
                        _columnsPurchase.put("status", new TableInfo.Column("status", "INTEGER", true, 0, (String) null, 1));
                        _columnsPurchase.put("confirm_status", new TableInfo.Column("confirm_status", "INTEGER", true, 0, (String) null, 1));
                        _columnsPurchase.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, (String) null, 1));
                        _columnsPurchase.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, (String) null, 1));
                        HashSet<TableInfo.ForeignKey> _foreignKeysPurchase = new HashSet<>(0);
                        HashSet<TableInfo.Index> _indicesPurchase = new HashSet<>(0);
                        TableInfo _infoPurchase = new TableInfo("purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
                        TableInfo _existingPurchase = TableInfo.read(_db, "purchase");
                        if (!_infoPurchase.equals(_existingPurchase)) {
                            return new RoomOpenHelper.ValidationResult(false, "purchase(com.renrinex.android.asdk.core.database.model.PurchaseEntity).\n Expected:\n" + _infoPurchase + "\n Found:\n" + _existingPurchase);
                        }
                        return new RoomOpenHelper.ValidationResult(true, (String) null);
                    }
                }, "e2d3b124c34dccf4692e93f553213d40", "6079727f0ca6447ea4de725c57c43acd")).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), new String[]{"purchase"});
    }

    @Override
    public final void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            _db.execSQL("DELETE FROM `purchase`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(PurchaseDao.class, PurchaseDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final PurchaseDao purchaseDao() {
        PurchaseDao purchaseDao;
        if (this._purchaseDao != null) {
            return this._purchaseDao;
        }
        synchronized (this) {
            if (this._purchaseDao == null) {
                this._purchaseDao = new PurchaseDao_Impl(this);
            }
            purchaseDao = this._purchaseDao;
        }
        return purchaseDao;
    }
}
