/*
 * Receives the page's location request; it returns nothing, so any answer reaches the page
 * separately.
 */
package listener

interface BridgeListener {
    fun onRequestLocation()
}
