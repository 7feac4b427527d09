package com.bravebex.video.components

import android.os.Environment
import java.io.File

/**
 * Lists the folders on the device's storages that directly hold files. The storage roots are
 * walked recursively (hidden folders skipped); a folder reached under two roots is listed once.
 */
class LocalFolderList {
    fun findDeviceFolders(): List<String> {
        val result = ArrayList<String>()
        val visited = HashSet<String>()
        val roots = listOf(Environment.getExternalStorageDirectory(), File("/storage"))
        roots.forEach { walk(it, 0, visited, result) }
        return result
    }

    private fun walk(folder: File?, depth: Int, visited: MutableSet<String>, result: MutableList<String>) {
        if (folder == null || depth > MAX_DEPTH || !folder.isDirectory) return
        val canonical = try { folder.canonicalPath } catch (e: Exception) { return }
        if (!visited.add(canonical)) return
        val children = folder.listFiles() ?: return
        if (children.any { it.isFile }) result.add(folder.absolutePath)
        children.filter { it.isDirectory && !it.name.startsWith(".") }.forEach { walk(it, depth + 1, visited, result) }
    }

    companion object {
        private const val MAX_DEPTH = 8
    }
}
