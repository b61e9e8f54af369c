/*
 * Creates folders and files that only their owner may access, narrowing POSIX permissions right
 * after creation and changing nothing where the file system has no POSIX view.
 */
package ge.devtool.app.storage

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

/** Folders and files only their owner may read, where the file system has POSIX permissions. */
object PrivateFiles {
    private val posix = "posix" in FileSystems.getDefault().supportedFileAttributeViews()

    fun ensureDirectory(dir: File) {
        Files.createDirectories(dir.toPath())
        // Only the last folder is restricted; parents created on the way keep their default
        // permissions.
        restrict(dir.toPath(), "rwx------")
    }

    fun writeText(file: File, text: String) {
        val path = file.toPath()
        if (!Files.exists(path)) Files.createFile(path)
        // Permissions are narrowed before the text is written, so the text lands only in an
        // owner-only file.
        restrict(path, "rw-------")
        Files.writeString(path, text)
    }

    private fun restrict(path: Path, permissions: String) {
        if (posix) Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions))
    }
}
