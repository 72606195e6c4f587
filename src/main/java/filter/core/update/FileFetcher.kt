/*
 * Unpacks the zip archive at dir + name into the folder target, creating folders as needed and
 * overwriting files that already exist; the path is joined as plain text, so dir must end with a
 * separator.
 */
package filter.core.update

import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks a zip archive into a folder, overwriting files of the same name.
 */
class FileFetcher {

    fun download(dir: String, name: String, target: String) {
        ZipInputStream(FileInputStream(dir + name)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val out = File(target, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry, so each output file
                    // gets just that entry's bytes.
                    out.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
