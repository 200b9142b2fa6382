/*
 * Shows a timetable grouped by day. getItemViewType uses each item's level, and onCreateViewHolder
 * gives level 0 a row with a day tag and an inner container. onBindViewHolder fills that container
 * with one child row per lecture of the day. The tag text comes from AppUtils.getDayOfWeekText
 * applied to the day item's title. Each child row gets its own click listener, which reports the
 * day's position and level together with the lecture that was tapped, and child rows are built
 * anew on each bind rather than recycled.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.util.ArrayList;

/**
 * Each list row is a TimeTableDayItem for one day, and its children are rebuilt as child rows inside
 * that row on every bind. Only level 0 TimeTableDayItem entries are drawn this way; the rest render as
 * bare Views.
 */
public class TimeTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    //커스텀 아이템 클릭 리스너 인터페이스 정의
    public interface TimeTableItemClickListener {
        /**
         * position and viewType describe the day row holding the tapped child, while item is that
         * lecture child, not the day.
         */
        void onItemClick(int position, int viewType, TimeTableItem item);
    }

    //시간표를 위한 데이터 source
    private ArrayList<TimeTableItem> items;
    private Context context;
    /**
     * Checked at click time, so it may be set after binding; null makes child clicks do nothing.
     */
    private TimeTableItemClickListener listener;

    //커스텀 클릭 리스너 설정
    public void setListener (TimeTableItemClickListener listener){
        this.listener = listener;
    }

    //데이터 source 설정
    public TimeTableAdapter(Context context, ArrayList<TimeTableItem> items) {
        this.items = items;
        this.context = context;
    }

    //리스트의 크기를 결정
    @Override
    public int getItemCount() {
        return items.size();
    }

    //리사이클러뷰가 ViewHolder를 new해야 할 때마다 호출됨
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater infater = LayoutInflater.from(parent.getContext());
        //width 가 꽉 차고 높이는 내용에 맞춤
        LinearLayout.LayoutParams emptyLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

         // Only level 0 gets the day row; every other level gets an empty View.
         if(viewType==0){
             View normalView = infater.inflate(R.layout.time_table_row_cell,null);
             // Inflating with a null parent discards the root's XML layout attributes, so full
             // width and content height are set here.
             normalView.setLayoutParams(emptyLayoutParam);
             return new TimeTableViewHolder(normalView);
        }else{
            return new EmptyViewHolder(new View(context));
        }

    }


    //리스트 내의 아이템이 어떤 타입인지를 리턴
    @Override
    public int getItemViewType(int position) {
        if(items!=null) {
            // The type is the item's level field, unlike the other list adapters that read a
            // viewType field.
            return items.get(position).level;
        } else {
            return super.getItemViewType(position);
        }
    }

    //리사이클러뷰가 ViewHolder를 연결해야할 때 마다 호출됨
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int position) {

        if(items != null) {
            if((getItemViewType(position)==0) && ((v instanceof TimeTableViewHolder)&&items.get(position) instanceof TimeTableDayItem)){

                final TimeTableViewHolder holder = (TimeTableViewHolder) v;
                // The holder may be recycled from another day; clearing first keeps its old child
                // rows from piling up under the new ones.
                holder.innerContainerLayout.removeAllViews();
                final TimeTableDayItem dayItem = (TimeTableDayItem)items.get(position);

                //tag date text setting
                String dayTagResult = AppUtils.getDayOfWeekText(dayItem.title,context);
                holder.dayOfWeekTagText.setText(dayTagResult);

                // A day with no children shows only its tag above an empty container.
                for(int i = 0; i<dayItem.children.size(); i++) {
                    final TimeTableLectureItem item = dayItem.children.get(i);
                    // Each child row is inflated fresh with no parent, so a day with 5 lectures
                    // inflates 5 layouts on every bind.
                    View childRowView = LayoutInflater.from(context).inflate(R.layout.time_table_child_row_cell,null);
                    final TextView unitName = childRowView.findViewById(R.id.child_lecture_unit_tv);
                    final TextView profName = childRowView.findViewById(R.id.child_lecture_prof_tv);
                    final TextView locationName = childRowView.findViewById(R.id.child_lecture_location_tv);
                    final TextView timeRange = childRowView.findViewById(R.id.child_lecture_time_range_tv);
                    final LinearLayout childRowLayout = childRowView.findViewById(R.id.child_time_table_row_ll);

                    // An empty or null value shows "-" instead.
                    unitName.setText(!TextUtils.isEmpty(item.unitName)?item.unitName: "-");
                    profName.setText(!TextUtils.isEmpty(item.profName)?item.profName: "-");
                    locationName.setText(!TextUtils.isEmpty(item.location)?item.location: "-");
                    // This line has no "-" fallback; "09:00" and "10:30" show as "09:00~10:30".
                    timeRange.setText(item.startTime+"~"+item.endTime);
                    final int lastItemIndex = position;
                    childRowLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                // getItemViewType is evaluated when the click happens, so it gives
                                // the level of whatever item sits at that position then.
                                listener.onItemClick(lastItemIndex, getItemViewType(lastItemIndex), item );
                            }
                        }
                    });

                    holder.innerContainerLayout.addView(childRowView);
                }

            }

        }



    }

    //실제로 리스트 뷰에 값들이 보여질 영역의 뷰홀더
    class TimeTableViewHolder extends EmptyViewHolder{

        public LinearLayout rowLayout;
        public LinearLayout innerContainerLayout;
        public TextView dayOfWeekTagText;

        /**
         * Extends EmptyViewHolder so both holder kinds share a base class, and the bind step uses
         * instanceof to pick this one.
         */
        public TimeTableViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.time_table_row_ll);
            innerContainerLayout = view.findViewById(R.id.time_table_inner_contaner_ll);
            dayOfWeekTagText = view.findViewById(R.id.time_table_day_of_week_tag_tv);
        }
    }

    //시간표에서 아이템이 없는 빈 공간에 대응하는 뷰홀더
    class EmptyViewHolder extends RecyclerView.ViewHolder{

        /**
         * Holds the empty View made for non-zero levels; nothing is bound to it.
         */
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

}
