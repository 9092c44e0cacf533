package app.files

// The README's example: what a caller does with the files of the directory given as its argument.
fun main(args: Array<String>) {
    val dir = fromPath(args[0])
    val file = dir.resolve("example.txt")
    file.open(false).use { it.write("Hello".toByteArray()) }
    file.open(true).use { it.write(", world\n".toByteArray()) }
    print(file.open().use { String(it.readBytes()) })
    dir.list().forEach { println(it.path) }
    println("exists: " + file.exists + ", length: " + file.length)
    file.setPinned(true)
    println("pinned: " + file.isPinned)
}
