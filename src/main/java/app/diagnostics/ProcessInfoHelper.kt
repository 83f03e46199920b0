/*
 * Builds Crashlytics ProcessDetails records for this app's processes, either from explicit values
 * or from the ActivityManager's list of running processes. getRunningProcesses keeps only entries
 * whose uid matches this app and flags the one whose name equals the manifest's default process
 * name. getCurrentProcessInfo searches that list for the calling pid; if the pid is absent, it
 * assembles a record from the pid and a process name that depends on the API level. The object
 * keeps no state, so its methods can be called in any order.
 */
package app.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport.Session.Event.Application.ProcessDetails

object ProcessInfoHelper {
    /**
     * Delegates with isDefaultProcess left false, so records built here never mark the default
     * process.
     */
    fun getProcessInfo(
        processName: String,
        pid: Int,
        importance: Int
    ): ProcessDetails {
        return createProcessInfo(
            processName,
            pid,
            importance
        )
    }

    /**
     * Creates a [ProcessDetails] object for the supplied params.
     *
     * @param processName - The name of the process
     * @param pid - The PID of the process
     * @param importance - The importance that the system associates with the given process
     * @param isDefaultProcess - Whether the given process is the default process of the app.
     * @return a [ProcessDetails].
     */
    fun createProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false
    ): ProcessDetails {
        return ProcessDetails.builder()
            .setProcessName(processName)
            .setImportance(importance)
            .setPid(pid)
            .setDefaultProcess(isDefaultProcess)
            .build()
    }

    fun getRunningProcesses(context: Context): List<ProcessDetails> {
        // Processes of the same app share its uid, and that is the only filter applied below.
        val applicationUid = context.applicationInfo.uid
        // Process name from the manifest's application entry; a running process whose name matches
        // it exactly is flagged as the default.
        val defaultProcessName = context.applicationInfo.processName
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val runningProcessInfos: MutableList<ActivityManager.RunningAppProcessInfo> =
            ArrayList()

        // filter out processes owned by other apps
        for (processInfo in activityManager?.runningAppProcesses.orEmpty().filterNotNull()) {
            if (processInfo.uid == applicationUid) {
                runningProcessInfos.add(processInfo)
            }
        }

        // created the processes details list.
        val processDetails: MutableList<ProcessDetails> = ArrayList()
        for (runningProcessInfo in runningProcessInfos) {
            // Example: running processes named p and p:remote, with p as the default name, produce
            // two records, and only the first is flagged as default.
            val eachProcess =
                ProcessDetails.builder()
                    .setProcessName(
                        runningProcessInfo.processName
                    )
                    .setPid(runningProcessInfo.pid)
                    .setImportance(runningProcessInfo.importance)
                    .setDefaultProcess(
                        runningProcessInfo.processName == defaultProcessName
                    )
                    .build()
            processDetails.add(eachProcess)
        }
        return processDetails
    }

    fun getCurrentProcessInfo(context: Context): ProcessDetails {
        val pid = Process.myPid()
        for (processInfo in getRunningProcesses(context)) {

            // Matched by pid; the first record with the calling pid is returned with its real
            // importance and default flag.
            if (processInfo.pid == pid) {
                return processInfo
            }
        }
        // if not found in running processes, then we can just build from the current process we have
        return createProcessInfo(
            getCurrentProcessName(),
            pid
        )
    }

    private fun getCurrentProcessName(): String {
        // API 33 and above ask Process directly, API 28 to 32 use Application.getProcessName with
        // null mapped to an empty string, and older levels always return an empty string. The
        // fallback record in getCurrentProcessInfo then carries that name with importance 0 and
        // the default flag false.
        val sdkVersion = Build.VERSION.SDK_INT
        return if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else if (sdkVersion >= Build.VERSION_CODES.P) {
            Application.getProcessName() ?: ""
        } else {
            ""
        }
    }
}
