package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import android.system.Os
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.OutputStream
import ly.img.android.IMGLY

/**
 * Thin helpers that open content through the application's content resolver, so any Uri that
 * resolver accepts can be used as a target.
 */
class Encoder {
    companion object {
        /**
         * Opens an output stream to the content at [uri].
         *
         * @param uri The location to write to.
         * @return The Output Stream, or null if the content resolver could not provide one.
         */
        @JvmStatic
        fun createOutputStream(uri: Uri): OutputStream? =
            IMGLY.appContext.contentResolver.openOutputStream(uri)

        /**
         * Opens the Uri in read-write mode. Returns null when the resolver gives no descriptor; a
         * missing target raises FileNotFoundException instead. The descriptor is the caller's to
         * close.
         */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun getFileDescriptor(uri: Uri): FileDescriptor? =
            IMGLY.appContext.contentResolver.openFileDescriptor(uri, "rw")?.use { Os.dup(it.fileDescriptor) }
    }
}
