/*
 * Answers Flutter method-channel calls from Dart by querying Android's MediaStore for images and
 * videos, and returns plain maps and lists that the channel can encode. onAttachedToEngine
 * registers this object on the "gallery" channel and keeps the application context. onMethodCall
 * decodes the arguments, picks a context and dispatches to album listing or item listing. Album
 * listing walks media rows newest-modified first, keeps one row per bucket, and runs a count query
 * and a four-item thumbnail query for each kept bucket. Item listing reads a projection chosen by
 * media type and turns each row into a flat map, with empty strings or zeros for columns the
 * cursor lacks.
 */
package app.gallery

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class GalleryPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set on attach and used as the fallback when a call's arguments carry no "context" entry.
     */
    private var appContext: Context? = null
    private var pendingResult: Result? = null
    /**
     * Kept so onDetachedFromEngine can clear the handler it registered.
     */
    private var channel: MethodChannel? = null

    /**
     * Returns up to four paths for one bucket. A null bucketId drops the
     * filter, giving the four newest items of the whole collection.
     */
    private fun getAlbumThumbnails(context: Context, mediaType: MediaType, bucketId: String?): ArrayList<String?> {
        val paths = ArrayList<String?>()

        // A null selection makes the resolver return every row of the collection, which is what
        // the null-bucketId case relies on.
        var selection: String? = null
        if (bucketId != null) {
            // The bucket id is matched as a quoted literal, so a bucketId of 123 gives the clause
            // BUCKET_ID='123'.
            selection = MediaStore.MediaColumns.BUCKET_ID + "=" + "'" + bucketId + "'"
        }
        val contentUri = if (mediaType == MediaType.VIDEO) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // The limit clause rides on the sort order, so the provider orders by DATE_TAKEN
        // descending and returns at most four rows.
        val sortOrder = MediaStore.MediaColumns.DATE_TAKEN + " DESC limit 4 "
        val projection = arrayOf(
            MediaStore.MediaColumns.DATA)
        val c: Cursor? = context.contentResolver.query(contentUri, projection, selection, null, sortOrder)
        if (c != null) {
            while (c.moveToNext()) {
                val dataCol = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                // A missing DATA column still adds an entry ("") rather than skipping the row, so
                // the list holds one entry per returned row.
                val path: String? = if (dataCol > -1) c.getString(dataCol) else ""
                paths.add(path)
            }
            // The cursor is closed only on this path; a null cursor yields an empty list.
            c.close()
        }
        return paths
    }

    /**
     * Image albums come first, then video albums. A bucket holding both kinds appears twice, once
     * per media type, with different media_type values and separate counts.
     */
    private fun getAllAlbums(context: Context): ArrayList<Map<String, Any>> {
        val albums = ArrayList<Map<String, Any>>()
        getAlbums(context, MediaType.IMAGE).let { albums.addAll(it) }
        getAlbums(context, MediaType.VIDEO).let { albums.addAll(it) }
        return albums
    }

    private fun getAlbums(context: Context, mediaType: MediaType): ArrayList<Map<String, Any>> {
        val albums = ArrayList<Map<String, Any>>()
        val contentUri  = if (mediaType == MediaType.VIDEO) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // With no argument this is the album projection, which has no _ID column.
        val projection = getProjection()
        // Newest-modified-first order means the first row seen for a bucket is its most recently
        // modified file, and that row supplies the album's url, date and thumbnail fields.
        val cursor: Cursor? = context.contentResolver.query(
            contentUri,
            projection, null,
            null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
        )
        if (cursor != null) {
            // One album per bucket id and name: its first, most recently modified, row
            val buckets = HashSet<Pair<String, String?>>()
            while (cursor.moveToNext()) {
                // Column indexes depend only on the projection, so they are the same on every row;
                // looking them up per row changes nothing in the result.
                val dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                val thumbnailCol =  cursor.getColumnIndex(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC)
                val idCol = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
                val nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                // Cursor fields
                val data = if (dataCol > -1) cursor.getString(dataCol) else ""
                val thumbnail = if (thumbnailCol > -1) cursor.getString(thumbnailCol) else ""
                val id = if (idCol > -1) cursor.getString(idCol) else null
                val name = if (nameCol > -1) cursor.getString(nameCol) else ""
                val date = if (dateCol > -1) cursor.getString(dateCol) else ""
                // A row with no bucket id, such as a file at the storage root, is in no album
                if (id == null || !buckets.add(Pair(id, name))) continue

                // Counts only rows of this bucket in the same content URI, so an album mixing
                // photos and videos reports each kind separately.
                val albumImagesCount: Int = run {
                    val columns = arrayOf(
                        "count(" + MediaStore.MediaColumns._ID + ")"
                    )
                    val selection = MediaStore.MediaColumns.BUCKET_ID + "=" + "'" + id + "'"
                    val countCursor = context.contentResolver
                            .query(
                                contentUri,
                                columns,
                                selection, null, null
                            )
                    // If the count query returns no cursor, the album size falls back to 0.
                    countCursor?.let {
                        // An aggregate count query returns exactly one row, so column 0 of the
                        // first row holds the total.
                        it.moveToFirst()
                        val count = it.getInt(0)
                        it.close()
                        return@run count
                    }
                    return@run 0
                }
                // These thumbnails are ordered by DATE_TAKEN, while url above comes from
                // DATE_MODIFIED order, so url need not be the first thumbnail.
                val albumThumbnails = getAlbumThumbnails(context,mediaType, id)
                val albumInfo : MutableMap<String, Any> = HashMap()

                albumInfo["album_id"] = id
                // Stored as the enum ordinal, which toMediaType maps back to a MediaType when Dart
                // sends it in later calls.
                albumInfo["media_type"] = mediaType.ordinal
                albumInfo["url"] = data
                albumInfo["album_name"] = name
                // DATE_TAKEN is read as a string, so Dart receives the raw column text, or "" when
                // the column is absent.
                albumInfo["date_created"] = date
                albumInfo["thumbnail"] = thumbnail
                albumInfo["album_thumbnail"] = albumThumbnails
                // Here "size" is an item count, unlike the "size" of an item map in getImages,
                // which comes from the SIZE column.
                albumInfo["size"] = albumImagesCount

                albums.add(albumInfo)
            }
            cursor.close()
        }
        return albums
    }

    /**
     * No album filter is applied; every image map comes before every video map.
     */
    private fun getAllImages(context: Context): ArrayList<Map<String, Any>> {
        val images = ArrayList<Map<String, Any>>()
        getImages(context, MediaType.IMAGE, null).let { images.addAll(it) }
        getImages(context, MediaType.VIDEO, null).let { images.addAll(it) }
        return images
    }

    private fun getImages(context: Context, mediaType: MediaType, albumId: String?): ArrayList<Map<String, Any>> {
        val images = ArrayList<Map<String, Any>>()
        var selection: String? = null
        var selectionArgs: Array<String>? = null
         if (albumId != null) {
            // Unlike the thumbnail query, the album id is passed as a bound argument rather than
            // spliced into the clause.
            selection = MediaStore.MediaColumns.BUCKET_ID + "=?"
            selectionArgs = arrayOf(albumId)
        }
        val contentUri = if (mediaType == MediaType.VIDEO) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val projection = getProjection(mediaType)
        // A null sort order leaves row order to the provider's default.
        val cursor: Cursor? = context.contentResolver.query(
            contentUri,
            projection, selection,
            selectionArgs, null
        )
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                val nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val thumbnailCol =  cursor.getColumnIndex(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC)
                val albumIdCol = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
                val albumNameCol = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                // Items report DATE_ADDED as their date, while albums report DATE_TAKEN.
                val dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
                // A column outside the projection has index -1 and takes the default. Images have
                // no DURATION or RESOLUTION in their projection, so they get 0.0 and "". Videos
                // have no ORIENTATION, so they get 0.
                val widthCol = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
                val heightCol = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                val latitudeCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE)
                val longitudeCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE)
                val sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val orientationCol = cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION)
                val durationCol = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
                val resolutionCol = cursor.getColumnIndex(MediaStore.MediaColumns.RESOLUTION)
                // Cursor fields
                val id = if (idCol > -1) cursor.getString(idCol) else null
                val data = if (dataCol > -1) cursor.getString(dataCol) else ""
                val name = if (nameCol > -1) cursor.getString(nameCol) else ""
                val thumbnail = if (thumbnailCol > -1) cursor.getString(thumbnailCol) else ""
                val albumId = if (albumIdCol > -1) cursor.getString(albumIdCol) else null
                val albumName = if (albumNameCol > -1) cursor.getString(albumNameCol) else ""
                val date = if (dateCol > -1) cursor.getString(dateCol) else ""
                // Width, height, size and duration are read as doubles, so Dart receives
                // floating-point numbers even for whole values.
                val width = if (widthCol > -1) cursor.getDouble(widthCol) else 0.0
                val height = if (heightCol > -1) cursor.getDouble(heightCol) else 0.0
                val latitude = if (latitudeCol > -1) cursor.getDouble(latitudeCol) else 0.0
                val longitude = if (longitudeCol > -1) cursor.getDouble(longitudeCol) else 0.0
                val size = if (sizeCol > -1) cursor.getDouble(sizeCol) else 0.0
                val orientation = if (orientationCol > -1) cursor.getInt(orientationCol) else 0
                val duration = if (durationCol > -1) cursor.getDouble(durationCol) else 0.0
                val resolution = if (resolutionCol > -1) cursor.getString(resolutionCol) else ""
                val imageInfo : MutableMap<String, Any> = HashMap()
                imageInfo["media_type"] = mediaType.ordinal
                // _ID is never null. A row with no bucket id gets an album_id of "".
                imageInfo["id"] = id!!
                imageInfo["url"] = data
                imageInfo["name"] = name
                imageInfo["date_created"] = date
                imageInfo["thumbnail"] = thumbnail
                imageInfo["album_id"] = albumId ?: ""
                imageInfo["album_name"] = albumName
                imageInfo["width"] = width
                imageInfo["height"] = height
                imageInfo["latitude"] = latitude
                imageInfo["longitude"] = longitude
                imageInfo["size"] = size
                imageInfo["orientation"] = orientation
                imageInfo["duration"] = duration
                imageInfo["resolution"] = resolution
                images.add(imageInfo)
            }
            cursor.close()
        }
        return images
    }

    /**
     * With no media type, this returns the album projection (DATA, DATE_TAKEN, bucket columns). It
     * has no _ID, so it only suits getAlbums.
     */
    private fun getProjection(mediaType: MediaType? = null): Array<String> {
        if (mediaType == null) {
            return arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
            )
        } else {
            // The two projections differ only in their last columns. Images end with ORIENTATION;
            // videos end with DURATION and RESOLUTION.
            return when (mediaType) {
                MediaType.IMAGE -> arrayOf(
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.WIDTH,
                    MediaStore.Images.ImageColumns.HEIGHT,
                    MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                )
                MediaType.VIDEO -> arrayOf(
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC,
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.WIDTH,
                    MediaStore.Video.VideoColumns.HEIGHT,
                    MediaStore.Video.VideoColumns.LATITUDE,
                    MediaStore.Video.VideoColumns.LONGITUDE,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Video.VideoColumns.RESOLUTION,
                )
            }
        }
    }

    /**
     * Maps 0 or 1 style ordinals back through the constant's name. Any other value maps to "", and
     * MediaType.valueOf("") throws IllegalArgumentException, which propagates out of onMethodCall.
     */
    fun Int.toMediaType() = when (this) {
        MediaType.IMAGE.ordinal -> MediaType.IMAGE.name
        MediaType.VIDEO.ordinal -> MediaType.VIDEO.name
        else -> ""
    }.run { MediaType.valueOf(this) }
    // Plugin Specific Implementation
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives activities, so it stays usable for queries after
        // activity changes.
        appContext = flutterPluginBinding.applicationContext
        // The channel name "gallery" must match the one the Dart side uses, or no calls arrive
        // here.
        channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "gallery")
        channel?.setMethodCallHandler(this)
    }
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further calls from reaching this instance after detach.
        channel?.setMethodCallHandler(null)
    }
    override fun onMethodCall(call: MethodCall, result: Result) {
        pendingResult = result
        // The arguments are cast to a Map and wrapped in a JSONObject so the has/get/getInt
        // lookups below work. With no arguments an empty object is used, so every optional key
        // reads as absent.
        val arguments = if (call.arguments != null) {
            JSONObject(call.arguments as Map<*, *>)
        } else {
            JSONObject()
        }
        var context = if (arguments.has("context")) {
            // An entry under "context" must already be a Context, or the cast throws
            // ClassCastException.
            arguments.get("context") as Context
        } else {
            null
        }
        // Past this point context is null only if neither the arguments nor onAttachedToEngine
        // supplied one.
        context = context ?: this.appContext
        if (call.method == "getPlatformVersion") {
            // Replies with the OS release string, for example "Android 14".
            result.success("Android ${Build.VERSION.RELEASE}")
            return
        }
        if (call.method == "getAllAlbums") {
            val mediaType = if (arguments.has("media_type")) {
                arguments.getInt("media_type").toMediaType()
            } else {
                null
            }
            // With no media_type both collections are listed, images then videos.
            if (mediaType == null) {
                context?.let {
                    result.success(getAllAlbums(it))
                    return
                }
            } else {
                context?.let {
                    result.success(getAlbums(it, mediaType))
                    return
                }
            }

            // Reached only when no context is available; Dart then receives null instead of a
            // list.
            result.success(null)
            return
        }
        if (call.method == "getAllImages") {
            val mediaType = if (arguments.has("media_type")) {
                arguments.getInt("media_type").toMediaType()
            } else {
                null
            }
            val albumId = if (arguments.has("album_id")) {
                // album_id takes effect only together with media_type; without media_type,
                // getAllImages runs and the id is ignored.
                arguments.getString("album_id")
            } else {
                null
            }
            if (mediaType == null) {
                context?.let {
                    result.success(getAllImages(it))
                    return
                }
            } else {
                context?.let {
                    result.success(getImages(it, mediaType, albumId))
                    return
                }
            }

            result.success(null)
            return
        }
        // Any other method name is reported to Dart as not implemented.
        result.notImplemented()
    }
}
