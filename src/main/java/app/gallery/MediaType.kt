/*
 * Defines the two kinds of media the gallery lists: images and video.
 */
package app.gallery

enum class MediaType {
    IMAGE,
    VIDEO,
}
