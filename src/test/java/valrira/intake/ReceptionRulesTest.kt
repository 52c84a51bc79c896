package valrira.intake

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the reception jobs rest on: which advertisements reach the page, and when silence is announced. */
class ReceptionRulesTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private val remoteId = intArrayOf(0x05, 0x16, 0xFA, 0xFF, 0x0D, 0x00)

    @Test
    fun remoteIdAdvertisementAcceptAndReject() {
        assertTrue(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId)))
        // Other structures beside it and zero padding after a length 0 are allowed.
        assertTrue(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x02, 0x01, 0x06, *remoteId, 0x00, 0x00)))
        // Wrong app code, wrong UUID, wrong type.
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x05, 0x16, 0xFA, 0xFF, 0x0C, 0x00)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x05, 0x16, 0xFF, 0xFA, 0x0D, 0x00)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x05, 0x21, 0xFA, 0xFF, 0x0D, 0x00)))
        // Two Remote ID structures, a truncated structure, non-zero bytes after the end marker.
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId, *remoteId)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x09, 0x16, 0xFA, 0xFF, 0x0D)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId, 0x00, 0x01)))
        // Empty, oversized, too many structures.
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(ByteArray(0)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(ByteArray(513).also { it[0] = 0 }))
        val many = IntArray(33 * 2) { if (it % 2 == 0) 0x01 else 0x01 }
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId, *many)))
    }
}
