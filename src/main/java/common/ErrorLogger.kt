/*
 * Alias giving logging.LogUtils the name ErrorLogger in this package.
 */
package common

typealias ErrorLogger = logging.LogUtils
