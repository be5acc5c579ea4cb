/*
 * Stores runtime files under one root directory, and every public method resolves its path through
 * a private check that throws when the canonical path lands outside the root. Text writes go to a
 * sibling .tmp file that is then moved over the target, so a reader sees either the old or the new
 * content. unzip clears the target directory, then extracts entries one at a time under the
 * companion's count and size limits, and deletes the partial tree on any failure before
 * rethrowing. readText and listDir return null or an empty list for missing files, while path
 * violations reach the caller as IllegalArgumentException.
 */
package com.velsano.app.h5runtime

import java.io.File
import java.util.zip.ZipInputStream

/**
 * Real [H5RuntimeStorage] backed by `java.io.File` under a given root.
 *
 * Design notes:
 *  - Atomic write: write to `.tmp` then rename.
 *  - Path safety: reject paths that escape the root.
 *    But do NOT internally swallow these via runCatching — the caller decides.
 */
class FileH5RuntimeStorage(private val root: File) : H5RuntimeStorage {

    /**
     * canonicalPath resolves ".." and symlinks; appending the separator stops a root "/a/run" from
     * accepting the sibling "/a/run2", and the equality case allows the root itself. The returned
     * File is the uncanonicalized one.
     */
    private fun file(relativePath: String): File =
        File(root, relativePath).also { f ->
            if (!f.canonicalPath.startsWith(root.canonicalPath + File.separator) &&
                f.canonicalPath != root.canonicalPath
            ) {
                throw IllegalArgumentException("path escapes runtime root: $relativePath")
            }
        }

    override fun readText(relativePath: String): String? {
        val f = file(relativePath)
        // Only I/O errors while reading become null here; a path rejected at the line above still
        // throws.
        return runCatching {
            if (f.isFile) f.readText(Charsets.UTF_8) else null
        }.getOrNull()
    }

    override fun writeText(relativePath: String, content: String) {
        val f = file(relativePath)
        f.parentFile?.mkdirs()
        // The temp file sits in the same directory so the move stays on one file store, which
        // ATOMIC_MOVE requires.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(content, Charsets.UTF_8)
        runCatching {
            java.nio.file.Files.move(
                tmp.toPath(), f.toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            )
        }.onFailure {
            // The target is left untouched; the temp file is removed and the cause is wrapped.
            tmp.delete()
            throw IllegalStateException("failed to activate $relativePath", it)
        }
    }

    override fun exists(relativePath: String): Boolean = file(relativePath).exists()

    override fun delete(relativePath: String) {
        // File.delete removes only files or empty directories, and its false result is ignored.
        file(relativePath).delete()
    }

    override fun listDir(relativePath: String): List<String> {
        val d = file(relativePath)
        if (!d.isDirectory) return emptyList()
        // list() may return null on an I/O error.
        return d.list()?.toList() ?: emptyList()
    }

    override fun makeDirs(relativePath: String) {
        file(relativePath).mkdirs()
    }

    override fun deleteTree(relativePath: String) {
        file(relativePath).deleteRecursively()
    }

    override fun listFilesRecursively(relativePath: String): List<String> {
        val d = file(relativePath)
        if (!d.isDirectory) return emptyList()
        val base = d.toPath()
        // Results are relative to the listed directory, use '/' and are sorted; for example,
        // root/www/js/a.js listed from "www" gives "js/a.js".
        return d.walkTopDown()
            .filter { it.isFile }
            .map { base.relativize(it.toPath()).toString().replace(File.separatorChar, '/') }
            .sorted()
            .toList()
    }

    override fun absolutePathFor(relativePath: String): String = file(relativePath).absolutePath

    override fun unzip(zipBytes: ByteArray, targetRelativePath: String) {
        val target = file(targetRelativePath)
        // Existing content is wiped before extraction, so it is lost even if the zip then fails.
        target.deleteRecursively()
        target.mkdirs()
        try {
            ZipInputStream(zipBytes.inputStream().buffered()).use { zis ->
                var count = 0; var totalBytes = 0L
                while (true) {
                    val entry = zis.nextEntry ?: break
                    // Backslashes are normalized so Windows-style names pass the same segment
                    // checks.
                    val name = entry.name.replace('\\', '/')
                    if (entry.isDirectory) {
                        zis.closeEntry()
                        continue
                    }
                    require(name.isNotEmpty() && !name.startsWith("/") &&
                        name.split('/').none { it.isEmpty() || it == "." || it == ".." }) {
                        "unsafe zip entry: $name"
                    }
                    count += 1
                    require(count <= MAX_FILES) { "zip has too many files" }
                    val out = file("$targetRelativePath/$name")
                    out.parentFile?.mkdirs()
                    var single = 0L
                    out.outputStream().use { sink ->
                        val buf = ByteArray(8 * 1024)
                        while (true) {
                            val n = zis.read(buf)
                            if (n <= 0) break
                            single += n; totalBytes += n
                            // Limits are checked after adding n but before writing, so a chunk
                            // that crosses a limit is never written to disk.
                            require(single <= MAX_SINGLE_BYTES) { "zip entry too large: $name" }
                            require(totalBytes <= MAX_TOTAL_BYTES) { "zip expands too large" }
                            sink.write(buf, 0, n)
                        }
                    }
                    zis.closeEntry()
                }
                // A zip that holds only directory entries counts as empty.
                require(count > 0) { "zip is empty" }
            }
        } catch (t: Throwable) {
            // This catches Throwable, so the require failures above also trigger the cleanup.
            target.deleteRecursively()
            throw t
        }
    }

    private companion object {
        /** OOM / zip-bomb 防线：单包、解压总量与 entry 数上限。 */
        const val MAX_SINGLE_BYTES: Long = 16L * 1024 * 1024
        const val MAX_TOTAL_BYTES: Long = 32L * 1024 * 1024
        const val MAX_FILES: Int = 512
    }
}
