/*
 * Exercises the Binder stub and proxy of a notification side-channel interface under Robolectric.
 * A recording stub logs each call as a list of its name and arguments. A proxy built around that
 * stub must deliver every call in order with its arguments intact, nulls included. asInterface is
 * checked for a local stub, a foreign binder and null.
 */
package support.notification

import android.app.Notification
import android.os.Binder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationSideChannelTest {
    private class RecordingStub : NotificationSideChannel.Stub() {
        val calls = mutableListOf<List<Any?>>()
        override fun notify(packageName: String, id: Int, tag: String?, notification: Notification?) {
            // Recording just the when field lets the expected list hold a plain Long in place of
            // the whole Notification.
            calls.add(listOf("notify", packageName, id, tag, notification?.`when`))
        }
        override fun cancel(packageName: String, id: Int, tag: String?) {
            calls.add(listOf("cancel", packageName, id, tag))
        }
        override fun cancelAll(packageName: String) {
            calls.add(listOf("cancelAll", packageName))
        }
    }

    @Test
    fun proxyCarriesEachCallToTheStub() {
        val stub = RecordingStub()
        val proxy = NotificationSideChannel.Stub.Proxy(stub)
        proxy.notify("app.example", 7, "tag", Notification().apply { `when` = 42L })
        // A null tag and a null notification must both reach the stub as null, as the second
        // expected entry shows.
        proxy.notify("app.example", 8, null, null)
        proxy.cancel("app.example", 7, "tag")
        proxy.cancelAll("app.example")

        assertEquals(
            listOf(
                listOf("notify", "app.example", 7, "tag", 42L),
                listOf("notify", "app.example", 8, null, null),
                listOf("cancel", "app.example", 7, "tag"),
                listOf("cancelAll", "app.example"),
            ),
            stub.calls,
        )
    }

    @Test
    fun asInterfaceGivesTheLocalStubAProxyOrNull() {
        val stub = RecordingStub()
        assertSame(stub, NotificationSideChannel.Stub.asInterface(stub))
        // A plain Binder has no local interface attached for this descriptor, so asInterface must
        // wrap it in a Proxy whose asBinder returns that same Binder.
        val other = Binder()
        val proxy = NotificationSideChannel.Stub.asInterface(other)
        assertTrue(proxy is NotificationSideChannel.Stub.Proxy)
        assertSame(other, proxy!!.asBinder())
        assertNull(NotificationSideChannel.Stub.asInterface(null))
    }
}
