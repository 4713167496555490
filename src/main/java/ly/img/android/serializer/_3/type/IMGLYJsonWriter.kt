/*
 * Turns nested Kotlin maps, lists and arrays into org.json objects and writes the resulting JSON
 * text. Every output method goes through writerJsonAsString, which builds the tree with dataToJson
 * and then serialises it, so the stream, writer, byte-array and file variants differ only in where
 * that string goes.
 */
package ly.img.android.serializer._3.type

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Write .json content
 */
object IMGLYJsonWriter {
    fun writerJson(data: Map<String, Any?>, output: OutputStream) {
        // Kotlin's toByteArray defaults to UTF-8, so streams and byte arrays get UTF-8 text.
        output.write(writerJsonAsString(data).toByteArray())
    }

    fun writerJsonAsByteArray(data: Map<String, Any?>): ByteArray {
        return writerJsonAsString(data).toByteArray()
    }

    fun writerJson(data: Map<String, Any?>, output: Writer) {
        output.write(writerJsonAsString(data))
    }

    fun writerJson(data: Map<String, Any?>, output: File) {
        FileOutputStream(output).use {
            writerJson(data, it)
        }
    }

    fun writerJsonAsString(data: Map<String, Any?>): String {
        return dataToJson(data).toString()
    }

    fun dataToJson(o: Any?): Any? {
        return when (o) {
            is Map<*, *> -> {
                val obj = JSONObject()
                o.forEach {
                    // Keys are turned into text by the template, so keys 1 and "1" collide and the
                    // one iterated last wins.
                    obj.put("${it.key}", dataToJson(it.value))
                }
                obj
            }
            is List<*> -> {
                val array = JSONArray()
                o.forEach {
                    array.put(dataToJson(it))
                }
                array
            }
            is Array<*> -> {
                val array = JSONArray()
                o.forEach {
                    array.put(dataToJson(it))
                }
                array
            }
            else -> {
                o
            }
        }
    }

}
