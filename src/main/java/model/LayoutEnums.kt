/*
 * Enumerates container orientations and the four image scale modes.
 */
package model

enum class ContainerOrientation { HORIZONTAL, VERTICAL }

enum class ImageScale { FILL, NO_SCALE, FIT, STRETCH }
