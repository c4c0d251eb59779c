package com.dalnonia.transfer.ios.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One entry of assets/country.json: the country's English name, its ISO 3166 code in lower case
 * ("us") and its international dial code without the plus sign ("1").
 *
 * The pickers read the same three values under other names: [code] and [phoneCode] are the dial
 * code, [nameCode] and [id] the ISO code, [fullName], [englishName] and [localName] the name.
 */
data class Country(
    val name: String = "",
    val isoCode: String = "",
    val dialCode: String = ""
) : Parcelable {

    val code: String get() = dialCode
    val phoneCode: String get() = dialCode
    val nameCode: String get() = isoCode
    val id: String get() = isoCode
    val fullName: String get() = name
    val englishName: String get() = name
    val localName: String get() = name

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(isoCode)
        dest.writeString(dialCode)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Country> {
        override fun createFromParcel(source: Parcel): Country =
            Country(source.readString() ?: "", source.readString() ?: "", source.readString() ?: "")

        override fun newArray(size: Int): Array<Country?> = arrayOfNulls(size)
    }
}
