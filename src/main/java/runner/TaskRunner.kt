/*
 * Lets this package refer to the SDK's TaskScheduler under the name TaskRunner.
 */
package runner

typealias TaskRunner = com.velvovik.sdk.base.TaskScheduler
