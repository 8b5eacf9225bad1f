/*
 * Keeps a history of payment results in a single SQLite table and mirrors the whole table into a
 * StateFlow that observers can collect. One process-wide instance is created by init, which also
 * loads any rows already on disk; getInstance fails until init has run. Each call to record writes
 * or replaces one row and then reloads the full table. As a result, the flow always holds every
 * stored record, newest first.
 */
package com.mirolio.qiib.softpos.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.noqoody.softpos.TxResult
import com.mirolio.qiib.softpos.pos.Money
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SQLite-backed transaction history, exposed as a [StateFlow] so the UI
 * updates automatically as transactions are recorded.
 */
class TransactionStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "softpos-history.db"
        private const val DB_VERSION = 1
        private const val TABLE = "transactions"

        /**
         * Volatile, so a thread that skips the lock in init still sees an instance another thread
         * has fully published.
         */
        @Volatile private var INSTANCE: TransactionStore? = null

        /**
         * Double-checked locking builds the instance once; later calls, even with a different
         * context, do nothing.
         */
        fun init(context: Context) {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = TransactionStore(context).also { it.reload() }
                    }
                }
            }
        }

        fun getInstance(): TransactionStore =
            INSTANCE ?: error("TransactionStore.init() was not called")
    }

    private val _records = MutableStateFlow<List<TransactionRecord>>(emptyList())
    val records: StateFlow<List<TransactionRecord>> = _records.asStateFlow()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                transactionId TEXT PRIMARY KEY,
                type TEXT NOT NULL,
                amountMinor INTEGER NOT NULL,
                currency TEXT,
                approved INTEGER NOT NULL,
                timestamp INTEGER NOT NULL,
                maskedPan TEXT,
                cardType TEXT,
                authCode TEXT,
                rrn TEXT
            )
            """.trimIndent(),
        )
    }

    /**
     * Any version change drops the table, so all stored history is lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    /** Persists one SDK result. Ignores results without a transaction id. */
    fun record(tx: TxResult) {
        // transactionId is the primary key, so results without one cannot be stored and are
        // silently skipped.
        val id = tx.transactionId ?: return
        val values = ContentValues().apply {
            put("transactionId", id)
            put("type", tx.type.name)
            put("amountMinor", tx.amount)
            put("currency", Money.resolveCurrency(tx.currencyCode, tx.currencyNumeric))
            // SQLite has no boolean type; reload maps 1 back to true and any other value to false.
            put("approved", if (tx.approved) 1 else 0)
            put("timestamp", tx.timestamp)
            put("maskedPan", tx.maskedPan)
            put("cardType", tx.cardType)
            put("authCode", tx.authorizationCode)
            put("rrn", tx.rrn)
        }
        // CONFLICT_REPLACE means recording the same id twice overwrites the earlier row instead of
        // failing or duplicating it.
        writableDatabase.insertWithOnConflict(
            TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Publishes the new state by re-reading every row, so the cost grows with history size and
        // runs on the caller's thread.
        reload()
    }

    fun reload() {
        val list = mutableListOf<TransactionRecord>()
        // Sorted by timestamp descending, so the newest record comes first in the list.
        readableDatabase.rawQuery(
            "SELECT * FROM $TABLE ORDER BY timestamp DESC",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    TransactionRecord(
                        transactionId = c.getString(c.getColumnIndexOrThrow("transactionId")),
                        type = c.getString(c.getColumnIndexOrThrow("type")),
                        amountMinor = c.getLong(c.getColumnIndexOrThrow("amountMinor")),
                        currency = c.getStringOrNull("currency"),
                        approved = c.getInt(c.getColumnIndexOrThrow("approved")) == 1,
                        timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp")),
                        maskedPan = c.getStringOrNull("maskedPan"),
                        cardType = c.getStringOrNull("cardType"),
                        authCode = c.getStringOrNull("authCode"),
                        rrn = c.getStringOrNull("rrn"),
                    ),
                )
            }
        }
        // Replaces the list wholesale; an empty table yields an empty list.
        _records.value = list
    }

    /**
     * Reads nullable columns without turning SQL NULL into a string; a misspelled column name
     * throws instead of returning null.
     */
    private fun Cursor.getStringOrNull(column: String): String? {
        val idx = getColumnIndexOrThrow(column)
        return if (isNull(idx)) null else getString(idx)
    }
}
