/*
 * Backs the ExpandingListView of today's lectures from one list of SelectableItem that mixes
 * lecture rows (AttendanceItem) with other rows. getItemViewType, isEnabled and getView all branch
 * on the same instanceof test, so only lecture rows get a view holder, can be tapped or can be
 * expanded. Expansion state lives in expandedItem: the list view calls setExpanded, which records
 * the item, redraws and then tells the listener, and getView shows the detail block only for that
 * item. The detail buttons forward to the ItemListener the host sets, and taps are dropped while
 * none is set.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.View.ExpandingListView.ExpandingListView;

import java.util.ArrayList;

/**
 * 오늘의 수업 목록 어댑터 (출석체크 탭, ExpandingListView).
 * 강의 행: 과목명, 시간("09:00 ~ 10:15"), 강의실, 출석 상태. 행을 누르면 그 자리에서 상세 블록이 열리고
 * (한 번에 한 행만), 상세 블록의 "출석체크"(attendType 1) / "중간 출석체크"(attendType 2) 버튼이
 * ItemListener.onAttendClick 을 부른다. 행이 열릴 때 ItemListener.onLectureOpen 을 부른다.
 * AttendanceItem 이 아닌 행(구분 행)은 빈 행으로 보이며 누를 수 없다.
 */
public class AttendanceAdapter extends BaseAdapter implements ExpandingListView.ExpandableAdapter {

    private static final int VIEW_TYPE_LECTURE = 0;
    private static final int VIEW_TYPE_OTHER = 1;

    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes appear after
     * notifyDataSetChanged; a null argument becomes an empty list, so getCount returns 0 instead
     * of failing.
     */
    private ArrayList<SelectableItem> lectures;
    /**
     * Optional; every callback checks it for null, so with no listener set, opens and button taps
     * are silently ignored.
     */
    private ItemListener itemListener;

    /** 지금 펼쳐진 강의 (없으면 null). 위치가 아닌 항목으로 기억해서 목록이 바뀌어도 유지된다. */
    private AttendanceItem expandedItem;

