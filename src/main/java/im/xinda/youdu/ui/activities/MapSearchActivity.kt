/*
 * Shows a search box in the toolbar and turns each submitted query into an asynchronous AMap
 * input-tips request for the city taken from the launching intent. onCreateOptionsMenu builds and
 * styles the SearchView, toggles its clear button and hides the keyboard when focus leaves. search
 * stores the last query, so a rebuilt menu can put it back in the box.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.SearchView
import android.text.Selection
import android.text.Spannable
import android.view.Menu
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView

import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.UiStyleHelper

class MapSearchActivity: BaseActivity() {
    private var city: String? = null
    private var query = ""

    private lateinit var searchView: SearchView

    override fun getContentViewId(): Int = R.layout.activity_setting
    /**
     * Returns false once a non-null city extra is stored. Returns true when the intent or the
     * extra is missing.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        if (intent != null) {
            val stringExtra = intent.getStringExtra("city")
            if (stringExtra != null) {
                city = stringExtra
                return false
            }
        }
        return true
    }

    override fun findViewsId() {
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.search)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun loadDataAndBindListeners() {
    }

    override fun initSecondaryIfOvermuch() {
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val item = menu.findItem(R.id.actionSearch)
        val search = item.actionView as SearchView
        search.isIconified = false

        UiStyleHelper.styleSearchView(this, search)

        val sv = search.findViewById<AutoCompleteTextView>(R.id.search_src_text)

        val closeButton = search.findViewById<ImageView>(R.id.search_close_btn)

        sv.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    AppUtils.hideSoftInput(this@MapSearchActivity, v)
                }
            }
        }

        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                search.clearFocus()
                search(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The clear button is visible only while the box has text, and clearing the box
                // hides it again through this same callback.
                closeButton.visibility = if (newText.isNotEmpty()) View.VISIBLE else View.GONE
                return true
            }
        })

        closeButton.visibility = View.GONE
        closeButton.setOnClickListener { sv.setText("") }

        searchView = search

        // When a query was already submitted, the menu refills the box with it, drops focus and
        // places the cursor after the last character.
        if (query.isNotEmpty()) {
            search.clearFocus()
            sv.setText(query)
            Selection.setSelection(sv.text as Spannable, query.length)
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun search(query: String) {
        this.query = query
        // An empty submission still overwrites the stored query but sends no request.
        if (this.query.isEmpty()) {
            return
        }
        // cityLimit false lets tips come from outside the given city as well.
        val location = Inputtips(this, InputtipsQuery(query, city).apply { cityLimit = false })
        location.setInputtipsListener(Inputtips.InputtipsListener { _, _ -> })
        location.requestInputtipsAsyn()
    }
}
