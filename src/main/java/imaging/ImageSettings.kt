/*
 * Image settings a camera source reads through its provider.
 */
package imaging

class ImageSettings
