/*
 * Runs the news read-state database work off the main thread for the UI. Every call launches on
 * this view model's own scope with the IO dispatcher. Select switches to Main only to recolor a
 * TextView, and insert and delete rebuild the database from scratch when they throw. The scope is
 * cancelled in onCleared, cancelling any coroutines still running.
 */
package jp.co.ixriria.ispeedfx.db

import android.app.Application
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.sqlite.db.SimpleSQLiteQuery

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DatabaseViewModel(application: Application):AndroidViewModel(application) {
    /**
     * This runs before the property initializers below it, so it sets only the lateinit DAO and
     * must not use viewModelScope.
     */
    init {
        newsRead_init(application)
    }
    private lateinit var newsReadDao: DatabaseManager.NewsDao

    private val viewModelScope = CoroutineScope(Dispatchers.Default)

    override fun onCleared() {
        viewModelScope.cancel()
        super.onCleared()
    }

    fun newsRead_init(application: Application) {
        newsReadDao = DatabaseManager.NewsDatabase.buildDatabase(application).newsDao()
    }

    fun newsRead_insertOrReplace(code: String, source: String, date: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Id 0 lets Room assign the key.
                newsReadDao.insertOrReplace(DatabaseManager.NewsReadEntity(0,code,source,date))
            }
            catch(ex:Exception) {
                // 書き込みに失敗したらDBを作り直す
                DatabaseManager.NewsDatabase.deleteDatabase(App.context)
                // The DAO now points at a new, empty database, and the failed record is not
                // written again.
                newsRead_init(App.instance)
            }
        }
    }


    fun newsRead_select(code: String, source: String, date: Long, textView: TextView) {
        viewModelScope.launch(Dispatchers.IO) {
            // With no matching row nothing changes, so the view keeps its current color.
            newsReadDao.select(code,source,date)?.let {
                withContext(Dispatchers.Main) {
                    textView.setTextColor(ContextCompat.getColor(App.instance, R.color.readTextColor))
                }
            }
        }
    }

    fun newsRead_delete(deleteDate: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                newsReadDao.delete(deleteDate)
            }
            catch(ex:Exception) {
                DatabaseManager.NewsDatabase.deleteDatabase(App.context)
                newsRead_init(App.instance)
            }
        }
    }

    fun newsRead_vacuum() {
        viewModelScope.launch(Dispatchers.IO) {
            newsReadDao.vacuum(SimpleSQLiteQuery("VACUUM"))?.close()
        }
    }
}
