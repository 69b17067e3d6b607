/*
 * JUnit 4 checks of Temperature: 100 °C gives 212 °F within 1e-9, and one reading falls in each
 * band.
 */
package sample

import org.junit.Assert.assertEquals
import org.junit.Test

class TemperatureTest {
  @Test def convertsToFahrenheit(): Unit = assertEquals(212.0, Temperature.toFahrenheit(100), 1e-9)

  @Test def describesRanges(): Unit = assertEquals(List("freezing", "mild", "hot"), List(-5.0, 20.0, 30.0).map(Temperature.describe))
}
