/*
 * Stand-in for the Android support library's LinearLayoutManager, which no registry here serves:
 * scrolls the RecyclerView stand-in to a row and reports its first fully visible row.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Puts the row at the top, unlike the library's minimal scroll.
                    if (position >= 0 && position < recyclerView.rows.getChildCount()) {
                        recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int index = 0; index < recyclerView.rows.getChildCount(); index++) {
                View row = recyclerView.rows.getChildAt(index);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return index;
                }
            }
        }
        return -1;
    }
}
