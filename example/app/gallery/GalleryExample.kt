/*
 * Runs a demonstration under Robolectric that registers the in-memory media provider and inserts
 * seven rows: five Camera images, one Screenshots image and one Camera video. It then attaches
 * GalleryPlugin to a FlutterEngine, sends a series of method calls and prints each reply. The
 * nested add and send helpers share the one application context and engine. The provider must be
 * created before any insert, because inserts go through the content resolver to that authority.
 * Detaching comes last so that every send still finds the handler.
 */
package app.gallery

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import mediastore.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Does the Flutter host's part: attaches the plug-in and calls it on channel "gallery". */
@RunWith(RobolectricTestRunner::class)
class GalleryExample {
    @Test
    fun run() {
        // Registers the provider under the media authority; every insert below depends on it.
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(MediaStore.AUTHORITY)
        val context = RuntimeEnvironment.getApplication()
        fun add(uri: Uri, name: String, bucket: String, taken: Long) = context.contentResolver.insert(uri, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, "/sdcard/$bucket/$name")
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            // BUCKET_ID is the bucket name's hashCode as text; the album_id sent later for
            // Screenshots is built the same way so that it matches.
            put(MediaStore.MediaColumns.BUCKET_ID, bucket.hashCode().toString())
            put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket)
            put(MediaStore.MediaColumns.DATE_TAKEN, taken)
            // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds; for example, IMG_3 gets
            // taken 3000 and added 3.
            put(MediaStore.MediaColumns.DATE_ADDED, taken / 1000)
            put(MediaStore.MediaColumns.WIDTH, 1920)
            put(MediaStore.MediaColumns.HEIGHT, 1080)
        })
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        for (i in 1..5) add(images, "IMG_$i.jpg", "Camera", 1000L * i)
        add(images, "shot.png", "Screenshots", 9000)
        add(video, "VID_1.mp4", "Camera", 7000)

        val engine = FlutterEngine()
        val binding = FlutterPlugin.FlutterPluginBinding(context, engine)
        val plugin = GalleryPlugin()
        plugin.onAttachedToEngine(binding)
        fun send(method: String, arguments: Map<String, Any>? = null) {
            engine.dartExecutor.invokeMethod("gallery", MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method $arguments -> $result")
                override fun notImplemented() = println("$method $arguments -> not implemented")
            })
        }
        send("getPlatformVersion")
        send("getAllAlbums")
        // Per the tests, media_type 1 selects video albums only and 0 selects images.
        send("getAllAlbums", mapOf("media_type" to 1))
        send("getAllImages")
        send("getAllImages", mapOf("media_type" to 0, "album_id" to "Screenshots".hashCode().toString()))
        // The plug-in has no case for deleteAll, so this prints "not implemented".
        send("deleteAll")
        plugin.onDetachedFromEngine(binding)
    }
}
