/*
 * Keeps news read state as rows of code, source and date in one Room table. The DAO adds, looks
 * up, prunes by date and vacuums rows; the database class builds the Room instance and deletes its
 * file, both under one fixed name.
 */
package jp.co.ixriria.ispeedfx.db

import android.content.Context
import android.database.Cursor

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteQuery

class DatabaseManager {

    /**
     * ニュース(BaseItemNews)で、既読状態を修飾するためのテーブル
     */
    @Entity(tableName = "News")
    data class NewsReadEntity(
        /**
         * 行ごとに自動で振られるID
         */
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "sysId") val id: Int,
        @ColumnInfo(name = "code") val code: String,
        @ColumnInfo(name = "src") val source: String,
        @ColumnInfo(name = "date") val date: Long,
    )

    @Dao
    interface NewsDao {
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun insertOrReplace(record: NewsReadEntity)

        /**
         * Null means no matching row, i.e. the item is unread.
         */
        @Query("SELECT * FROM News WHERE code=:code AND src=:source AND date=:date")
        fun select(code: String, source: String, date: Long): NewsReadEntity?

        @Query("DELETE FROM News WHERE date<:deleteDate")
        fun delete(deleteDate: Long)

        /**
         * The caller must close the returned Cursor.
         */
        @RawQuery
        fun vacuum(query: SupportSQLiteQuery): Cursor
    }

    @Database(entities = [NewsReadEntity::class], version = 1)
    abstract class NewsDatabase:RoomDatabase() {
        abstract fun newsDao():NewsDao

        companion object {
            val NEWS_DATABASE = "NewsDatabase"
            /**
             * Each call builds a new database instance.
             */
            fun buildDatabase(context: Context):NewsDatabase =
                Room.databaseBuilder(context, NewsDatabase::class.java, NEWS_DATABASE).build()

            fun deleteDatabase(context: Context):Boolean = context.deleteDatabase(NEWS_DATABASE)
        }
    }
}
