/*
 * Defines the string values both ends of the method and event channels agree on, and contract()
 * gathers them into one map so the other end can compare its own copy against what this build
 * actually sends.
 */
package com.bririto.keystore

/**
 * The method-channel wire contract: channel names, method names and the
 * status, protection and error-code values exchanged over the channel.
 */
object Wire {
    const val CHANNEL = "com.bririto.keystore"
    /** Event channel name. */
    const val EVENT_CHANNEL = "com.bririto.keystore/events"

    const val DESCRIBE = "describe"
    const val WIRE_CONTRACT = "wireContract"

    val METHODS = listOf("read", "write", "delete", "list", "describe", "wireContract")
    val READ_STATUSES = listOf("found", "notFound", "unavailable", "corrupted")
    val WRITE_STATUSES = listOf("ok", "failed")
    val DELETE_STATUSES = listOf("deleted", "failed")
    val LIST_STATUSES = listOf("ok", "failed")
    val SECRET_CLASSES = listOf("portable", "device")

    /**
     * The protection and errorCode lists are taken from each enum's wire strings in declaration
     * order, so adding or reordering a constant changes the published contract; events is always
     * an empty list.
     */
    fun contract(): Map<String, List<String>> = mapOf(
        "methods" to METHODS,
        "readStatus" to READ_STATUSES,
        "writeStatus" to WRITE_STATUSES,
        "deleteStatus" to DELETE_STATUSES,
        "listStatus" to LIST_STATUSES,
        "secretClass" to SECRET_CLASSES,
        "protection" to Protection.values().map { it.wire },
        "errorCode" to ErrorCode.values().map { it.wire },
        "events" to emptyList<String>(),
    )

    // method names
    const val READ = "read"
    const val WRITE = "write"
    const val DELETE = "delete"
    const val LIST = "list"
}
