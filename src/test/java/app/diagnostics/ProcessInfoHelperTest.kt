/*
 * Checks that ProcessInfoHelper lists only the processes that share the app's uid, and that it
 * recognises the current process as the default one.
 */
package app.diagnostics

import android.app.ActivityManager
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessInfoHelperTest {
    @Test
    fun givesTheAppsOwnProcessesAndTheCurrentOne() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        fun process(name: String, pid: Int, uid: Int) = ActivityManager.RunningAppProcessInfo(name, pid, null).also { it.uid = uid }
        context.applicationInfo.processName = context.packageName // Android's default; Robolectric leaves it null
        val uid = context.applicationInfo.uid
        // Three processes: another uid's (4242), the app's own ":sync" process (77), and the
        // current pid.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            process("com.other", 4242, uid + 1),
            process("com.garlatro.android:sync", 77, uid),
            process("com.garlatro.android", Process.myPid(), uid),
        ))

        // 4242 is left out because its uid differs. The others keep their listed order: 77, then
        // the current pid.
        assertEquals(listOf(77, Process.myPid()), ProcessInfoHelper.getRunningProcesses(context).map { it.pid })
        val current = ProcessInfoHelper.getCurrentProcessInfo(context)
        // The current process is the one with myPid. Its name equals applicationInfo.processName,
        // so it counts as the default process.
        assertEquals("com.garlatro.android", current.processName)
        assertEquals(Process.myPid(), current.pid)
        assertTrue(current.isDefaultProcess)
    }
}
