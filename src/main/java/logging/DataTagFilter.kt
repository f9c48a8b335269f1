/*
 * Wraps a data tag in a data class, so filters compare equal by tag.
 */
package logging

import tags.DataTag

data class DataTagFilter(val dataTag: DataTag)
