package unnamed

import com.dalnonia.transfer.ios.model.Country

/**
 * Passed through d() to Gson as the List<Country> target type.
 */
class CountryListTypeToken:au2<List<Country>>() {
}
