/*
 * Lets LogUtils be referred to under the name ErrorLogger.
 */
package util

typealias ErrorLogger = logging.LogUtils
