/*
 * Vertical LinearLayout that shows every adapter item at once, each wrapped in its own vertical
 * LinearLayout, between an optional header and footer. Header and footer must be set before
 * setAdapter, which clears all children, re-adds header then footer, and calls notifyChange to
 * append the item wrappers. notifyChange adds only positions beyond the items already shown, so it
 * suits an adapter that only grows.
 */
package nl.telvavo.android.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class CustomListView extends LinearLayout {

    private BaseAdapter adapter;

    private MyOnItemClickListener onItemClickListener;

    boolean footerViewAttached = true;

    private View headerview, footerview;

    public CustomListView(Context context) {
        super(context);
        initAttr(null);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
    }

    public void notifyChange() {

        int startHere = 0;

        // Counts the item wrappers already present by leaving out header and footer; with both set
        // and five children, three items exist and the loop starts at position 3.
        if (headerview != null && footerview != null) {
            startHere = getChildCount() - 2;
        } else if (headerview != null) {
            startHere = getChildCount() - 1;
        } else if (footerview != null) {
            startHere = getChildCount() - 1;
        } else {
            startHere = getChildCount();
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Requires a non-null adapter. When the count does not exceed the items already shown,
        // nothing is added.
        for (int i = startHere; i < adapter.getCount(); i++) {
            // index is final so the click listener can capture it. It also sets the insert
            // position: with a header and k items shown, position k goes in at k + 1, just before
            // the footer, which stays last.
            final int index = i;
            final LinearLayout layout = new LinearLayout(getContext());
            layout.setLayoutParams(params);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Each view is built fresh, with no convertView and no parent.
            View v = adapter.getView(i, null, null);

            // The listener sits on the item view but reports the wrapper layout and the captured
            // position.
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(CustomListView.this,
                                layout, index, adapter.getItem(index));
                        Log.e("asd","asda");
                    }
                }
            });


            layout.addView(v);

            // Items go after the header view, when there is one
            this.addView(layout, headerview != null ? index + 1 : index);

        }
    }


    public void initAttr(AttributeSet attrs) {

        setOrientation(LinearLayout.VERTICAL);
    }

    public void initFooterView(View v) {
        footerview = v;
    }

    public void initHeaderView(View v) {
        headerview = v;
    }


    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        this.removeAllViews();
        if (headerview != null) {
            this.addView(headerview);
        }
        if (footerview != null) {
            this.addView(footerview);
        }
        notifyChange();
    }

    public void setOnItemClickListener(MyOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface MyOnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position, Object data);
    }
}
