/*
 * Activity started by LoadDexThread that, when created, hands itself to
 * LoadDexHelper.executeLoadDex, which installs the dex files, replies, then ends its process.
 */
package tv.athena.platform.multidex

import android.os.Bundle
import android.os.Process
import android.util.Log
import tv.athena.platform.components.AeFragmentActivity

class LoadDexActivity : AeFragmentActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("LoadDexActivity", "---------LoadDexActivity start loadDex----------in process " + Process.myPid())
        LoadDexHelper.executeLoadDex(this)
    }


}
