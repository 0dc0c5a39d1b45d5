// Stand-in for the QuickAction popup library: a popup window at the anchor lists the items in the
// order added, icon and title; a tap calls the listener with that item's position and id, then closes.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
    private final Context context;
    private final LinearLayout list;
    private PopupWindow window;
    private OnActionItemClickListener listener;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public QuickAction(Context context) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
    }

    public void addActionItem(final ActionItem item) {
        final int pos = list.getChildCount();
        TextView row = new TextView(context);
        row.setText(item.title);
        row.setTextColor(Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(24, 24, 48, 24);
        row.setCompoundDrawablePadding(16);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, item.actionId);
                }
                window.dismiss();
            }
        });
        list.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        if (window == null) {
            window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setOutsideTouchable(true);
        }
        window.showAsDropDown(anchor);
    }
}
