package app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ParamsBuilderTest {
    @Test
    fun buildsStringThenBooleanParamsAndDropsOtherValues() {
        assertEquals("a=1&b=true", ParamsBuilder().put("a", "1").put("b", true).put("c", 3).build())
        assertEquals("b=false", ParamsBuilder().put("b", false).build())
    }
}
