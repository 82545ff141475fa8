/*
 * Names a detected file type with an optional MIME type and defines the Matcher contract that
 * FileDetector consults. Two instances are equal when both name and MIME type match, and hashCode
 * combines the same two fields.
 */
package bratafen

class FileType(val name: String, private val mimeType: String?) {
    interface Matcher {
        fun getHeaderLength(): Int
        fun match(input: ByteArray, numBytesAvailable: Int): FileType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileType) return false
        if (name != other.name) return false
        if (mimeType != other.mimeType) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // A null MIME type hashes as 0, so FileType("X", null) hashes to "X".hashCode() * 31.
        result = result * 31 + (mimeType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = name

    companion object {
        /**
         * The type reported when a file's type is not known.
         */
        @JvmField
        val unknown: FileType = FileType("UNKNOWN", null)
    }
}
