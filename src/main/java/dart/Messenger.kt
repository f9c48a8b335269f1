/*
 * Gives MessageExecutor the second name Messenger in this package.
 */
package dart

typealias Messenger = executors.MessageExecutor
