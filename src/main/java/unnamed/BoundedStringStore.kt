/*
 * A string map builder that adds NameValueChecks to the parent's name and value validation, and
 * exposes its values through ConfigImpl.
 */
package unnamed

public class BoundedStringStore(plainLength: Int = 8) :
    StringMapBuilder(true, plainLength) {

    override fun validateName(name: String) {
        super.validateName(name)
        NameValueChecks.checkName(name)
    }

    override fun validateValue(value: String) {
        super.validateValue(value)
        NameValueChecks.checkValue(value)
    }

    public fun createWriter(): Config = ConfigImpl(values)
}
