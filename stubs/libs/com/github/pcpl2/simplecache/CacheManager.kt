// Stand-in for the SimpleCache library: creates cache instances, each kept in one file
// "<name>.cache" under the app's files directory, and lists those files.
package com.github.pcpl2.simplecache

import android.content.Context
import java.io.File

object CacheManager {
    internal const val EXTENSION = "cache"

    /** With autoSave every set() is written to the file at once; otherwise only save() writes. */
    @JvmStatic
    fun createGlobalInstance(context: Context, name: String, dir: String, autoSave: Boolean): CacheManagerImpl =
        CacheManagerImpl(File(File(context.filesDir, dir), "$name.$EXTENSION"), autoSave)

    @JvmStatic
    fun getListOfCacheFiles(context: Context): List<File> =
        context.filesDir.walk().filter { it.isFile && it.extension == EXTENSION }.toList()
}
