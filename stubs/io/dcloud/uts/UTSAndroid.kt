// Stand-in for the uni-app runtime's UTSAndroid: the host hands it its activity, and the plug-in's
// pause, resume and destroy handlers run on that activity's own lifecycle.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.os.Bundle

object UTSAndroid {
    private var uniActivity: Activity? = null

    /** Called by the host before the plug-in loads. */
    fun setUniActivity(activity: Activity) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun onAppActivityPause(callback: () -> Unit) = listen(Event.PAUSE, callback)

    fun onAppActivityResume(callback: () -> Unit) = listen(Event.RESUME, callback)

    fun onAppActivityDestroy(callback: () -> Unit) = listen(Event.DESTROY, callback)

    private enum class Event { PAUSE, RESUME, DESTROY }

    private fun listen(event: Event, callback: () -> Unit) {
        uniActivity!!.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            fun on(happened: Event) {
                if (happened == event) callback()
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) = on(Event.RESUME)
            override fun onActivityPaused(activity: Activity) = on(Event.PAUSE)
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) = on(Event.DESTROY)
        })
    }
}
