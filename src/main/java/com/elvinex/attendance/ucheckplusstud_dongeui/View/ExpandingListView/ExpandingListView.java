/*
 * Toggles a row's detail block in place. The click listener set in init turns the list position
 * into an adapter position and calls toggleRow. toggleRow reads and flips the row's state through
 * the adapter and, when the row opens, schedules a scroll. getExpandableAdapter unwraps the
 * adapter that ListView may have wrapped. The adapter given to setAdapter must implement both
 * ListAdapter and ExpandableAdapter for toggling to work.
 */
package com.elvinex.attendance.ucheckplusstud_dongeui.View.ExpandingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 행을 그 자리에서 펼치는 ListView. 행을 누르면 그 행의 상세 블록이 열리고, 다시 누르면 닫힌다.
 * 펼침 상태는 어댑터가 가지고 있으며(ExpandableAdapter), 이 뷰는 누른 행을 어댑터에 알리고
 * 열린 행이 화면에 보이도록 스크롤만 한다.
 */
public class ExpandingListView extends ListView {

    /**
     * 펼칠 수 있는 행을 가진 어댑터. position 은 어댑터 기준(머리 행 제외) 위치이다.
     */
    public interface ExpandableAdapter {
        /** 이 행이 상세 블록을 가지는지 */
        boolean isExpandable(int position);

        /** 이 행이 지금 펼쳐져 있는지 */
        boolean isExpanded(int position);

        /** 행을 펼치거나 접는다 (어댑터가 목록을 다시 그린다). */
        void setExpanded(int position, boolean expanded);
    }

    public ExpandingListView(Context context) {
        super(context);
        init();
    }

    public ExpandingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header count makes a header click negative and a footer click at
                // least the adapter count, so toggleRow rejects both.
                toggleRow(position - getHeaderViewsCount());
            }
        });
    }

    /**
     * 행 하나를 펼치거나 접는다. 펼칠 수 없는 행이면 아무것도 하지 않는다.
     *
     * @param position 어댑터 기준 위치 (머리 행 제외)
     * @return 누른 뒤 그 행이 펼쳐져 있으면 true
     */
    public boolean toggleRow(int position) {
        ExpandableAdapter adapter = getExpandableAdapter();
        // getAdapterCount returns 0 when the adapter is not a ListAdapter. Such an adapter can
        // never be toggled, even if it implements ExpandableAdapter.
        if (adapter == null || position < 0 || position >= getAdapterCount() || !adapter.isExpandable(position)) {
            return false;
        }
        boolean expand = !adapter.isExpanded(position);
        adapter.setExpanded(position, expand);
        if (expand) {
            // 열린 상세 블록이 화면 아래로 잘리지 않게 그 행까지 스크롤한다.
            final int listPosition = position + getHeaderViewsCount();
            // post defers the visibility check to a later turn of the UI thread instead of reading
            // the visible range inside the click handler.
            post(new Runnable() {
                @Override
                public void run() {
                    // A row equal to the last visible position counts as off screen. For example,
                    // with list rows 3 to 9 visible, opening row 9 still scrolls, but opening row
                    // 5 does not. listPosition includes the headers.
                    if (listPosition >= getLastVisiblePosition() || listPosition < getFirstVisiblePosition()) {
                        smoothScrollToPosition(listPosition);
                    }
                }
            });
        }
        return expand;
    }

    private int getAdapterCount() {
        ExpandableAdapter adapter = getExpandableAdapter();
        return adapter instanceof ListAdapter ? ((ListAdapter) adapter).getCount() : 0;
    }

    /**
     * setAdapter 로 준 어댑터가 ExpandableAdapter 이면 그것을 (머리 행이 있어 감싸졌으면 감싼 안쪽을) 돌려준다.
     */
    private ExpandableAdapter getExpandableAdapter() {
        ListAdapter adapter = getAdapter();
        // Adding header or footer views makes ListView wrap the adapter, so the inner adapter is
        // checked instead.
        if (adapter instanceof android.widget.WrapperListAdapter) {
            adapter = ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof ExpandableAdapter) {
            return (ExpandableAdapter) adapter;
        }
        return null;
    }
}
