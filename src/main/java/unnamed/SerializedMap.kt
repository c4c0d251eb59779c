/*
 * Carries a map through Java serialization in a fixed layout: a zero flag byte, the entry count,
 * then alternating key and value objects. readExternal validates the flag and the count before
 * filling a new map. readResolve then returns that map in place of the wrapper.
 */
package unnamed

import java.io.Externalizable
import java.io.InvalidObjectException
import java.io.ObjectInput
import java.io.ObjectOutput

internal class SerializedMap(
    @Suppress("JoinDeclarationAndAssignment") private var map: Map<*, *>
) : Externalizable {

    /**
     * Externalizable requires a public no-argument constructor in order to instantiate the object
     * before readExternal runs.
     */
    constructor() : this(v91.f())

    /**
     * Deserialization returns the inner map instead of this wrapper.
     */
    private fun readResolve(): Any {
        return map
    }

    override fun readExternal(input: ObjectInput) {
        val flags = input.readByte()
        if (flags.toInt() != 0) {
            throw InvalidObjectException("Unsupported flags value: " + flags)
        }

        val size = input.readInt()
        if (size < 0) {
            throw InvalidObjectException("Illegal size value: $size.")
        }

        @Suppress("UNCHECKED_CAST")
        val deserializedMap: MutableMap<Any, Any?> = u91.b(size)
        for (i in 0 until size) {
            val key = input.readObject()
            val value = input.readObject()
            // A repeated key keeps the last value that was read for it.
            deserializedMap[key] = value
        }
        this@SerializedMap.map = u91.a(deserializedMap)
    }

    override fun writeExternal(output: ObjectOutput) {
        output.writeByte(0)
        output.writeInt(map.size)

        for (entry in map.entries) {
            output.writeObject(entry.key)
            output.writeObject(entry.value)
        }
    }

    @Suppress("unused")
    companion object {
        private const val serialVersionUID = 0L
    }
}
