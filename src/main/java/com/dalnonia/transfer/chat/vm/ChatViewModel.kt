/*
 * Keeps a country list and a selected country as LiveData for a picker, handing loading, searching
 * and reset to CountryRepository inside viewModelScope coroutines. readCountryList fills the list,
 * then preselects the country matching the device locale. search and resetSearchResult only
 * replace the list. selectCountry indexes repository.myCountries, so positions must match the
 * repository's latest result.
 */
package com.dalnonia.transfer.chat.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.ios.model.Country
import kotlinx.coroutines.launch
import java.util.Locale
import unnamed.CountryRepository

class ChatViewModel : ViewModel() {
    private val repository = CountryRepository()

    val selectedCountry = MutableLiveData<Country>()
    val countryList = MutableLiveData<List<Country>>()


    fun readCountryList(context: Context) {
        viewModelScope.launch {
            countryList.value = repository.readCountryList(context)
            // Region part of the default locale, e.g. "US" for en_US, passed to the repository's
            // code lookup.
            val code = Locale.getDefault().country
            selectedCountry.value = repository.searchByNameCode(code)
        }
    }

    fun resetSearchResult() {
        viewModelScope.launch {
            countryList.value = repository.resetSearch()
        }
    }

    fun search(keyword: String) {
        viewModelScope.launch {
            countryList.value = repository.search(keyword)
        }
    }

    /**
     * Returns false and leaves selectedCountry unchanged when position falls outside
     * repository.myCountries, the filtered list the adapter shows.
     */
    fun selectCountry(position: Int): Boolean {
        if (position in 0 until repository.myCountries.size) {
            selectedCountry.setValue(repository.myCountries[position])
            return true
        }
        return false
    }
}
