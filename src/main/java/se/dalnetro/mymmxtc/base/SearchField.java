/*
 * Filters a list as the user types in an EditText: after each change every item is tested with the
 * SearchComparator, and the result goes to its onSearchComplete. Losing focus hides the keyboard
 * through Core.
 */
package se.dalnetro.mymmxtc.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class SearchField<T> {

    /**
     * setList swaps this reference, and the next text change filters the new list; nothing is
     * re-filtered at once.
     */
    private List<T> list;

    public SearchField(final EditText field, List<T> list, final SearchComparator comparator) {
        this.list = list;
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The whole current text is used, so each edit re-filters the full list from
                // scratch.
                String token = field.getText().toString();
                List<T> matched = new ArrayList<>();
                for (T item : SearchField.this.list) {
                    if (comparator.matchesSearch(token, item)) {
                        matched.add(item);
                    }
                }
                // An empty field passes the unfiltered list itself, the same reference, instead of
                // the matches computed above.
                comparator.onSearchComplete(token == null || token.length() <= 0 ? SearchField.this.list : matched);
            }
        });
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    Core.getInstance().hideKeyBoard();
                }
            }
        });
    }

    public void setList(List<T> list) {
        this.list = list;
    }

}
