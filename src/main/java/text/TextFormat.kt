/*
 * Lets StringFormatter be referred to under the name TextFormat.
 */
package text

typealias TextFormat = strings.StringFormatter
