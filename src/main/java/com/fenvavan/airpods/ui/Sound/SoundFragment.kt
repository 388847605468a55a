/*
 * Builds the Sound tab: an ad banner and a three-entry menu whose first entry toggles a global
 * headset mode. The mode lives in WindowChangeDetectService.alwaysHeadset and is mirrored in the
 * single ToSetting row keyed "Setting". onCreateView copies the stored value into the flag before
 * choosing the first entry's icon and label. A tap goes to clickMenu by row id, which either flips
 * and saves the mode, opens the app list behind a loading dialog, or opens AirpodsSettingActivity.
 * The Realm instance opens when the fragment is constructed and closes in onDestroy.
 */
package com.fenvavan.airpods.ui.Sound

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.fenvavan.airpods.MainActivity
import com.fenvavan.airpods.R
import com.fenvavan.airpods.WindowChangeDetectService
import com.fenvavan.airpods.ui.Setting.AirpodsSettingActivity
import com.fenvavan.airpods.ui.Setting.MenuData
import com.fenvavan.airpods.ui.Setting.MenulistAdapter
import com.fenvavan.airpods.ui.Setting.ToSetting

import io.realm.Realm

private const val TAG = "search"

class SoundFragment : Fragment() {
    val realm: Realm = Realm.getDefaultInstance()
    /**
     * Menu entries in display order. Their indexes are the ids that clickMenu switches on, and
     * entry 0 is edited in place when the mode flips.
     */
    var menulist: MutableList<MenuData> = arrayListOf()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val soundView = inflater.inflate(R.layout.fragment_sound, container, false)
        val adBanner = soundView.findViewById<AdView>(R.id.soundBanner)
        val adRequest = AdRequest.Builder().build()
        adBanner.loadAd(adRequest)
        // Looks up the singleton settings row; if none is saved, the flag keeps whatever value it
        // already holds.
        val result = realm.where(ToSetting::class.java).equalTo("Setting","Setting").findFirst()

        if(result != null){

            WindowChangeDetectService.alwaysHeadset =  result.headSetMode
        }

        // The first entry offers the opposite of the current mode: in headset mode it shows the
        // normal-mode action, and otherwise the headset action.
        if(WindowChangeDetectService.alwaysHeadset) {
            //normalmode
            addMenu(R.drawable.ic_block_black_24dp, R.string.normalmode)

        }
        else{
            //setheadsetoption
            addMenu(R.drawable.ic_headset_black_24dp, R.string.headsetmode)

        }

        addMenu(R.drawable.ic_pie_chart_black_24dp,R.string.appsetting)
        addMenu(R.drawable.ic_info_black_24dp,R.string.title_info)

        val menulistAdapter = MenulistAdapter(menulist)
        val listview = soundView.findViewById<ListView>(R.id.menuList)
        listview.adapter = menulistAdapter


        listview.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>, clicked: View?, position: Int, id: Long
            ) {
                // Uses the row id as the menu index; notifyDataSetChanged then redraws entry 0
                // after a toggle.
                clickMenu(id.toInt())
                menulistAdapter.notifyDataSetChanged()

            }

        }
        return soundView
    }


    fun addMenu(iconId : Int,textId : Int){

        menulist.add(MenuData(iconId,textId))
    }

    /**
     * Ids outside 0 to 2 match no branch and do nothing.
     */
    fun clickMenu(id : Int){


        when (id) {



            0 -> {


                // Both branches take the same steps: flip the flag, switch entry 0 to offer the
                // reverse action, then write headSetMode in a transaction, creating the "Setting"
                // row with createObject on first use.
                if(WindowChangeDetectService.alwaysHeadset){
                    WindowChangeDetectService.alwaysHeadset = false
                    menulist[id].iconId = R.drawable.ic_headset_black_24dp
                    menulist[id].textId = R.string.headsetmode

                    realm.beginTransaction()
                    val result = realm.where(ToSetting::class.java).equalTo("Setting","Setting").findFirst()
                    if(result == null){
                        val model = realm.createObject(ToSetting::class.java,"Setting")
                        model.headSetMode = false
                    }
                    else{
                        result.headSetMode = false
                    }
                    realm.commitTransaction()

                }

                else{
                    WindowChangeDetectService.alwaysHeadset = true
                    menulist[id].iconId = R.drawable.ic_block_black_24dp
                    menulist[id].textId = R.string.normalmode
                    realm.beginTransaction()
                    val result = realm.where(ToSetting::class.java).equalTo("Setting","Setting").findFirst()
                    if(result == null){
                        val model = realm.createObject(ToSetting::class.java,"Setting")
                        model.headSetMode = true
                    }
                    else{
                        result.headSetMode = true
                    }
                    realm.commitTransaction()
                }

                // Reads the flag after the flip, so the message names the mode just entered; a
                // fixed Korean phrase is appended to the resource string.
                Toast.makeText(
                    activity, getString(
                        if (WindowChangeDetectService.alwaysHeadset)
                            R.string.show_headset
                        else R.string.show_normal
                    ) + "로 변경되었습니다.", Toast.LENGTH_LONG
                ).show()
            }
            1 -> {
                // Static state shared with AppListActivity: the flag and the dialog are set and
                // shown here before that activity starts, and its onCreate dismisses the dialog
                // and clears the flag once its list is built.
                MainActivity.progressShowing = true
                MainActivity.progress = ProgressDialog(activity)
                MainActivity.progress.setMessage(getString(R.string.loading))
                MainActivity.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                MainActivity.progress.setCancelable(false)
                Log.d("InsuHI", "progress show")

                MainActivity.progress.show()
                startActivity(Intent(activity, AppListActivity::class.java))
            }
            2 -> {
                startActivity(Intent(activity, AirpodsSettingActivity::class.java))
            }

        }

    }

    /**
     * Closes the instance opened in the field initializer, before the superclass teardown runs.
     */
    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }


}
