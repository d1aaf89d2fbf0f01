/*
 * Expects CreatorFinder to return the very CREATOR object of the class it is given, checked by
 * identity against Bundle.
 */
package parcel

import android.os.Bundle
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreatorFinderTest {
    @Test
    fun findsTheCreatorOfTheGivenType() {
        assertSame(Bundle.CREATOR, CreatorFinder.getCreator(Bundle::class.java))
    }
}
