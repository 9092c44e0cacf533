package app.files

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import java.io.IOException
import java.nio.file.Files
import paths.PathBridge

fun getPath(file: FileHandle): storage.Location {
    return PathBridge.toLocation(file.file)
}

fun fromLocation(location: storage.Location): FileHandle {
    return FileHandle(PathBridge.toFile(location))
}

@PublishedApi
internal fun FileHandle.resolve(other: storage.Location): FileHandle {
    return resolve(PathBridge.toFile(other))
}

/**
 * Returns the absolute path of this file.
 */
val FileHandle.absolutePath: String
    get() = file.absolutePath

/**
 * Returns the files in the directory denoted by this file, resolved against it.
 */
fun FileHandle.list(): List<FileHandle> {
    val acquiredFileSystemLock = acquireFileSystemLock()
    try {
        return storage.Cache.list(getPath(this))
            .map { resolve(it) }
    } finally {
        if (acquiredFileSystemLock) {
            release()
        }
    }
}

// Takes the file system lock; true when this call acquired it and must release it.
internal fun FileHandle.acquireFileSystemLock(): Boolean = lock()

internal fun FileHandle.release() {
    unlock()
}

/**
 * Checks if the specified file is a symlink.
 */
internal fun FileHandle.isSymlink(): Boolean {
    // Outside Windows the NIO check is used; on Windows any reparse point, junctions included,
    // counts as a symlink.
    if (!Platform.isWindows()) {
        return Files.isSymbolicLink(file.toPath())
    }
    // -1 means the call failed; a missing file or directory reads as not a symlink, and any other
    // error throws.
    val attributes = Kernel32.INSTANCE.GetFileAttributes(file.absolutePath)
    if (attributes == WinBase.INVALID_FILE_ATTRIBUTES) {
        val error = Kernel32.INSTANCE.GetLastError()
        when (error) {
            // File or path not found
            WinError.ERROR_FILE_NOT_FOUND, WinError.ERROR_PATH_NOT_FOUND -> return false
            else -> throw IOException("Could not inspect " + file.absolutePath + ": Windows error " + error)
        }
    }
    // Reparse point attribute
    return (attributes and WinNT.FILE_ATTRIBUTE_REPARSE_POINT) != 0
}

/**
 * Deletes this file if it's a symlink. Does nothing if this isn't a symlink.
 * @return Whether this file was deleted.
 */
internal fun FileHandle.deleteSymlink(): Boolean {
    if (!isSymlink()) {
        return false
    }
    // Files.delete removes the link itself, not its target, and throws if the path is gone by now.
    Files.delete(file.toPath())
    return true
}
