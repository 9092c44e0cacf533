package paths

import java.io.File
import storage.Location
import storage.Paths

object PathBridge {
    fun toLocation(file: File): Location = Paths.parse(file.path)

    fun toFile(location: Location): File = File(location.path)
}

object PathResolver {
    // The result is absolute, since FileHandle.resolve takes it against the handle's file once more.
    fun resolve(base: Location, path: String): Location =
        PathBridge.toLocation(PathBridge.toFile(base).absoluteFile.resolve(path))
}
