// Stand-in for the IronSource SDK's IronSourceError.
package com.ironsource.mediationsdk.logger

/**
 * Carries no error code or message, unlike IronSource's IronSourceError.
 */
class IronSourceError
