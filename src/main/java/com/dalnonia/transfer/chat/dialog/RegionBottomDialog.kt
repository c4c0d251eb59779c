/*
 * Presents a full-height bottom sheet for picking a country from a searchable list held by an
 * activity-scoped ChatViewModel. After inflation it stretches the root to screen height, clears
 * the sheet container's background and pads for system bars. It then binds views and listeners,
 * resets the search result and observes countryList, which feeds the adapter's diffing setData.
 * Each text edit calls search with the full text, and a tapped row's position goes to
 * selectCountry, which decides whether the sheet closes.
 */
package com.dalnonia.transfer.chat.dialog

import android.content.res.Resources
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.chat.adapter.RegionAdapter
import com.dalnonia.transfer.chat.vm.ChatViewModel
import android.os.Bundle

class RegionBottomDialog : BottomSheetDialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RegionAdapter
    private lateinit var editText: EditText
    private lateinit var cleanView: ImageView
    private lateinit var cancelView: TextView
    /**
     * Scoped to the activity, so the dialog shares state with the activity's other users of
     * ChatViewModel; lazy delays the lookup until the fragment is attached.
     */
    private val viewModel: ChatViewModel by lazy { ViewModelProvider(requireActivity())[ChatViewModel::class.java] }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.bottom_dialog_region, container, false)
        return root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses the full display height in pixels; assigning layoutParams back makes the view
        // request a layout with the new height.
        view.layoutParams.height = Resources.getSystem().displayMetrics.heightPixels
        view.layoutParams = view.layoutParams

        // Order matters: views must exist before listeners touch the lateinit fields, and the
        // search result is reset before observing so the first emission reflects the reset.
        setupWindow()
        initViews(view)
        setupListeners()
        viewModel.resetSearchResult()
        observeCountries()
    }

    private fun setupWindow() {
        try {
            // Runs once the dialog is shown, when the view is attached to its container;
            // exceptions are only printed.
            requireDialog().setOnShowListener {
                try {
                    (requireView().parent as ViewGroup).setBackgroundColor(Color.TRANSPARENT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            requireDialog().window!!.apply {
                // Pads left, right and bottom by the system-bar insets but not the top, and
                // returns CONSUMED so the insets are not passed on; on an exception nothing is
                // padded but the insets are still consumed.
                ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
                    try {
                        val inset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        view.setPadding(inset.left, 0, inset.right, inset.bottom)
                        WindowInsetsCompat.CONSUMED
                    } catch (e: Exception) {
                        WindowInsetsCompat.CONSUMED
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViews(root: View) {
        cancelView = root.findViewById(R.id.region_cancel)
        cleanView = root.findViewById(R.id.region_clean)
        editText = root.findViewById(R.id.chat_edit_text)
        recyclerView = root.findViewById(R.id.region_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = RegionAdapter(viewLifecycleOwner)
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        cancelView.setOnClickListener {
            dismiss()
        }

        // Acts like backspace: with text abc and the cursor at 3 it leaves ab; with the cursor at
        // 0 nothing is deleted.
        cleanView.setOnClickListener {
            if (editText.text.isNotEmpty()) {
                val index = editText.selectionStart
                if (index > 0) {
                    editText.text.delete(index - 1, index)
                }
            }
        }

        editText.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Fires after every edit, including deletions from the clear button, so each change
            // triggers a search with the whole current text; a null Editable is ignored.
            override fun afterTextChanged(s: Editable?) {
                s?: return
                viewModel.search(s.toString())
            }

        })

        adapter.setOnItemClick {
            // The sheet closes only when selectCountry returns true; otherwise it stays open.
            if (viewModel.selectCountry(it)) {
                dismiss()
            }
        }
    }

    private fun observeCountries() {
        // Tied to the view lifecycle, so updates stop when the view is destroyed; each emission
        // goes through the adapter's background diff.
        viewModel.countryList.observe(viewLifecycleOwner) { adapter.setData(it) }
    }
}
