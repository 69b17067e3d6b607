/*
 * Converts Celsius to Fahrenheit and bands it: below 0 freezing, below 25 mild, otherwise hot.
 */
package sample

object Temperature {
  def toFahrenheit(celsius: Double): Double = celsius * 9 / 5 + 32

  def describe(celsius: Double): String =
    if (celsius < 0) "freezing" else if (celsius < 25) "mild" else "hot"
}
