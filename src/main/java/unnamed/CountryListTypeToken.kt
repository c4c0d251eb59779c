package unnamed

import com.dalnonia.transfer.ios.model.Country
import com.google.gson.reflect.TypeToken

/**
 * Passed through type to Gson as the List<Country> target type.
 */
class CountryListTypeToken:TypeToken<List<Country>>() {
}
