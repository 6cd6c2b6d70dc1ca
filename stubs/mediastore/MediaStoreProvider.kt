// Stand-in for the device's media store: a ContentProvider over an in-memory SQLite database with
// one table for images and one for video, to be registered under MediaStore.AUTHORITY.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.MediaStore.Images.ImageColumns
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Video.VideoColumns

class MediaStoreProvider : ContentProvider() {
    private val db: SQLiteDatabase = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        val columns = listOf(
            MediaColumns._ID + " INTEGER PRIMARY KEY",
            MediaColumns.DATA + " TEXT",
            MediaColumns.DISPLAY_NAME + " TEXT",
            MediaColumns.DATE_ADDED + " INTEGER",
            MediaColumns.DATE_MODIFIED + " INTEGER",
            MediaColumns.DATE_TAKEN + " INTEGER",
            ImageColumns.MINI_THUMB_MAGIC + " TEXT",
            MediaColumns.BUCKET_ID + " TEXT",
            MediaColumns.BUCKET_DISPLAY_NAME + " TEXT",
            MediaColumns.WIDTH + " INTEGER",
            MediaColumns.HEIGHT + " INTEGER",
            ImageColumns.LATITUDE + " REAL",
            ImageColumns.LONGITUDE + " REAL",
            MediaColumns.SIZE + " INTEGER",
            MediaColumns.ORIENTATION + " INTEGER",
            VideoColumns.DURATION + " INTEGER",
            VideoColumns.RESOLUTION + " TEXT",
        ).joinToString()
        for (table in listOf("images", "video")) {
            db.execSQL("CREATE TABLE $table ($columns)")
        }
        return true
    }

    // content://media/external/images/media and content://media/external/video/media
    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val builder = SQLiteQueryBuilder()
        builder.tables = table(uri)
        // As on Android 10 and later, the selection must stand alone as the WHERE clause's expression.
        builder.isStrict = true
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    /**
     * Gives null for every URI, whereas the real media store returns the item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Deletes nothing and returns 0, unlike the real media store, which removes the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Likewise changes no rows and returns 0, where the real media store applies the update.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
