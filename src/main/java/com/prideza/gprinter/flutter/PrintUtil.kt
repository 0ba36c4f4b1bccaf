package com.prideza.gprinter.flutter

object PrintUtil {
    /** For example {0x1B, 0x40} gives "1B40". */
    fun byteArr2HexStr(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
