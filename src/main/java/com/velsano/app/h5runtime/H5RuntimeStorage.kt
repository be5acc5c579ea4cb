/*
 * Declares file operations on relative paths: existence checks, listing, directory creation, text
 * read and write, deletion and zip extraction into a target path. Only writeText and unzip declare
 * IOException.
 */
package com.velsano.app.h5runtime

import java.io.IOException

/** H5 热更新底座的文件存储门面。 */
interface H5RuntimeStorage {
    fun absolutePathFor(relativePath: String): String
    fun exists(relativePath: String): Boolean
    fun listDir(relativePath: String): List<String>
    fun listFilesRecursively(relativePath: String): List<String>
    fun makeDirs(relativePath: String)
    fun readText(relativePath: String): String?
    @Throws(IOException::class)
    fun writeText(relativePath: String, content: String)
    fun delete(relativePath: String)
    fun deleteTree(relativePath: String)
    @Throws(IOException::class)
    fun unzip(zipBytes: ByteArray, targetRelativePath: String)
}
