/*
 * Lists the screens the app can show, one constant per screen.
 */
package net.galvevel.indpjsk

enum class AppScreen {
    MAIN,
    PROXY,
    UPLOAD,
    APP_SELECTION,
    FILES,
    ABOUT
}
