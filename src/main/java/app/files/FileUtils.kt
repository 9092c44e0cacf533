/*
 * Kotlin extensions on FileHandle that map a handle to a storage location with getPath, then read
 * or change the storage cache entry there: existence, pinned flag, length, input and output
 * streams. Every cache access runs under the file system lock. Each function releases the lock
 * only when its own acquireFileSystemLock call reported acquiring it, so nested calls leave an
 * outer holder's lock alone. The stream openers keep the lock until the stream closes and release
 * it at once only if opening fails.
 */
package app.files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import paths.PathResolver

val FileHandle.path: String
    get() = getPath(this).path

val FileHandle.describe: String
    get() = getPath(this).toString()

fun fromPath(path: String): FileHandle =
    fromLocation(storage.Paths.parse(path))

fun FileHandle.resolve(path: String): FileHandle {
    // The string is resolved against this handle's location, then turned back into a FileHandle
    // through the Location overload.
    val location = PathResolver.resolve(getPath(this), path)
    return resolve(location)
}

val FileHandle.isPinned: Boolean
    get() {
        val acquiredFileSystemLock = acquireFileSystemLock()
        try {
            // A path with no cache entry counts as not pinned.
            return storage.Cache.entry(getPath(this))?.pinned ?: false
        } finally {
            if (acquiredFileSystemLock) {
                release()
            }
        }
    }

val FileHandle.exists: Boolean
    get() {
        val acquiredFileSystemLock = acquireFileSystemLock()
        try {
            return storage.Cache.exists(getPath(this))
        } finally {
            if (acquiredFileSystemLock) {
                release()
            }
        }
    }

val FileHandle.length: Long
    get() {
        val acquiredFileSystemLock = acquireFileSystemLock()
        try {
            // A path with no cache entry reports -1.
            return storage.Cache.entry(getPath(this))?.length ?: -1L
        } finally {
            if (acquiredFileSystemLock) {
                release()
            }
        }
    }

fun FileHandle.open(): streams.Input {
    val acquiredFileSystemLock = acquireFileSystemLock()
    try {
        // The lock stays held while the stream is open, and onClose releases it, so callers must
        // close the stream.
        return FileInput(
            storage.Cache.openInput(getPath(this)),
            onClose = {
                if (acquiredFileSystemLock) {
                    release()
                }
            },
        )
    } catch (t: Throwable) {
        // Opening failed, so no stream exists to run onClose; the lock is released here before
        // rethrowing.
        if (acquiredFileSystemLock) {
            release()
        }
        throw t
    }
}

fun FileHandle.open(append: Boolean = false): streams.Output {
    val acquiredFileSystemLock = acquireFileSystemLock()
    try {
        return FileOutput(
            storage.Cache.openWriter(getPath(this), append),
            onClose = {
                if (acquiredFileSystemLock) {
                    release()
                }
            },
        )
    } catch (t: Throwable) {
        if (acquiredFileSystemLock) {
            release()
        }
        throw t
    }
}

fun FileHandle.setPinned(value: Boolean = true) {
    val acquiredFileSystemLock = acquireFileSystemLock()
    try {
        storage.Cache.setPinnedSync(getPath(this), value)
    } finally {
        if (acquiredFileSystemLock) {
            release()
        }
    }
}

suspend fun FileHandle.setPinnedAsync(value: Boolean = true, writable: Boolean = false) {
    val acquiredFileSystemLock = acquireFileSystemLock()
    try {
        withContext(Dispatchers.IO) {
            // When a symlink was deleted, pinning and ensureWritable are both skipped.
            if (!deleteSymlink()) {
                if (writable) ensureWritable()
                // The label is needed because inside withContext the bare receiver is the
                // CoroutineScope.
                storage.Cache.setPinned(getPath(this@setPinnedAsync), value)
            }
        }
    } finally {
        if (acquiredFileSystemLock) {
            release()
        }
    }
}

suspend fun FileHandle.resolveAsync(other: FileHandle): FileHandle {
    val acquiredFileSystemLock = acquireFileSystemLock()
    try {
        // isPinned asks for the lock again while this call may hold it, and releases only if its
        // own call reports acquiring it.
        return if (isPinned) {
            val location = PathResolver.resolve(
                getPath(this),
                other.path
            )
            resolve(location)
        } else {
            // An unpinned handle returns itself and ignores other.
            this
        }
    } finally {
        if (acquiredFileSystemLock) {
            release()
        }
    }
}
