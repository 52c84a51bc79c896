package valrira.intake

/**
 * Prueft, ob rohe Werbedaten genau eine ASTM-Remote-ID-Service-Data-Struktur
 * enthalten: UUID FFFA mit App-Code 0x0D. Andere Strukturen sind erlaubt;
 * nach einer Laenge 0 duerfen nur noch Null-Bytes folgen. Fehlerhafte
 * Laengen, zu viele Strukturen oder zu lange Daten werden abgelehnt.
 */
object RemoteIdAdvertisement {
    private const val SERVICE_DATA_TYPE: Byte = 0x16
    private const val UUID_LOW: Byte = 0xFA.toByte()
    private const val UUID_HIGH: Byte = 0xFF.toByte()
    private const val MAX_BYTES = 512
    private const val MAX_AD_STRUCTURES = 32

    fun isRemoteIdAdvertisement(raw: ByteArray): Boolean {
        if (raw.isEmpty() || raw.size > MAX_BYTES) return false
        var offset = 0
        var structures = 0
        var remoteIdServices = 0
        while (offset < raw.size) {
            // Unsigned length byte (0..255) counting the type byte plus payload.
            val length = raw[offset++].toInt() and 0xFF
            // Length 0 ends the significant data. What follows may only be zero padding.
            if (length == 0) {
                while (offset < raw.size) {
                    if (raw[offset++] != 0.toByte()) return false
                }
                break
            }
            // The structure must fit in the bytes that remain. A truncated structure rejects
            // everything.
            if (length > raw.size - offset) return false
            if (++structures > MAX_AD_STRUCTURES) return false
            val type = raw[offset]
            val payloadOffset = offset + 1
            val payloadLength = length - 1
            // The payload starts with the 16-bit UUID low byte first (FA FF), then the app code.
            // Example: 1E 16 FA FF 0D ...
            if (type != SERVICE_DATA_TYPE ||
                payloadLength < 3 ||
                raw[payloadOffset] != UUID_LOW ||
                raw[payloadOffset + 1] != UUID_HIGH ||
                raw[payloadOffset + 2] != 0x0D.toByte()
            ) {
                offset = payloadOffset + payloadLength
                continue
            }
            // A second Remote ID structure rejects the whole advertisement.
            if (++remoteIdServices > 1) return false
            offset = payloadOffset + payloadLength
        }
        return remoteIdServices == 1
    }
}
