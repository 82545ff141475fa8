/*
 * Detects a file's type from the leading bytes of a stream, through one lazily created shared
 * instance. detectFromStream reads up to headerSize bytes and lets headerSizer match them first.
 * It then tries each matcher in list order and returns FileType.unknown when none matches.
 * headerSize is the largest header length asked for by headerSizer and the matchers, computed in
 * init. When the stream supports mark, the bytes read are put back so the caller can still read
 * the file from its start.
 */
package bratafen

import util.Exceptions
import util.StreamUtils
import java.io.IOException
import java.io.InputStream

/**
 * File type detector.
 */
class FileDetector private constructor() {

    private var headerSize: Int = 0
    private val headerSizer = HeaderSizer()
    private var strict = false
    private var matchers: List<FileType.Matcher>? = null

    init {
        updateHeaderSize()
    }

    private fun updateHeaderSize() {
        headerSize = headerSizer.getHeaderLength()
        // Taking the maximum gives one buffer long enough for every matcher; lengths 8 and 12, for
        // example, give a 12-byte buffer.
        matchers?.forEach {
            headerSize = maxOf(headerSize, it.getHeaderLength())
        }
    }

    fun detectFromStream(stream: InputStream): FileType {
        val bytes = ByteArray(headerSize)
        // The count can be smaller than the buffer for short input, so matchers receive it
        // together with the full-length array.
        val numBytesAvailable = readHeader(bytes.size, stream, bytes)
        var type = headerSizer.match(bytes, numBytesAvailable)

        // This type only counts in strict mode
        if (type == FileTypes.STRICT_ONLY && !strict) {
            type = FileType.unknown
        }

        // This compares identity with the shared unknown constant; any result from headerSizer
        // takes precedence over all matchers.
        if (type !== FileType.unknown) {
            return type
        }

        matchers?.forEach {
            val matchedType = it.match(bytes, numBytesAvailable)
            if (matchedType !== FileType.unknown) {
                return matchedType
            }
        }

        return FileType.unknown
    }

    /**
     * Returns this for chaining. Because the instance is shared, the setting affects every later
     * detect call.
     */
    fun setStrict(strict: Boolean): FileDetector {
        this.strict = strict
        return this
    }

    companion object {
        /**
         * SYNCHRONIZED lazy initialization gives concurrent first callers the same instance.
         */
        private val lazyInstance: Lazy<FileDetector> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createInstance() }

        private fun createInstance(): FileDetector {
            return FileDetector()
        }

        @JvmStatic
        fun getInstance(): FileDetector {
            return lazyInstance.value
        }

        fun detect(stream: InputStream): FileType {
            return getInstance().detectFromStream(stream)
        }

        @JvmStatic
        fun detectOrThrow(stream: InputStream): FileType {
            return try {
                detect(stream)
            } catch (e: IOException) {
                // An IOException from reading the header is passed through Exceptions.propagate,
                // and the result is thrown.
                throw Exceptions.propagate(e)
            }
        }

        // Reads up to size bytes, resetting the stream afterwards when it supports marks
        private fun readHeader(size: Int, stream: InputStream, bytes: ByteArray): Int {
            check(bytes.size >= size)
            return if (stream.markSupported()) {
                try {
                    // The read limit equals the number of bytes read, so reset() can return the
                    // stream to its start.
                    stream.mark(size)
                    StreamUtils.read(stream, bytes, 0, size)
                } finally {
                    // Being in finally, the reset also runs when the read throws.
                    stream.reset()
                }
            } else {
                StreamUtils.read(stream, bytes, 0, size)
            }
        }
    }
}