    public AttendanceAdapter(Context context, ArrayList<SelectableItem> lectures) {
        this.context = context;
        this.lectures = lectures != null ? lectures : new ArrayList<SelectableItem>();
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public int getCount() {
        return lectures.size();
    }

    @Override
    public SelectableItem getItem(int position) {
        return lectures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list view recycle lecture rows and blank rows separately; this must
        // match the two values getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return lectures.get(position) instanceof AttendanceItem ? VIEW_TYPE_LECTURE : VIEW_TYPE_OTHER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list view ask isEnabled for each row, which is what keeps non-lecture
        // rows from being tapped.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The bounds check lets isExpandable, isExpanded and setExpanded pass any position, for
        // example -1 or getCount(), and just get false.
        return position >= 0 && position < lectures.size() && lectures.get(position) instanceof AttendanceItem;
    }

    /////////////////////////	펼침 상태	/////////////////////////

    @Override
    public boolean isExpandable(int position) {
        return isEnabled(position);
    }

    @Override
    public boolean isExpanded(int position) {
        // Compared by identity, so the row stays expanded only while that same AttendanceItem
        // instance is still in the list.
        return expandedItem != null && isEnabled(position) && lectures.get(position) == expandedItem;
    }

    /**
     * 행을 펼치거나 접는다. 펼치면 앞서 펼쳐진 행은 접히고 onLectureOpen 이 불린다.
     */
    @Override
    public void setExpanded(int position, boolean expanded) {
        if (!isEnabled(position)) {
            return;
        }
        AttendanceItem item = (AttendanceItem) lectures.get(position);
        if (expanded) {
            // Replacing expandedItem collapses whichever row was open, which keeps at most one row
            // open; the redraw happens before onLectureOpen, so the listener already sees the new
            // state.
            expandedItem = item;
            notifyDataSetChanged();
            if (itemListener != null) {
                itemListener.onLectureOpen(item);
            }
        } else {
            // Collapsing a row that is not the open one leaves expandedItem untouched.
            if (expandedItem == item) {
                expandedItem = null;
            }
            notifyDataSetChanged();
        }
    }

    /////////////////////////	행 그리기	/////////////////////////

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectableItem selectable = lectures.get(position);
        if (!(selectable instanceof AttendanceItem)) {
            // 구분 행: 보여 줄 내용이 없으므로 빈 뷰
            if (convertView == null || getHolder(convertView) != null) {
                convertView = new View(context);
            }
            return convertView;
        }

        // Any convertView without a ViewHolder tag, including null or a blank view from a
        // non-lecture row, is discarded and a new row is inflated.
        ViewHolder holder = getHolder(convertView);
        if (holder == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.attendance_list_row, parent, false);
            holder = new ViewHolder();
            holder.lectureNameText = (TextView) convertView.findViewById(R.id.attendance_row_lecture_name_tv);
            holder.timeText = (TextView) convertView.findViewById(R.id.attendance_row_time_tv);
            holder.roomText = (TextView) convertView.findViewById(R.id.attendance_row_room_tv);
            holder.stateText = (TextView) convertView.findViewById(R.id.attendance_row_state_tv);
            holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.attendance_row_detail_ll);
            holder.firstAttendButton = (Button) convertView.findViewById(R.id.attendance_row_first_btn);
            holder.halfAttendButton = (Button) convertView.findViewById(R.id.attendance_row_half_btn);
            convertView.setTag(holder);
        }

        final AttendanceItem item = (AttendanceItem) selectable;
        holder.lectureNameText.setText(TextUtils.isEmpty(item.lectureName) ? "" : item.lectureName);
        holder.timeText.setText(getTimeRange(item));
        // The room name is preferred; an empty name falls back to roomCode, and a null code falls
        // back to an empty string.
        holder.roomText.setText(!TextUtils.isEmpty(item.roomName) ? item.roomName : (item.roomCode == null ? "" : item.roomCode));
        holder.stateText.setText(getStateText(item));

        // Set on every bind because a recycled row may still be showing the detail block of a
        // different lecture.
        holder.detailLayout.setVisibility(item == expandedItem ? View.VISIBLE : View.GONE);
        // The listeners are replaced on each bind so that a recycled row's buttons act on the item
        // captured here, not on the lecture it showed before.
        holder.firstAttendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onAttendClick(1, item);
                }
            }
        });
        holder.halfAttendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onAttendClick(2, item);
                }
            }
        });
        return convertView;
    }

    private ViewHolder getHolder(View view) {
        if (view != null && view.getTag() instanceof ViewHolder) {
            return (ViewHolder) view.getTag();
        }
        return null;
    }

    /**
     * "HH:mm ~ HH:mm" (초가 붙어 있으면 뗀다)
     */
    private String getTimeRange(AttendanceItem item) {
        // When both times are empty the result is " ~ ".
        return shortTime(item.startTime) + " ~ " + shortTime(item.endTime);
    }

    private String shortTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        // Example: "09:00:00" splits into three parts and becomes "09:00"; "0900" has no colon,
        // gives one part and is returned unchanged.
        String[] parts = time.split(":");
        if (parts.length >= 2) {
            return parts[0] + ":" + parts[1];
        }
        return time;
    }

    /**
     * 휴강(강의 타입 3, 6)은 휴강, 출석 상태가 없으면 "미출석", 있으면 그 상태의 이름
     * (AppUtils.getAttendTypeName).
     */
    private String getStateText(AttendanceItem item) {
        // This check runs before attendStatus is read, so these lecture types show the type-5 name
        // whatever status the server sent.
        if (item.lectureType == 3 || item.lectureType == 6) {
            return AppUtils.getAttendTypeName(context, 5);
        }
        String state;
        // A status such as "3" is parsed and named; an empty or non-numeric value such as "N"
        // shows the none string instead of reaching parseInt.
        if (TextUtils.isEmpty(item.attendStatus) || !TextUtils.isDigitsOnly(item.attendStatus)) {
            state = context.getString(R.string.attendance_row_state_none);
        } else {
            state = AppUtils.getAttendTypeName(context, Integer.parseInt(item.attendStatus));
        }
        return state;
    }

    private static class ViewHolder {
        TextView lectureNameText;
        TextView timeText;
        TextView roomText;
        TextView stateText;
        LinearLayout detailLayout;
        Button firstAttendButton;
        Button halfAttendButton;
    }

    public interface ItemListener {
        /** 강의 행이 펼쳐졌다. */
        void onLectureOpen(AttendanceItem item);

        /** 상세 블록의 출석 버튼: attendType 1 출석체크, 2 중간 출석체크 */
        void onAttendClick(int attendType, AttendanceItem item);
    }
}
