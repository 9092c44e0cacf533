/*
 * Checks how handles name and resolve paths, list a directory, report existence and length, and
 * keep pins. It also checks what setPinnedAsync does to a symbolic link and how resolveAsync
 * depends on a pin. Each test instance works in a fresh temporary directory.
 */
package app.files

import java.io.File
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StorageTest {
    private val tmp = createTempDirectory().toFile()
    private val dir = fromPath(tmp.path)

    @Test
    fun namesAndResolve() {
        val relative = fromPath("d").resolve("a.txt")
        // A relative base is taken against the working directory, so "d" plus "a.txt" gives the
        // absolute form of d/a.txt.
        assertEquals(File("d/a.txt").absolutePath, relative.absolutePath)
        assertEquals("d", fromLocation(getPath(fromPath("d"))).path)
        assertEquals("d", fromPath("d").describe)
        assertEquals(File("d").absolutePath, fromPath("d").absolutePath)
        // An absolute child replaces the base entirely, as java.io.File.resolve does.
        assertEquals("/x/b.txt", dir.resolve("/x/b.txt").path)
    }

    @Test
    fun listExistsAndLength() {
        dir.resolve("empty.txt").open(false).close()
        val listed = dir.list()
        // The fresh directory holds one entry, and list reports it with its full path under tmp.
        assertEquals(listOf(File(tmp, "empty.txt").path), listed.map { it.path })
        assertTrue(listed[0].exists)
        assertEquals(0L, listed[0].length)
        val missing = dir.resolve("missing.txt")
        assertFalse(missing.exists)
        // A missing file reports length -1, and listing it gives an empty list rather than
        // failing.
        assertEquals(-1L, missing.length)
        assertEquals(emptyList(), missing.list())
    }

    @Test
    fun aPinIsSeenThroughEverySpellingOfTheFile() {
        dir.resolve("a.txt").open(false).close()
        // This spells tmp relative to the working directory, so the pin is set through one
        // spelling and read through others. The match across spellings comes from Cache keeping
        // pins by canonical file.
        val relative = File(".").absoluteFile.toPath().relativize(tmp.toPath()).toString()
        fromPath(relative).resolve("a.txt").setPinned()
        assertTrue(fromPath(tmp.path + "/a.txt").isPinned)
        assertTrue(dir.list().single().isPinned)
        dir.resolve("a.txt").setPinned(false)
        assertFalse(fromPath(relative + "/a.txt").isPinned)
        val missing = dir.resolve("missing.txt")
        // Pinning a file that does not exist leaves it unpinned.
        missing.setPinned(true)
        assertFalse(missing.isPinned)
    }

    @Test
    fun setPinnedAsyncDeletesASymlinkKeepsItsTargetAndPinsNothing() {
        val target = dir.resolve("target.txt")
        target.open(false).close()
        val link = dir.resolve("link.txt")
        Files.createSymbolicLink(link.file.toPath(), target.file.toPath())
        // The link itself is expected to be gone afterwards while its target survives unpinned.
        runBlocking { link.setPinnedAsync(true) }
        assertFalse(Files.isSymbolicLink(link.file.toPath()))
        assertTrue(target.exists)
        assertFalse(target.isPinned)
    }

    @Test
    fun resolveAsyncTakesOtherUnderAPinnedDirectoryOnly() = runBlocking {
        // While dir is unpinned, the very same handle comes back, not merely an equal one.
        assertSame(dir, dir.resolveAsync(fromPath("b.txt")))
        dir.setPinned(true)
        assertEquals(File(tmp, "b.txt").path, dir.resolveAsync(fromPath("b.txt")).path)
        // An absolute other is kept as given even under the pinned directory.
        assertEquals("/x/b.txt", dir.resolveAsync(fromPath("/x/b.txt")).path)
    }
}
