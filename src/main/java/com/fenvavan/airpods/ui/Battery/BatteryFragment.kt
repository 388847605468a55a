/*
 * Shows battery levels for the left pod, right pod and case, read from PodsService companion
 * fields. A timer on a background thread polls those fields once a second and posts the new text
 * to the UI thread. The timer is cancelled in onDestroyView. Status 10 shows 100%, values below 10
 * show value*10+5 percent, and 15 on all three counts as disconnected.
 */
package com.fenvavan.airpods.ui.Battery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.fenvavan.airpods.PodsService.Companion.caseStatus
import com.fenvavan.airpods.PodsService.Companion.chargeCase
import com.fenvavan.airpods.PodsService.Companion.chargeL
import com.fenvavan.airpods.PodsService.Companion.chargeR
import com.fenvavan.airpods.PodsService.Companion.leftStatus
import com.fenvavan.airpods.PodsService.Companion.rightStatus
import com.fenvavan.airpods.R

import java.util.Timer

import kotlin.concurrent.timer

class BatteryFragment : Fragment() {
    var isConnected = false
    private var timerTask: Timer? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        var lefttext: TextView
        var righttext: TextView
        var casetext: TextView
        // Stays -1 until the case reports a status other than 15. After that it keeps the last
        // such percentage for display while the case reads 15.
        var caseBattery = -1
        val batteryView: View =
                inflater.inflate(R.layout.fragment_battery, container, false)
        lefttext = batteryView.findViewById(R.id.LeftBattery)
        righttext = batteryView.findViewById(R.id.RightBattery)
        casetext = batteryView.findViewById(R.id.CaseBattery)
        batteryView.findViewById<AdView>(R.id.batteryBanner).loadAd(AdRequest.Builder().build())

        timerTask = timer(period = 1000) {
            // The pods count as connected unless all three statuses are 15.
            isConnected = !(leftStatus == 15 && rightStatus == 15 && caseStatus == 15)

            if(caseStatus != 15){
                // For example, a status of 3 gives 35 and a status of 10 gives 100.
                caseBattery = if (caseStatus == 10) 100 else (caseStatus * 10) + 5
            }
            // Views must be touched on the main thread. The fragment must still be attached when a
            // tick fires, because activity!! throws otherwise.
            activity!!.runOnUiThread {
                if (isConnected) {
                    // A status above 10 shows no number. "+" is added only while charging and
                    // below a full status of 10.
                    lefttext.text = "Left :"+ when {
                        leftStatus == 10 -> "100%"
                        leftStatus < 10 -> "${(leftStatus * 10) + 5}%"
                        else -> ""
                    } + if (chargeL && leftStatus < 10) "+" else ""
                    righttext.text = "Right :"+ when {
                        rightStatus == 10 -> "100%"
                        rightStatus < 10 -> "${(rightStatus * 10) + 5}%"
                        else -> ""
                    } + if (chargeR && rightStatus < 10) "+" else ""

                    val casePercent = when {
                        caseStatus == 10 -> "100%"
                        caseStatus < 10 -> "${(caseStatus * 10) + 5}%"
                        // For example, if the case last reported 7 and now reads 15, the text
                        // stays at "75%".
                        caseStatus == 15 -> {
                            if(caseBattery == -1) "" else "${caseBattery}%"
                        }
                        else -> ""
                    }

                    casetext.text = "Case :"+ casePercent + if(chargeCase && caseStatus < 10) "+" else  ""

                } else {
                    lefttext.text = getString(R.string.status_disconnected)
                    righttext.text = getString(R.string.status_disconnected)
                    casetext.text = getString(R.string.status_disconnected)
                }
            }
        }

        return batteryView
    }

    override fun onDestroyView() {
        // The timer is started only in onCreateView, so it runs as long as that view does.
        timerTask?.cancel()
        super.onDestroyView()
    }
}
