package io.cloudx.sdk.internal.store

import java.io.File

/**
 * File of items kept for a later retry, one serialized item per line. The file never grows past
 * [maxStoreSizeBytes]: the oldest lines make room for a new one, and an item larger than the cap
 * is not kept. Lines that no longer parse are skipped on reading. Callers run on IO threads.
 */
internal class CXPendingEventStore<T>(
    private val storeFile: File,
    private val eventSerializer: (T) -> String,
    private val lineParser: (String) -> T?,
    private val maxStoreSizeBytes: Long,
) {
    private val lock = Any()

    fun append(item: T) {
        val line = eventSerializer(item).replace("\n", " ") + "\n"
        val lineBytes = line.toByteArray().size.toLong()
        if (lineBytes > maxStoreSizeBytes) return
        synchronized(lock) {
            if (storeFile.exists() && storeFile.length() + lineBytes > maxStoreSizeBytes) {
                val kept = ArrayDeque(storeFile.readLines())
                var size = kept.sumOf { it.toByteArray().size + 1L }
                while (kept.isNotEmpty() && size + lineBytes > maxStoreSizeBytes) {
                    size -= kept.removeFirst().toByteArray().size + 1L
                }
                storeFile.writeText(kept.joinToString("") { "$it\n" })
            }
            storeFile.parentFile?.mkdirs()
            storeFile.appendText(line)
        }
    }

    fun readAllAndClear(): List<T> = synchronized(lock) {
        if (!storeFile.exists()) return emptyList()
        val lines = storeFile.readLines()
        storeFile.delete()
        lines.filter { it.isNotBlank() }.mapNotNull(lineParser)
    }
}
