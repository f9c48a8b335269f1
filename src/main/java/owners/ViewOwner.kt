/*
 * An empty marker interface that declares no members for implementers to provide.
 */
package owners

interface ViewOwner
