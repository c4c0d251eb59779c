package com.dalnonia.transfer.ios.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.ios.model.Country
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.CountryRepository

/**
 * The country search screens: [allCountries] is the list read from assets/country.json,
 * [searchResults] the result of the last search.
 */
class SearchVM : ViewModel() {
    val allCountries = MutableLiveData<List<Country>>()
    val searchResults = MutableLiveData<List<Country>>()

    fun loadCountries(context: Context) {
        viewModelScope.launch {
            allCountries.value = CountryRepository().readCountryList(context)
        }
    }

    /** Countries of [list] whose name, ISO code or dial code contains [query], ignoring case. */
    fun search(list: List<Country>, query: String) {
        viewModelScope.launch(Dispatchers.Default) {
            val q = query.trim().lowercase(Locale.getDefault())
            searchResults.postValue(list.filter {
                it.name.lowercase(Locale.getDefault()).contains(q) ||
                        it.isoCode.contains(q) || it.dialCode.contains(q)
            })
        }
    }
}
