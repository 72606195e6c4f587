package callfilter.app.data

import java.io.DataInputStream
import java.io.InputStream

/**
 * Reads a zdata file for number. Each read throws EOFException at the end of the stream.
 */
class DataFileReader(number: String, val stream: InputStream) {
    var header: String = number

    fun readString(s: InputStream, n: Int): String {
        val bytes = ByteArray(n)
        DataInputStream(s).readFully(bytes)
        return String(bytes, Charsets.US_ASCII)
    }

    /** A four-byte big-endian int. */
    fun readInt(s: InputStream): Int = DataInputStream(s).readInt()

    fun readByte(s: InputStream): Byte = DataInputStream(s).readByte()

    /** One byte as 0..255. */
    fun readUnsignedByte(s: InputStream): Int = DataInputStream(s).readUnsignedByte()
}
