/*
 * Lets the user pick a country from a searchable list and returns it to the caller as an activity
 * result. The full list from SearchVM's allCountries is kept in countries. Each edit of the search
 * field either restores that list, when the query is empty, or asks the view model to search it,
 * and searchResults then replaces the adapter's contents. Tapping a row puts the chosen Country
 * under the "country" extra with RESULT_OK and finishes the activity.
 */
package com.dalnonia.transfer.ios.ui.parse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.adapter.CountryAdapter
import com.dalnonia.transfer.ios.model.Country
import com.dalnonia.transfer.ios.vm.SearchVM

class CountrySearchActivity : BaseActivity(), View.OnClickListener {

    var adapter: CountryAdapter ?= null
    /**
     * Copy of the last non-empty list from allCountries; searches are given this list, not the
     * adapter's current rows, so narrowed results never shrink the search source.
     */
    var countries: MutableList<Country> = mutableListOf()
    var viewModel: SearchVM? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_country_search)
        // initViews must run before observeViewModel: the observers call adapter?.setList, which
        // would do nothing if adapter were still null.
        initViews()
        observeViewModel()
    }

    private fun observeViewModel(){
        viewModel = ViewModelProvider(this).get(SearchVM::class.java).apply {
            allCountries.observe(this@CountrySearchActivity) { list ->
                if (list != null) if (list.isNotEmpty()) {
                    countries.clear()
                    countries.addAll(list)
                    adapter?.setList(list)
                }
            }
            loadCountries(this@CountrySearchActivity)
            searchResults.observe(this@CountrySearchActivity) { list ->
                if(list != null) {
                    adapter?.setList(list)
                }
            }
        }
    }

    private fun initViews(){
        findViewById<ImageButton>(R.id.country_search_back).setOnClickListener(this)

        findViewById<RecyclerView>(R.id.search_country_rv).apply {
            layoutManager = LinearLayoutManager(this@CountrySearchActivity)
            addItemDecoration(DividerItemDecoration(this@CountrySearchActivity,DividerItemDecoration.VERTICAL))
            adapter = CountryAdapter(mutableListOf()).also {
                this@CountrySearchActivity.adapter = it
            }
            this@CountrySearchActivity.adapter?.setOnItemClickListener { _, _, position ->
                val country = (this@CountrySearchActivity.adapter!!.data[position]) as Country
                setResult(Activity.RESULT_OK, Intent().putExtra("country", country))
                finish()
            }

            this@CountrySearchActivity.findViewById<EditText>(R.id.search_country_et).addTextChangedListener(
                object: TextWatcher{
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(q: Editable?) {
                        val query = q.toString()
                        // An empty query, including a cleared field, shows the stored full list
                        // again without calling the view model.
                        if(TextUtils.isEmpty(query)){
                            this@CountrySearchActivity.adapter?.setList(countries)
                        }else{
                            viewModel?.search(countries, query)
                        }
                    }
                }
            )
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.country_search_back -> {
                onBackPressed()
            }
        }
    }

}
