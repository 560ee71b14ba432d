package im.xinda.youdu.ui.activities;

import android.support.v7.widget.SearchView;
import android.view.View;

/**
 * The search field of the search screen: the keyboard's search key closes the keyboard, and the
 * clear button shows only while there is text. The search itself follows the text as it changes.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {

    private final SearchView searchView;
    private final View closeButton;

    public SearchQueryListener(SearchView searchView, View closeButton) {
        this.searchView = searchView;
        this.closeButton = closeButton;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        closeButton.setVisibility(newText == null || newText.isEmpty() ? View.GONE : View.VISIBLE);
        return true;
    }
}
