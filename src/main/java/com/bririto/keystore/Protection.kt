package com.bririto.keystore

/**
 * Where a vault KEK keeps its key material. The [wire] name is what crosses the method channel.
 */
enum class Protection(val wire: String) {
    /**
     * The wire strings form the contract; changing one breaks any reader.
     */
    STRONGBOX("android.strongbox"),
    TEE("android.tee"),
    SOFTWARE("android.software"),
    FILE("android.file");
}
