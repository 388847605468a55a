/*
 * Lists the device's launcher activities with a live name filter, and opens the per-app sound
 * screen for the one tapped. onCreate queries the package manager once and fills two lists: copy
 * keeps the full set, and mAppList holds what the adapter shows. Each edit in the search box
 * rebuilds mAppList from copy and then notifies the adapter. Once the list is built, onCreate
 * dismisses the loading dialog that SoundFragment showed before starting this screen.
 */
package com.fenvavan.airpods.ui.Sound

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fenvavan.airpods.MainActivity
import com.fenvavan.airpods.R

class AppListActivity : AppCompatActivity() {


    /**
     * Filtered list given to the adapter; search refills this same object and never replaces it.
     */
    var mAppList = mutableListOf<AppData>()
    /**
     * Unfiltered source that search reads from; each entry is its own AppData, so label and icon
     * are loaded twice.
     */
    var copy = mutableListOf<AppData>()




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)



        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val resolveInfoList = packageManager.queryIntentActivities(intent,0)
        Log.d("InsuHI","onCreate")
        for(resolveInfo in resolveInfoList){
            val info = resolveInfo.activityInfo
            mAppList.add(AppData(info.loadLabel(packageManager).toString(),info.loadIcon(packageManager),info.packageName))
            copy.add(AppData(info.loadLabel(packageManager).toString(),info.loadIcon(packageManager),info.packageName))

        }




        val list: ListView = findViewById(R.id.applist)
        list.requestFocusFromTouch()
        val adapter = ApplistAdapter(mAppList)
        list.adapter = adapter
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>, clicked: View?, position: Int, id: Long
            ) {
                // Indexes mAppList, the filtered list, not copy.
                clickApp(mAppList[id.toInt()])
            }
        }

        val textView = findViewById<TextView>(R.id.editText)

        textView.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                val name = textView.text
                search(name)
                adapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {


            }

        })

        // Closes the spinner that SoundFragment opened before launching this screen, which covered
        // the package scan above.
        if (MainActivity.progressShowing) {
            Log.d("InsuHI", "onPause")
            MainActivity.progress.dismiss()
            MainActivity.progressShowing = false

        }

    }

    /**
     * Matches a case-insensitive substring of the label, so "ma" keeps both "Maps" and "Gmail". An
     * empty query restores every entry, and the caller must notify the adapter afterwards.
     */
    private fun search(name : CharSequence) {
        mAppList.clear()
        if (name.isEmpty())
            mAppList.addAll(copy)
        else {
            for (i in copy) {
                if (i.name.contains(name,true)) {
                    mAppList.add(i)
                }
            }
        }
    }

    /**
     * Passes the label and package name under the keys AppSound reads.
     */
    private fun clickApp(app: AppData){

        val intent = Intent(this,
            AppSound::class.java)
        intent.putExtra("AppName",app.name)
        intent.putExtra("AppPkgName", app.pkgName)

        startActivity(intent)
    }



    /**
     * Up navigation goes back to MainActivity, and FLAG_ACTIVITY_CLEAR_TOP reuses an instance
     * already in the task instead of stacking a new one.
     */
    override fun getSupportParentActivityIntent(): Intent? {
        val intent = Intent(this,MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return intent
    }


}
