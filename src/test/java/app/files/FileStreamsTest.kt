/*
 * Checks file streams: whether writes start over or append, how long the file system lock is held
 * by an open stream and after a failed open, and owner write access under setPinnedAsync. Each
 * test instance gets its own temporary directory.
 */
package app.files

import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FileStreamsTest {
    private val dir = FileHandle(createTempDirectory().toFile())

    private fun write(file: FileHandle, text: String, append: Boolean) =
        file.open(append).use { it.write(text.toByteArray()) }

    private fun read(file: FileHandle) = file.open().use { String(it.readBytes()) }

    @Test
    fun openFalseWritesFromTheStartAndOpenTrueAppends() {
        val file = dir.resolve("a.txt")
        write(file, "longer text", false)
        // Writing from the start leaves no tail of "longer text", so the append below yields
        // "short+more".
        write(file, "short", false)
        write(file, "+more", true)
        assertEquals("short+more", read(file))
    }

    @Test
    fun openHoldsTheLockUntilClosedAndNestedCallsKeepIt() {
        val file = dir.resolve("a.txt")
        write(file, "x", false)
        val stream = file.open()
        // The thread holding the open stream can still ask, because the lock is already its own.
        assertTrue(file.exists)
        val other = thread { file.exists }
        // After 300 ms the other thread is expected to still be waiting for the lock held by the
        // stream.
        other.join(300)
        assertTrue(other.isAlive)
        stream.close()
        // Closing the stream frees the lock, so the waiting thread ends well within 5000 ms.
        other.join(5000)
        assertFalse(other.isAlive)
    }

    @Test
    fun failedOpenThrowsAndLeavesTheLockFree() {
        assertFailsWith<FileNotFoundException> { dir.resolve("missing.txt").open() }
        // If the failed open had kept the lock, this thread would block and still be alive after
        // the join.
        val other = thread { dir.exists }
        other.join(5000)
        assertFalse(other.isAlive)
    }

    @Test
    fun setPinnedAsyncWritableMakesAReadOnlyFileOwnerWritableThenPins() {
        val file = dir.resolve("a.txt")
        write(file, "x", false)
        // Write access is cleared for everyone; the check below looks only at the owner's POSIX
        // write bit.
        file.file.setWritable(false, false)
        runBlocking { file.setPinnedAsync(true, writable = true) }
        assertTrue(OWNER_WRITE in Files.getPosixFilePermissions(file.file.toPath()))
        assertTrue(file.isPinned)
    }
}
