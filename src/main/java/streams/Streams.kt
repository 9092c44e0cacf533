package streams

// The program's byte streams.
typealias Input = java.io.InputStream
typealias Output = java.io.OutputStream
