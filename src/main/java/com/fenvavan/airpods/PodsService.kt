/*
 * Scans BLE advertisements with 27 bytes of manufacturer data for company ID 76, turns chosen hex
 * digits into left, right and case levels plus charging flags, and shows them in an ongoing
 * notification. Receivers start the scan when Bluetooth or the screen turns on and stop it when
 * either turns off. ACL events and a headset profile proxy set maybeConnected for devices that
 * pass checkUUID. The scan callback writes companion fields that NotificationThread reads each
 * second. Notification buttons broadcast to br, which toggles a stored headset mode or starts an
 * RFCOMM connect.
 */
package com.fenvavan.airpods

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.fenvavan.airpods.ui.Setting.ToSetting

import io.realm.Realm

/**
 * Indexed by a nibble from 0 to 15 to give its uppercase hex digit for decodeHex.
 */
private val hexCharset = "0123456789ABCDEF".toCharArray()

class PodsService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    // Opened when the service is constructed and used by onCreate and br, both on the main thread;
    // onDestroy closes it.
    val realm = Realm.getDefaultInstance()

    @SuppressLint("ObsoleteSdkInt")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("PodsService", "onStartCommand")

        // Keeps at most one running NotificationThread: a new one starts only when none exists or
        // the old one has returned, as after an interrupt.
        if (notificationThread == null) {
            notificationThread = NotificationThread()
            notificationThread?.start()
            Log.d("PodsService", "notificationThread is start")
        } else {
            if (!notificationThread!!.isAlive) {
                notificationThread = NotificationThread()
                notificationThread?.start()
                Log.d("PodsService", "notificationThread is not death")
            } else {
                Log.d("PodsService", "notificationThread is still alive")
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and restarts the thread.
        return START_STICKY
    }


    // Restarts the LE scan from scratch; called from onCreate, on Bluetooth STATE_ON and on screen
    // on. Any failure, including the adapter being off, is caught and only logged.
    private fun startAirPodsScanner() {
        Log.d("PodsService", "startScanner")
        try {
            val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val myAdapter = bm.adapter
            // Stops the scan registered with the previous scanCallback first, so repeated calls
            // don't leave two scans running.
            if (btScanner != null) btScanner?.stopScan(scanCallback)
            btScanner = myAdapter.bluetoothLeScanner
            if (!myAdapter.isEnabled) throw Exception("BT Off")
            // Any report delay above zero makes results arrive in batches through
            // onBatchScanResults.
            val scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(2L)
                    .build()
            // Kept in scanCallback, as stopScan stops only the scan started with the same callback.
            btScanner!!.startScan(scanFilters, scanSettings, object : ScanCallback() {
                // Feeds each batched result through onScanResult so both delivery paths share one
                // parser.
                override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                    super.onBatchScanResults(results)
                    if (results != null) {
                        for (scanResult in results) {
                            this.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult)
                        }
                    }
                }

                @SuppressLint("LogNotTimber")
                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    // 76 equals the 0x4C in scanFilters; the call gives null when the record holds
                    // no data for that ID.
                    val advertisementData = result!!.scanRecord!!.getManufacturerSpecificData(76)
                    if (advertisementData != null) {
                        // Only payloads of this length, the same as the scanFilters pattern, are
                        // parsed, giving a 54-character hex string.
                        if (advertisementData.size == 27){
                            // Added before pruning and before the RSSI check, so weak beacons are
                            // still kept in recentBeacons.
                            recentBeacons.add(result)
                            Log.d("PodsService", result.rssi.toString() + "db")
                            Log.d("PodsService", decodeHex(advertisementData))
                            var i = 0
                            while (i < recentBeacons.size) {
                                // Drops beacons older than RECENT_BEACONS_MAX_T_NS on the realtime
                                // clock; after removeAt, i stays put so the element that shifted
                                // into slot i is checked next.
                                if (SystemClock.elapsedRealtimeNanos() - recentBeacons[i].timestampNanos > RECENT_BEACONS_MAX_T_NS) {
                                    recentBeacons.removeAt(i)
                                    continue
                                }
                                i++
                            }
                            // A beacon weaker than -60 dBm, for example -75, leaves the previous
                            // statuses unchanged.
                            if (result.rssi < -60) {
                                // weak signal, device is probably far away
                                return
                            }
                            // Byte k becomes characters 2k and 2k+1, so indices 12 to 15 are the
                            // high and low nibbles of bytes 6 and 7.
                            val modelHex = decodeHex(advertisementData)

                            var leftStr = ""
                            var rightStr = ""
                            // When flipped, the left level comes from index 12 instead of 13.
                            val flipped = isFlipped(modelHex)
                            if (flipped) {
                                leftStr += modelHex[12]
                                rightStr += modelHex[13]
                            } else {
                                leftStr += modelHex[13]
                                rightStr += modelHex[12]
                            }
                            val caseStr = "" + modelHex[15]
                            val statusStr = "" + modelHex[14]
                            Log.d("PodsService", "str=$leftStr str2=$rightStr str3=$caseStr")
                            // Each value is 0 to 15; NotificationThread shows 0 to 9 as n*10+5
                            // percent, 0xA as 100% and treats 0xF as no reading.
                            leftStatus = leftStr.toInt(16)
                            rightStatus = rightStr.toInt(16)
                            caseStatus = caseStr.toInt(16)
                            // charging flags: bit 0 and bit 1 are the pods in the same order as
                            // nibbles 13 and 12, so isFlipped swaps them too; bit 2 is the case
                            val status = statusStr.toInt(16)
                            // Example: status 0x5 (binary 0101) unflipped gives chargeL true,
                            // chargeR false and chargeCase true.
                            chargeL = (status and (if (flipped) 0b00000010 else 0b00000001)) != 0
                            chargeR = (status and (if (flipped) 0b00000001 else 0b00000010)) != 0
                            chargeCase = (status and 0b00000100) != 0
                            // Index 7 is the low nibble of byte 3.
                            model = if (modelHex[7] == 'E')
                                MODEL_AIRPODS_PRO
                            else
                                MODEL_AIRPODS_NORMAL
                        }
                    }
                }
            }.also { scanCallback = it })
            Log.d("PodsService", "register ble scanner")
        } catch (e: Throwable) {
            Log.d("Scan Error", "$e")
        }
    }

    // After stopping, resets the three statuses to 0xF so NotificationThread shows the
    // not-connected text on its next pass; errors are ignored.
    private fun stopAirPodsScanner() {
        try {
            if (btScanner != null){
                Log.d("PodsService", "Stop Scanner")
                btScanner?.stopScan(scanCallback)
            }
            leftStatus = 0xF
            rightStatus = 0xF
            caseStatus = 0xF
        } catch (e: Throwable) {
        }
    }

    // Takes hex digit n at index 10 and adds 0x10 so the binary string always has five digits;
    // position 3 is then bit 1 of n. Example: '2' gives 18, "10010", '1', not flipped; '0' gives
    // 16, "10000", flipped.
    private fun isFlipped(raw: String): Boolean {
        return ("" + raw[10]).toInt(16).plus(0x10).toString(2)[3] == '0'
    }

    // Maps each byte to two uppercase hex digits, high nibble first; masking with 0xFF makes
    // signed bytes positive, so byte -1 becomes 255 and then "FF".
    private fun decodeHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexCharset[v.ushr(4)]
            hexChars[j * 2 + 1] = hexCharset[v and 0xF]
        }
        return String(hexChars)
    }

    // Matches manufacturer data for ID 0x4C whose first two bytes are 0x07 and 0x19; zero mask
    // bytes leave the other 25 positions unchecked. A new list is built on every read.
    private val scanFilters: List<ScanFilter>
        get()  {
            val data = ByteArray(0x1B)
            val mask = ByteArray(0x1B)
            data[0] = 0x07
            mask[0] = 0xFF.toByte()
            data[1] = 0x19
            mask[1] = 0xFF.toByte()
            val builder = ScanFilter.Builder()
            builder.setManufacturerData(0x4C, data, mask)
            return listOf(builder.build())
        }

    // Sets up what scanning and the notification depend on: the channel, context and nm used by
    // NotificationThread, allDetect, three receivers and the headset proxy. Android calls it
    // before onStartCommand, so these exist when the thread starts.
    override fun onCreate() {
        super.onCreate()
        Log.d("PodsService", "onCreate")
        createNotificationChannel(this)
        context = this
        nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // False when no ToSetting row keyed Setting exists; read once here at creation.
        allDetect = realm.where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()?.detectAlways == true
        val filter = IntentFilter()

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED)

        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
        filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")

        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
        filter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED")

        filter.addCategory("android.bluetooth.headset.intent.category.companyid.76")

        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // the empty catch lets this cleanup run on a first start.
        try {
            unregisterReceiver(br)
        } catch (e: Throwable) {
        }

        val filter2 = IntentFilter()
        filter2.addAction("com.fenvavan.airpods.ui.Setting.gogo")
        filter2.addAction("com.fenvavan.airpods.ui.Setting.headsetmode")
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; the notification's
        // PendingIntents are sent on this app's behalf, so they still reach br.
        ContextCompat.registerReceiver(this, br, filter2, ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            unregisterReceiver(btReceiver)
        } catch (e: Throwable) {
        }
        btReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // adapter state broadcasts carry no device extra
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                val action = intent.action
                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    // TURNING_OFF also stops the scan, so statuses become 0xF and beacons are
                    // forgotten before the adapter is gone.
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                        Log.d("PodsService", "BT OFF")
                        maybeConnected = false
                        stopAirPodsScanner()
                        recentBeacons.clear()
                    }
                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.d("PodsService", "BT ON")
                        startAirPodsScanner()
                    }
                }

                // From here, only events for a device that passes checkUUID change maybeConnected.
                if (device == null || action == null || action.isEmpty() || !checkUUID(device)) return
                if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
                    Log.d("PodsService", "ACL CONNECTED")
                    maybeConnected = true
                }
                if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED || action == BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED) {
                    Log.d("PodsService", "ACL DISCONNECTED")
                    maybeConnected = false
                    WindowChangeDetectService.wireless = false
                    recentBeacons.clear()
                }
            }
        }


        try {
            registerReceiver(btReceiver, filter)
        } catch (e: Throwable) {

        }
        val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bm.adapter
        // The proxy arrives asynchronously; onServiceConnected marks maybeConnected when a
        // matching device is already connected, covering a link made before this service started.
        // It is kept so onDestroy can close it.
        adapter.getProfileProxy(applicationContext, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.d("PodsService", "BT PROXY SERVICE CONNECTED")
                    headsetProxy = proxy
                    var headset: BluetoothHeadset = proxy as BluetoothHeadset
                    for (i in headset.connectedDevices) {
                        if (checkUUID(i)) {
                            Log.d("PodsService", "BT PROXY: AIRPODS ALREADY CONNECTED")
                            maybeConnected = true
                            break
                        }
                    }
                }
            }

            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.d("PodsService", "BT PROXY SERVICE DISCONNECTED ")
                    maybeConnected = false
                }
            }
        }, BluetoothProfile.HEADSET)
        // If Bluetooth is off now, the STATE_ON branch of btReceiver starts the scan later.
        if (adapter.isEnabled) {
            startAirPodsScanner()
        }
        try {
            unregisterReceiver(screenReceiver)
        } catch (e: Throwable) {

        }
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        // Scanning runs only while the screen is on; screen on restarts it only if the adapter is
        // enabled.
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action === Intent.ACTION_SCREEN_OFF) {
                    Log.d("PodsService", "SCREEN OFF")
                    stopAirPodsScanner()
                } else if (intent.action === Intent.ACTION_SCREEN_ON) {
                    Log.d("PodsService", "SCREEN ON")

                    val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val adapter = bm.adapter
                    if (adapter.isEnabled) startAirPodsScanner()
                }


            }
        }
        try {
            registerReceiver(screenReceiver, screenFilter)
        } catch (e: Throwable) {

        }
    }

    // True when any of the device's cached service UUIDs equals one of the two fixed values; a
    // null array gives false.
    private fun checkUUID(bd: BluetoothDevice): Boolean {
        val uuids = arrayOf(
                ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"),
                ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74")
        )

        val deviceUuids = bd.uuids
        if (deviceUuids != null) {
            for (id in deviceUuids) {
                for (i in 0..1) {
                    if (id == uuids[i]) {
                        return true
                    }
                }
            }
        }
        return false
    }

    // Channel id and name are both TAG; below API 26 channels don't exist and NotificationCompat
    // ignores the channel id.
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        }
    }

    var btReceiver: BroadcastReceiver? = null
    var screenReceiver: BroadcastReceiver? = null
    var headsetProxy: BluetoothProfile? = null
    // Releases what onCreate registered, closes realm, then interrupts the notification thread so
    // its sleep ends and run returns.
    override fun onDestroy() {
        super.onDestroy()
        screenReceiver?.let {
            unregisterReceiver(it)
        }
        btReceiver?.let {
            unregisterReceiver(it)
        }
        unregisterReceiver(br)
        headsetProxy?.let { (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.closeProfileProxy(BluetoothProfile.HEADSET, it) }
        realm.close()
        if (notificationThread == null) {
            Log.d("PodsService", "thread is death")
        } else {
            if (notificationThread!!.isAlive) notificationThread?.interrupt()

        }
        Log.d("PodsService", "Service is destroyed")
    }

    // Handles the two notification button actions on the main thread; device here is the companion
    // field that PodsServiceBrOnReceiveTask also reads.
    val br: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("bt", "broadcast receive message")
            Log.d("bt", "name: " + device?.name)
            // Asks the system to close open system dialogs, so the notification shade collapses
            // after a button tap.
            val closeIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            context!!.sendBroadcast(closeIntent)
            if(intent!!.action=="com.fenvavan.airpods.ui.Setting.headsetmode"){
                // Realm writes must happen inside this transaction. A missing row is created with
                // primary key Setting and headset mode on; otherwise the stored flag is inverted
                // and copied to alwaysHeadset.
                realm.beginTransaction()
                var setting=realm.where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()
                if(setting==null){
                    realm.createObject(ToSetting::class.java, "Setting").headSetMode = true
                    WindowChangeDetectService.alwaysHeadset = true
                }else{
                    WindowChangeDetectService.alwaysHeadset = !setting.headSetMode
                    setting.headSetMode = !setting.headSetMode
                }
                realm.commitTransaction()

                Toast.makeText(context, (if(WindowChangeDetectService.alwaysHeadset)getString(R.string.show_headset) else getString(R.string.show_normal)) + "로 변경되었습니다.", Toast.LENGTH_LONG).show()
            }
            else
            if (intent.action == "com.fenvavan.airpods.ui.Setting.gogo") {
                // When no device is remembered, one is looked up by matching bonded device names
                // against the stored deviceName; once set, later taps reuse it without this
                // lookup.
                if (device == null) {
                    Log.d("bt", "device is null")
                    try {
                        val adapter = BluetoothAdapter.getDefaultAdapter() // Bluetooth 가 켜진 상태인지
                        if (!adapter.isEnabled) {
                            Toast.makeText(context,getString(R.string.btoff),Toast.LENGTH_LONG).show()
                            return
                        }
                        val setting = realm.where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()
                        if (setting == null)   {
                            Toast.makeText(PodsService.context, "기기를 설정해 주세요", Toast.LENGTH_LONG).show()
                            return
                        }
                        // If several bonded devices share the name, the last one iterated wins.
                        for (i in adapter.bondedDevices) {
                            if(i.name ==setting.deviceName){
                                device = i
                            }
                        }
                    } catch (e: Exception) {
                        Log.d("bt", e.message)
                        return
                    }
                }
                // Still null when no bonded device has the stored name.
                if (device == null){
                    return
                }


                Log.d("bt", device!!.name + " connect start")
                Toast.makeText(PodsService.context,device!!.name+getString(R.string.connectstart),Toast.LENGTH_LONG).show()

                // The RFCOMM connect blocks until it succeeds or fails, so it runs on its own
                // thread, off the receiver's main thread.
                PodsServiceBrOnReceiveTask().start()

            }
        }
    }

    // Posts the ongoing notification once, then rebuilds its text from the companion fields every
    // second. isLast makes the not-connected text post only once per drop, while the connected
    // text is reposted every loop. beforeCase holds the last real case percentage, -1 until one is
    // seen.
    class NotificationThread : Thread() {
        var isLast = true
        var notificationShowing = false
        var beforeCase = -1
        @SuppressLint("SetTextI18n", "LogNotTimber")
        override fun run() {
            super.run()
            // Both PendingIntents use request code 0, but their actions differ, so the system
            // keeps them as two separate intents.
            val intent = Intent("com.fenvavan.airpods.ui.Setting.gogo")
            val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )

            val intent2 = Intent("com.fenvavan.airpods.ui.Setting.headsetmode")
            val pendingIntent2 = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent2,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
            val remoteContentView = RemoteViews(context.packageName, R.layout.remotelayout)
            remoteContentView.setOnClickPendingIntent(R.id.btButton, pendingIntent)
            remoteContentView.setOnClickPendingIntent(R.id.soundButton, pendingIntent2)
            val builder = NotificationCompat.Builder(context, TAG)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setCustomBigContentView(remoteContentView)
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)

            nm!!.notify(NOTIFICATION_ID, builder.build());
            while (true) {
                // Not connected when no matching device is known to be connected and allDetect is
                // off, or when all three statuses are 0xF, as after stopAirPodsScanner or before
                // any beacon.
                if ((!maybeConnected && !allDetect) || (leftStatus == 0xF && rightStatus == 0xF && caseStatus == 0xF)) {
                    remoteContentView.setTextViewText(R.id.info, "연결되지 않았습니다")
                    if (isLast) {
                        isLast = false
                        nm!!.notify(NOTIFICATION_ID, builder.build());
                    }
                } else {
                    // Digit n from 0 to 9 shows as n*10+5 percent, e.g. 7 gives 75%; 0xA shows
                    // 100%; 0xB to 0xF show nothing, except a 0xF case, which falls back to
                    // beforeCase. A '+' marks charging only below 0xA.
                    var s = "Left :" +
                            (if ((leftStatus == 0xa)) "100%" else if ((leftStatus < 0xa)) (leftStatus * 10 + 5).toString()+"%" else "") +
                            (if (chargeL && leftStatus < 10) "+" else "") + "\n" +
                            "Right :" +
                            (if ((rightStatus == 0xa)) "100%" else if ((rightStatus < 0xa)) (rightStatus * 10 + 5).toString()+"%" else "") +
                            (if (chargeR && rightStatus < 10) "+" else "") + "\n" +
                            "Case :" +
                            (if ((caseStatus == 0xa)) "100%" else if ((caseStatus < 0xa)) (caseStatus * 10 + 5).toString() + "%" else if (caseStatus == 0xf && beforeCase != -1) beforeCase.toString()+'%' else "") +
                            (if (chargeCase && caseStatus < 10) "+" else "")

                    remoteContentView.setTextViewText(R.id.info, s)
                    isLast = true
                    // Remembers the last real case level, e.g. 3 stores 35, so the case line keeps
                    // a value when the case reports 0xF.
                    if (caseStatus != 0xf) {
                        beforeCase = if (caseStatus == 0xa) 100 else caseStatus * 10 + 5
                    }
                    nm!!.notify(NOTIFICATION_ID, builder.build());
                }
                try {
                    sleep(1000)
                } catch (e: InterruptedException) {
                    // interrupted when the service is destroyed
                    return
                }
            }
        }
    }

    // State shared between the service's main-thread callbacks and NotificationThread; as
    // companion fields it outlives any one service instance, so a recreated service starts with
    // the previous values.
    companion object {
        var maybeConnected = false
        var allDetect = false
        var device: BluetoothDevice? = null
        var notificationThread: NotificationThread? = null
        var btScanner: BluetoothLeScanner? = null
        var scanCallback: ScanCallback? = null
        var chargeL = false
        var chargeR = false
        var chargeCase = false

        lateinit var context: Context
        var nm: NotificationManager? = null
        val MODEL_AIRPODS_NORMAL = "airpods12"
        val MODEL_AIRPODS_PRO = "airpodspro"
        val NOTIFICATION_ID = 1001
        /**
         * 10,000,000,000 ns, or 10 seconds, the age after which the scan callback drops a beacon
         * from recentBeacons.
         */
        val RECENT_BEACONS_MAX_T_NS = 10000000000L
        var TAG = "Airpods"
        var recentBeacons: MutableList<ScanResult> = mutableListOf()

        /**
         * All three at 0xF means no reading; stopAirPodsScanner resets them to it.
         */
        var leftStatus = 0xF
        var rightStatus = 0xF
        var caseStatus = 0xF
        var model = MODEL_AIRPODS_NORMAL

    }
}
