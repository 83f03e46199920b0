/*
 * Pins down ParamsBuilder's query-string output, including how it encodes values and which value
 * types it drops.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ParamsBuilderTest {
    @Test
    fun buildsEncodedStringThenBooleanParamsAndDropsOtherValues() {
        // The Int 3 is dropped, and the string and the boolean stay in call order.
        assertEquals("a=1&b=true", ParamsBuilder().put("a", "1").put("b", true).put("c", 3).build())
        assertEquals("b=false", ParamsBuilder().put("b", false).build())
        // Form encoding: a space becomes +, & becomes %26 and = becomes %3D.
        assertEquals("q=a+b%26c%3Dd", ParamsBuilder().put("q", "a b&c=d").build())
        // A null string still gives its key with an empty value.
        assertEquals("n=", ParamsBuilder().putString("n", null).build())
    }
}
