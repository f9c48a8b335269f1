/*
 * Gives AdUtils the second name SdkHelpers in this package.
 */
package helpers

typealias SdkHelpers = util.AdUtils
