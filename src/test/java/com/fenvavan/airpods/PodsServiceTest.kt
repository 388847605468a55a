/*
 * Runs PodsService under Robolectric and feeds it hand-built BLE scan results and system
 * broadcasts. It then reads the outcome from the companion fields, the notification and the latest
 * toast. Those fields and recentBeacons live on the companion, so resetSharedState clears them
 * before every test and stopService destroys the service afterwards. beacon wraps a hex payload in
 * a manufacturer-data record and hands it to the last registered scan callback, so start must come
 * first. ToSetting rows written inside a test supply the device name, detect-always and headset
 * mode.
 */
package com.fenvavan.airpods

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.widget.FrameLayout
import android.widget.TextView
import com.fenvavan.airpods.ui.Setting.ToSetting
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** PodsService started as Android starts it, fed beacons and broadcasts. */
@RunWith(RobolectricTestRunner::class)
class PodsServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var service: ServiceController<PodsService>
    /**
     * Registered as the HEADSET proxy in resetSharedState, so devices added to it count as
     * connected when the service starts.
     */
    private val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)

    @Before
    fun resetSharedState() {
        PodsService.device = null
        PodsService.maybeConnected = false
        // 0xF is the status the later asserts expect after screen-off and adapter-off, so each
        // test starts from it.
        PodsService.leftStatus = 0xF
        PodsService.rightStatus = 0xF
        PodsService.caseStatus = 0xF
        PodsService.recentBeacons.clear()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
    }

    @After
    fun stopService() {
        if (::service.isInitialized) service.destroy()
    }

    private fun start() {
        // create must precede startCommand so the receivers and scan callback the tests use exist;
        // the command passes no flags and start id 1.
        service = Robolectric.buildService(PodsService::class.java).create().startCommand(0, 1)
    }

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        // Idling delivers the broadcast to receivers on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A 27-byte manufacturer-76 payload given as 54 hex digits, as the pods advertise it. */
    private fun beacon(hex: String, rssi: Int = -50) {
        // Two hex digits per byte; toInt(16) yields up to 255 and toByte wraps anything above 127,
        // so "FF" becomes -1, the same raw bits.
        val payload = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The length byte counts the type, the two company-id bytes (76, low byte first) and the
        // payload, so 27 payload bytes give 30.
        val record = byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), 0x4C, 0x00) + payload
        val result = ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), ScanRecord.parseFromBytes(record),
            rssi, SystemClock.elapsedRealtimeNanos())
        // Uses the most recently registered callback, so after a screen-off and screen-on cycle
        // the beacon reaches the new scan.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.last().onScanResult(1, result)
    }

    // digit 7 E: pro; digit 10 = 2: not flipped; digits 12-15 "3758": pods 3 and 7, charging 5, case 8
    private val pro = "0719010E20203758" + "00".repeat(19)

    /**
     * Each call looks up the same address and reapplies the name and UUID, so it equals the device
     * the headset proxy already holds.
     */
    private fun pods() = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF").also {
        shadowOf(it).setName("Pods")
        shadowOf(it).setUuids(arrayOf(ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")))
    }

    private fun notificationText(): String {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The expanded view is inflated into a throwaway FrameLayout just to read its info text.
        val views = shadowOf(nm).getNotification(PodsService.NOTIFICATION_ID).bigContentView
        return views.apply(context, FrameLayout(context)).findViewById<TextView>(R.id.info).text.toString()
    }

    private fun waitForNotification(text: String) {
        // Polls up to 30 times at 100 ms, about 3 seconds, because the notification may change
        // after the call returns. A missing notification counts as no match, and the final assert
        // reports the actual text.
        repeat(30) {
            if (runCatching { notificationText() }.getOrNull() == text) return
            Thread.sleep(100)
        }
        assertEquals(text, notificationText())
    }

    @Test
    fun beaconGivesLevelsChargingAndModel() {
        start()
        beacon(pro)
        // With the unflipped flag, the pod digits 3 then 7 land as right 3 and left 7.
        assertEquals(7, PodsService.leftStatus)
        assertEquals(3, PodsService.rightStatus)
        assertEquals(8, PodsService.caseStatus)
        assertTrue(PodsService.chargeL)
        assertFalse(PodsService.chargeR)
        assertTrue(PodsService.chargeCase)
        assertEquals(PodsService.MODEL_AIRPODS_PRO, PodsService.model)
    }

    @Test
    fun flippedBeaconSwapsSidesAndWeakOrShortBeaconsChangeNothing() {
        start()
        beacon("0719010120503722" + "00".repeat(19))
        assertEquals(3, PodsService.leftStatus)
        assertEquals(7, PodsService.rightStatus)
        assertEquals(PodsService.MODEL_AIRPODS_NORMAL, PodsService.model)
        assertTrue(PodsService.chargeL)
        assertFalse(PodsService.chargeR)
        assertFalse(PodsService.chargeCase)

        // A beacon at -70 must be ignored, leaving left at 3 from the flipped beacon.
        beacon(pro, rssi = -70)
        assertEquals(3, PodsService.leftStatus)
        // A payload one byte short, 26 bytes, must be ignored as well.
        beacon(pro.dropLast(2))
        assertEquals(3, PodsService.leftStatus)
    }

    @Test
    fun notificationShowsLevelsOnceDetectAlwaysIsSaved() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // detectAlways is stored before start so a notification appears even with no pods
        // connected.
        realm.createObject(ToSetting::class.java, "Setting").detectAlways = true
        realm.commitTransaction()
        start()
        waitForNotification("연결되지 않았습니다")
        beacon(pro)
        // Levels 7, 3 and 8 show as 75, 35 and 85 percent, with + on the charging left pod and
        // case.
        waitForNotification("Left :75%+\nRight :35%\nCase :85%+")
    }

    @Test
    fun connectionFollowsAclAdapterScreenAndHeadsetProxy() {
        // Pods already held by the headset proxy at start must make the service report a
        // connection at once.
        shadowOf(headset).addConnectedDevice(pods())
        start()
        assertTrue(PodsService.maybeConnected)

        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pods()))
        assertFalse(PodsService.maybeConnected)
        // An ACL event from another address must leave maybeConnected false.
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("01:02:03:04:05:06")))
        assertFalse(PodsService.maybeConnected)
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pods()))
        assertTrue(PodsService.maybeConnected)

        beacon(pro)
        // Screen off must clear the statuses and drop the scan callback, and screen on must
        // register exactly one new one.
        broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertEquals(0xF, PodsService.leftStatus)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        broadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        beacon(pro)
        assertEquals(7, PodsService.leftStatus)

        // Adapter off resets the connection, the statuses and the beacon history together.
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertFalse(PodsService.maybeConnected)
        assertEquals(0xF, PodsService.caseStatus)
        assertTrue(PodsService.recentBeacons.isEmpty())
    }

    @Test
    fun connectButtonToastsWhenBluetoothIsOffOrNoDeviceIsSetElseConnectsTheSavedDevice() {
        start()
        // With the adapter off the btoff toast is expected, and with it on but no ToSetting row,
        // the device-not-set toast.
        shadowOf(adapter).setEnabled(false)
        broadcast(Intent("com.fenvavan.airpods.ui.Setting.gogo"))
        assertEquals(context.getString(R.string.btoff), ShadowToast.getTextOfLatestToast())

        shadowOf(adapter).setEnabled(true)
        broadcast(Intent("com.fenvavan.airpods.ui.Setting.gogo"))
        assertEquals("기기를 설정해 주세요", ShadowToast.getTextOfLatestToast())

        val pods = pods()
        // A second bonded device is added so that only the one matching the saved name is picked.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("01:02:03:04:05:06"), pods))
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.createObject(ToSetting::class.java, "Setting").deviceName = "Pods"
        realm.commitTransaction()
        val socket = pods.createRfcommSocketToServiceRecord(UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb"))
        // connect hangs until the helper thread unblocks it after 3 seconds, so a connect run on
        // the main thread would push this broadcast past the 2-second bound.
        shadowOf(socket).blockConnect()
        Thread { Thread.sleep(3000); shadowOf(socket).unblockConnect() }.start()
        val tapped = System.nanoTime()
        broadcast(Intent("com.fenvavan.airpods.ui.Setting.gogo"))
        assertTrue("the connect must not block the main thread", System.nanoTime() - tapped < 2_000_000_000L)
        // The service must keep the instance taken from the bonded set.
        assertSame(pods, PodsService.device)
        assertEquals("Pods" + context.getString(R.string.connectstart), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun headsetModeButtonCreatesTheSettingThenFlipsIt() {
        start()
        // With no ToSetting row yet, the first press must create it with headSetMode true. The
        // second press flips it back, and the change is seen through the same managed object.
        broadcast(Intent("com.fenvavan.airpods.ui.Setting.headsetmode"))
        val setting = Realm.getDefaultInstance().where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()!!
        assertTrue(setting.headSetMode)
        assertTrue(WindowChangeDetectService.alwaysHeadset)
        assertEquals("헤드셋 모드로 변경되었습니다.", ShadowToast.getTextOfLatestToast())

        broadcast(Intent("com.fenvavan.airpods.ui.Setting.headsetmode"))
        assertFalse(setting.headSetMode)
        assertFalse(WindowChangeDetectService.alwaysHeadset)
        assertEquals("일반 모드로 변경되었습니다.", ShadowToast.getTextOfLatestToast())
    }
}
