package storage

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import paths.PathBridge.toFile

// A file's location, as it is spelled.
data class Location(val path: String) {
    override fun toString(): String = path
}

object Paths {
    fun parse(path: String): Location = Location(path)
}

// The files on disk, and the pin of each, kept in memory while the process runs.
object Cache {
    class Entry(val length: Long, val pinned: Boolean)

    // Pins are kept by canonical file, so every spelling of one file sees its pin.
    private val pins = ConcurrentHashMap.newKeySet<File>()

    fun list(location: Location): List<Location> =
        toFile(location).list()?.map { Paths.parse(it) } ?: emptyList()

    fun entry(location: Location): Entry? {
        val file = toFile(location)
        return if (file.exists()) Entry(file.length(), file.canonicalFile in pins) else null
    }

    fun exists(location: Location): Boolean = toFile(location).exists()

    fun openInput(location: Location): InputStream = FileInputStream(toFile(location))

    fun openWriter(location: Location, append: Boolean): OutputStream = FileOutputStream(toFile(location), append)

    fun setPinnedSync(location: Location, value: Boolean) {
        val key = toFile(location).canonicalFile
        if (value) pins.add(key) else pins.remove(key)
    }

    fun setPinned(location: Location, value: Boolean) {
        setPinnedSync(location, value)
    }
}
