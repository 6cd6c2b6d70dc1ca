/*
 * Checks GalleryPlugin's replies over channel "gallery" against rows inserted into the in-memory
 * media store. Before each test, attach creates the provider and attaches the plug-in. The add
 * helper writes one row whose path is "/bucket/taken", so expected URLs can be read off its
 * arguments. The call helper returns whatever the handler passed to success, or "notImplemented".
 * The DartExecutor here runs the handler synchronously, so the reply is already set when
 * invokeMethod returns.
 */
package app.gallery

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import mediastore.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GalleryPluginTest {
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    /**
     * JUnit builds a new instance per test, so each test gets a fresh engine and plug-in.
     */
    private val engine = FlutterEngine()
    private val plugin = GalleryPlugin()
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    @Before
    fun attach() {
        // Each provider has its own in-memory database, so rows never carry over between tests.
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(MediaStore.AUTHORITY)
        binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine)
        plugin.onAttachedToEngine(binding)
    }

    private fun add(uri: Uri, bucket: String, taken: Long, magic: String? = null) {
        RuntimeEnvironment.getApplication().contentResolver.insert(uri, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, "/$bucket/$taken")
            put(MediaStore.MediaColumns.BUCKET_ID, bucket)
            put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "name $bucket")
            put(MediaStore.MediaColumns.DATE_TAKEN, taken)
            put(MediaStore.MediaColumns.WIDTH, 640)
            put(MediaStore.MediaColumns.ORIENTATION, 90)
            // magic may be null, and the column is written either way, so the thumbnail test can
            // vary it.
            put(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC, magic)
        })
    }

    /** Sends [method] on channel "gallery"; the reply, or "notImplemented". */
    private fun call(method: String, arguments: Map<String, Any>? = null): Any? {
        // This value is kept if no reply comes, so a silent handler shows up in the assertion.
        var reply: Any? = "no reply"
        engine.dartExecutor.invokeMethod("gallery", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    @Suppress("UNCHECKED_CAST")
    private fun list(method: String, arguments: Map<String, Any>? = null) = call(method, arguments) as List<Map<String, Any?>>

    @Test
    fun platformVersionAnswersUntilDetached() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion"))
        // Detaching removes the channel's handler, so the next call gets notImplemented.
        plugin.onDetachedFromEngine(binding)
        assertEquals("notImplemented", call("getPlatformVersion"))
    }

    @Test
    fun allAlbumsListsImageAlbumsThenVideoAlbums() {
        add(video, "v", 1)
        add(images, "a", 2)
        add(images, "a", 3)
        val albums = list("getAllAlbums")
        // Image albums come first even though the video row was inserted first; album a has size 2
        // because both image rows share bucket a.
        assertEquals(listOf("a", "v"), albums.map { it["album_id"] })
        assertEquals(listOf("name a", "name v"), albums.map { it["album_name"] })
        assertEquals(listOf(2, 1), albums.map { it["size"] })
        assertEquals(listOf(0, 1), albums.map { it["media_type"] })
        // album_thumbnail is a list of paths; the video album has only its one row's path.
        assertEquals(listOf("/v/1"), albums[1]["album_thumbnail"])
    }

    @Test
    fun albumsOfOneMediaType() {
        add(images, "a", 1)
        add(video, "v", 2)
        assertEquals(listOf("v"), list("getAllAlbums", mapOf("media_type" to 1)).map { it["album_id"] })
    }

    @Test
    fun allImagesListsImagesThenVideosWithMetadata() {
        add(video, "v", 1)
        add(images, "a", 2)
        val items = list("getAllImages")
        assertEquals(listOf("/a/2", "/v/1"), items.map { it["url"] })
        // Both ids are 1 because images and video are separate tables, each numbering its primary
        // key from 1.
        assertEquals(listOf("1", "1"), items.map { it["id"] })
        assertEquals(640.0, items[0]["width"])
        assertEquals(0.0, items[0]["duration"])
        assertEquals(90, items[0]["orientation"])
        // The video row also stores orientation 90, yet its item reports 0.
        assertEquals(0, items[1]["orientation"])
    }

    @Test
    fun imagesOfOneAlbum() {
        add(images, "a", 1)
        add(images, "b", 2)
        add(video, "a", 3)
        // Both filters apply: the video row in bucket a and the image row in bucket b are left
        // out.
        val items = list("getAllImages", mapOf("media_type" to 0, "album_id" to "a"))
        assertEquals(listOf("/a/1"), items.map { it["url"] })
    }

    @Test
    fun unknownMethodIsNotImplemented() = assertEquals("notImplemented", call("deleteAll"))

    @Test
    fun albumThumbnailsAreTheFourNewestPathsWhateverTheirMiniThumbMagic() {
        // With takens 1 to 7, the four newest by DATE_TAKEN are 7, 6, 5 and 4, whether the magic
        // is null, empty or set.
        for (taken in 1L..5L) add(images, "a", taken)
        add(images, "a", 6, magic = "thumb")
        add(images, "a", 7, magic = "")
        assertEquals(listOf("/a/7", "/a/6", "/a/5", "/a/4"), list("getAllAlbums")[0]["album_thumbnail"])
    }

    @Test
    fun unknownMediaTypeThrows() {
        // Only media types 0 and 1 are accepted; the exception reaches the test because the
        // handler is called directly.
        assertThrows(IllegalArgumentException::class.java) { call("getAllImages", mapOf("media_type" to 2)) }
    }
}
