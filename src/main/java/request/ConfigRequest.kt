/*
 * Carries the manager id from which AdUtils.requestId builds the request id.
 */
package request

class ConfigRequest(@JvmField val managerId: String)
