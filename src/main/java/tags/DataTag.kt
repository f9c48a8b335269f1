/*
 * Identifies a tag by its id string, so equal ids make equal tags.
 */
package tags

data class DataTag(val id: String)
