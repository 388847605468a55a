/*
 * Opens an RFCOMM socket from the companion PodsService.device to a fixed service UUID and
 * connects once on its own thread; failures are only logged.
 */
package com.fenvavan.airpods

import android.util.Log
import java.util.UUID

class PodsServiceBrOnReceiveTask : Thread() {
    override fun run() {
        // uuid 값
            val uuidSrc = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb")
            // RFCOMM Scoket 생성
            val socket = PodsService.device!!.createRfcommSocketToServiceRecord(uuidSrc)
            if (socket != null) {
                try {
                    // use closes the socket once connect returns or throws.
                    socket.use {
                        // 소켓 연결
                        it.connect()
                        Log.d("bt", "connect success")
                    }
                } catch (e: Exception) {
                    Log.e("bt", e.message)
                }
            }

    }
}
