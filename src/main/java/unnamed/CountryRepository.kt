/*
 * Keeps two country lists: allCountries, loaded from the bundled country.json asset, and
 * myCountries, the current filtered view. readCountryList must run first, because search and
 * searchByNameCode read only allCountries and resetSearch copies it back into myCountries. Every
 * call runs on Dispatchers.IO.
 */
package unnamed

import android.content.Context
import com.google.gson.Gson
import com.dalnonia.transfer.ios.model.Country
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the selectable country list for the app and filters it by keyword.
 */
class CountryRepository {

    /**
     * This is the master copy; it is never reassigned and is only cleared and refilled by
     * readCountryList.
     */
    private val allCountries=ArrayList<Country>()

    /**
     * resetSearch refills this object in place, while search assigns a new list, so a list
     * returned earlier may change afterwards.
     */
    var myCountries = ArrayList<Country>()
    suspend fun readCountryList(activityContext: Context)= withContext(Dispatchers.IO) {
        val iStr: InputStream = activityContext.assets.open("country.json")
        // Collect all bytes first so multi-byte characters are not split between reads
        val bytes = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        var len: Int
        iStr.use {
            // read returns -1 at the end of the stream, and use closes the stream even if reading
            // throws.
            while (iStr.read(buf).also { len = it } != -1) {
                bytes.write(buf, 0, len)
            }
        }
        val gson= Gson()
        val jsonStr=String(bytes.toByteArray(), Charsets.UTF_8)
        myCountries=gson.fromJson<List<Country>>(jsonStr,CountryListTypeToken().type) as ArrayList<Country>
        // Cleared first, so calling readCountryList again replaces the entries in allCountries.
        allCountries.clear()
        allCountries.addAll(myCountries)
        myCountries
    }

    suspend fun resetSearch(): List<Country> = withContext(Dispatchers.IO){
        myCountries.clear()
        myCountries.addAll(allCountries)
        myCountries
    }

    suspend fun search(keyword: String)= withContext(Dispatchers.IO) {
        // Matching is a case-insensitive substring test on five fields in the default locale, so
        // an empty keyword matches every country.
        val lowerCaseKeyword = keyword.lowercase(Locale.getDefault())

        val results = ArrayList<Country>()
        for (country in allCountries) {
            if (country.name.lowercase(Locale.getDefault()).contains(lowerCaseKeyword) ||
                country.fullName.lowercase(Locale.getDefault()).contains(lowerCaseKeyword) ||
                country.englishName.lowercase(Locale.getDefault()).contains(lowerCaseKeyword) ||
                country.nameCode.lowercase(Locale.getDefault()).contains(lowerCaseKeyword) ||
                country.localName.lowercase(Locale.getDefault()).contains(lowerCaseKeyword)
            ) {
                results.add(country)
            }
        }

        myCountries=results
        return@withContext myCountries
    }

    suspend fun searchByNameCode(keyword: String): Country = withContext(Dispatchers.IO) {
        val lowerCaseKeyword = keyword.lowercase(Locale.getDefault())

        val results = ArrayList<Country>()
        for (country in allCountries) {
            if (country.nameCode.lowercase(Locale.getDefault()).contains(lowerCaseKeyword)) {
                // An exact nameCode match returns at once, while partial matches are kept in list
                // order as fallbacks.
                if(country.nameCode==lowerCaseKeyword){
                    return@withContext country
                }else{
                    results.add(country)
                }
            }
        }

        // With no match the first country overall is returned, so allCountries must be non-empty
        // or this throws.
        if(results.isEmpty()){
            return@withContext allCountries[0]
        }else{
            return@withContext results[0]
        }

    }

}
