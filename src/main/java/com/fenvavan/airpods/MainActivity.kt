package com.fenvavan.airpods

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.jetbrains.anko.alert

/**
 * Request codes tell onRequestPermissionsResult which request answered, so the two values must
 * stay distinct.
 */
private const val REQUEST_ACCESS_LOCATION = 1001
private const val REQUEST_BACKGROUND_LOCATION = 1002

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Shared by every instance; reading it before assignment throws
         * UninitializedPropertyAccessException, so check progressShowing first.
         */
        lateinit var progress: ProgressDialog
        var progressShowing = false
    }

    var permission_Coarse = false
    var permission_Background = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_battery, R.id.navigation_dashboard, R.id.navigation_setting
            )
        )
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener{false}.build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        Log.d("Insu", "onCreate in mainactivity")

        // permission is granted or denied?
        permission_Coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        permission_Background = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // The service starts here only if the permissions are already granted; otherwise it starts
        // from onRequestPermissionsResult.
        if (permission_Coarse) {
            val intent = Intent(this, PodsService::class.java)
            // Background location is a separate runtime permission only from Q on, so below Q the
            // coarse grant is enough.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) startService(intent)
            else {
                if(!permission_Background) {
                    Log.d("PodsService", "permission denied coarse $permission_Coarse background $permission_Background in background_location")
                    // background permission has not yet been granted.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        Log.d("PodsService", "should show request permission in background_location")
                        // Providing additional rationale to the user. This would happen if the user denied the
                        // request previously, but didn't check the "Don't ask again" checkbox.
                        alert("배터리정보를 얻기 위해 필요합니다.", "권한이 필요한 이유"){
                            positiveButton(android.R.string.yes) {
                                ActivityCompat.requestPermissions(
                                    this@MainActivity,
                                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                    REQUEST_BACKGROUND_LOCATION
                                )
                            }
                            // Declining starts nothing; the same prompt comes back on the next
                            // onCreate.
                            negativeButton(android.R.string.no) {}
                        }.show()
                    }
                    else {
                        // Suggest backgrond permission
                        // Request permission. The result will be received in onRequestPermissionResult().
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            REQUEST_BACKGROUND_LOCATION
                        )
                    }
                }
                else {
                    startService(intent)
                }
            }
        }
        else {
            Log.d("PodsService", "permission denied coarse $permission_Coarse background $permission_Background in coarse_location")
            // coarse permission has not yet been granted.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.d("PodsService", "should show request permission in access_coarse_location")
                // Providing additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                alert("배터리정보를 얻기 위해 필요합니다.", "권한이 필요한 이유"){
                    positiveButton(android.R.string.yes) {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                            REQUEST_ACCESS_LOCATION
                        )
                    }
                    negativeButton(android.R.string.no) {}
                }.show()
            }
            else {
                // Suggest coarse permission
                // Request permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    REQUEST_ACCESS_LOCATION
                )
            }
        }

        // 접근성 서비스 허용을 했는지, 안했는지 확인
        if(!checkAccessibilityService()) {
            // Runs on every onCreate until this app shows up among the enabled accessibility
            // services, even while a permission dialog is pending.
            startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0)
        }
    }

    override fun onRequestPermissionsResult( // Result from function requesting permission.
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) { // 위치권한을 두개 받아야 작동함.
        // Below Q only the coarse result matters and it starts the service directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (requestCode == REQUEST_ACCESS_LOCATION) {
                // An empty grantResults means the request was cancelled, so it counts as not
                // granted.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startService(Intent(this, PodsService::class.java))
                }
            }
        }
        else {
            when(requestCode) {
                REQUEST_ACCESS_LOCATION -> {
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permission_Coarse = true
                        // The background grant comes next; its answer starts the service.
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_BACKGROUND_LOCATION)
                    }
                }
                REQUEST_BACKGROUND_LOCATION -> {
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // On Q and above the service starts only from a background grant, and only
                        // when the coarse grant was already recorded.
                        if(permission_Coarse) {
                            permission_Background = true
                            startService(Intent(this, PodsService::class.java))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when accessibility is switched on and this package appears in the enabled
     * service list.
     */
    private fun checkAccessibilityService(): Boolean {
        val accessibilityEnabled = try {
            Settings.Secure.getInt(this.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        }
        catch(e: Settings.SettingNotFoundException) {
            // A missing setting counts as accessibility being off.
            0
        }

        if(accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(this.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            if(settingValue != null) {
                // The value is a colon-separated list of component names, e.g.
                // "com.fenvavan.airpods/.X:other.pkg/.Y" contains the package name. This is a plain
                // substring test, so any entry containing the package name matches.
                return settingValue.contains(this.packageName)
            }
        }
        return false
    }

}
