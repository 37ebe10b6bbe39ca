package com.qualevel.game.utils

import com.qualevel.game.stubs.GameServerStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IPUtilTest {

    @Test
    fun outsideAddressComesFromTheServer() {
        val server = GameServerStub(File("stubs/update"))
        try {
            assertEquals("127.0.0.1", IPUtil.getOutSiteNetIp("http://127.0.0.1:18080/ip"))
        } finally {
            server.stop()
        }
        assertEquals("0.0.0.0", IPUtil.getOutSiteNetIp(null))
    }
}
