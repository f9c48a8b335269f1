/*
 * Declares two empty event classes with no members.
 */
package events

class BannerEvent
class ViewEvent
