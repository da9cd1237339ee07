/*
 * Lists the main destinations as a fixed set of enum constants.
 */
package com.obdafen.app

internal enum class MainDestination {
    Home,
    ClassSpark,
    Tasks,
    Messages,
    Settings,
}
