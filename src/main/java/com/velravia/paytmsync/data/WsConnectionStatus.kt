/*
 * The three connection states, which the home screen shows by their enum names.
 */
package com.velravia.paytmsync.data

enum class WsConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED }
