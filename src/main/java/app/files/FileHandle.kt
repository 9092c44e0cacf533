/*
 * Wraps a file in a handle and gives its stream wrappers a close callback. One reentrant lock is
 * shared by every handle in the process. A caller that gets false from lock() already holds it on
 * this thread and must leave unlock() to the outer taker. Unlocking then would release a hold that
 * the outer taker still relies on.
 */
package app.files

import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.locks.ReentrantLock

class FileHandle(val file: File) {
    fun resolve(other: File): FileHandle = FileHandle(file.resolve(other))

    // Takes the file system lock, one for the whole process; false when this thread already held it.
    internal fun lock(): Boolean {
        // This check lets nested calls on one thread go ahead without stacking a second hold.
        if (fileSystemLock.isHeldByCurrentThread) {
            return false
        }
        fileSystemLock.lock()
        return true
    }

    internal fun unlock() {
        fileSystemLock.unlock()
    }

    internal fun ensureWritable() {
        // The second true limits the change to the owner, and a false result from setWritable
        // becomes an exception.
        if (!file.setWritable(true, true)) {
            throw IOException("Could not make " + file.absolutePath + " writable")
        }
    }

    private companion object {
        val fileSystemLock = ReentrantLock()
    }
}

class FileInput(stream: InputStream, private val onClose: () -> Unit) : FilterInputStream(stream) {
    override fun close() {
        try {
            super.close()
        } finally {
            // The callback runs even when closing the wrapped stream throws, so work such as
            // unlocking is not skipped.
            onClose()
        }
    }
}

class FileOutput(stream: OutputStream, private val onClose: () -> Unit) : FilterOutputStream(stream) {
    override fun write(b: ByteArray, off: Int, len: Int) {
        // Passes the whole block through at once, whereas FilterOutputStream's default writes it
        // one byte at a time.
        out.write(b, off, len)
    }

    override fun close() {
        try {
            super.close()
        } finally {
            onClose()
        }
    }
}
