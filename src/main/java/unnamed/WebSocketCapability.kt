/*
 * A singleton CapabilityMarker typed with Unit whose toString returns its own name.
 */
package unnamed

public object WebSocketCapability : CapabilityMarker<Unit> {

    override fun toString(): String = "WebSocketCapability"
}
