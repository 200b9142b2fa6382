/*
 * Lists special lecture entries, where each item's viewType field picks a full row or a bare
 * placeholder view. onBindViewHolder fills a SpecialViewingViewHolder only for type 0 items that
 * are SpecialLectureViewingItem. It sets professor, an open, limited or unknown status label
 * parsed from a numeric code, location, a start~end time, unit name and a dashed date built from
 * the first eight characters of the date field. A row click hands the bound item to the listener.
 * The adapter keeps the list it is given and reads from it for counts, types and clicks.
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
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture.SpecialLectureItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_SpecialLecture.SpecialLectureViewingItem;

import java.util.ArrayList;

public class SpecialLectureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    //커스텀 아이템 클릭 리스너 인터페이스 정의
    public interface SpecialItemClickListener {
        /**
         * position comes from the bind; viewType is the item's field, read from the list at click
         * time.
         */
        void onItemClick(int position, int viewType, SpecialLectureItem item);
    }

    //데이터 source
    private ArrayList<SpecialLectureItem> items;
    private Context context;
    /**
     * Read when a row is clicked, so setting it after binding still works; with null, clicks do
     * nothing.
     */
    private SpecialItemClickListener listener;

    //커스텀 클릭 리스너 설정
    public void setListener (SpecialItemClickListener listener){
        this.listener = listener;
    }


    //데이터 source 설정
    public SpecialLectureAdapter(Context context, ArrayList<SpecialLectureItem> items) {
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

         // Any non-zero type gets an empty View that shows nothing.
         if(viewType==0){
             View normalView = infater.inflate(R.layout.special_viewing_row_cell,null);
             // The row is inflated without a parent, which discards the root's XML layout
             // attributes, so width and height are set here.
             normalView.setLayoutParams(emptyLayoutParam);
             return new SpecialViewingViewHolder(normalView);
        }else{
            return new EmptyViewHolder(new View(context));
        }

    }


    //리스트 내의 아이템이 어떤 타입인지를 리턴
    @Override
    public int getItemViewType(int position) {
        if(items!=null) {
            // Returns the item's own viewType field; onCreateViewHolder only tells 0 from any
            // other value.
            return items.get(position).viewType;
        } else {
            return super.getItemViewType(position);
        }
    }

    //리사이클러뷰가 ViewHolder를 연결해야할 때 마다 호출됨
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int position) {

        if(items != null) {
            // If any check fails the holder is left untouched and keeps what it last showed.
            if((getItemViewType(position)==0) && ((v instanceof SpecialViewingViewHolder)&&items.get(position) instanceof SpecialLectureViewingItem)){

                final SpecialViewingViewHolder holder = (SpecialViewingViewHolder) v;
                final SpecialLectureViewingItem item = (SpecialLectureViewingItem)items.get(position);

                holder.profNameText.setText(item.profName);
                // Only digit-only codes are parsed: "01" parses to 1 and reads as open, while "-1"
                // or "A" fails isDigitsOnly and shows the unknown label.
                if (!TextUtils.isEmpty(item.statusCode) && TextUtils.isDigitsOnly(item.statusCode)) {
                    int statusCodeVal = Integer.parseInt(item.statusCode);
                    switch (statusCodeVal) {
                        case 1: //open
                            holder.checkStatusText.setText(context.getString(R.string.attend_special_open));
                            break;
                        case 2: // limited
                            holder.checkStatusText.setText(context.getString(R.string.attend_special_limited));
                            break;
                        // Digit codes other than 1 and 2, such as 0 or 3, also show the unknown
                        // label.
                        default:
                            holder.checkStatusText.setText(context.getString(R.string.unknown_status_type_string));
                            break;
                    }
                }else {
                   holder.checkStatusText.setText(context.getString(R.string.unknown_status_type_string));
               }

                holder.locationText.setText(item.location);
                // Joined with "~", so a start of "09:00" and an end of "10:30" show "09:00~10:30".
                holder.timeRangeText.setText(item.startTime+"~"+item.endTime);
                holder.unitNameText.setText(item.unitName);

                //date 데이터의 앞 8자리(yyyyMMdd)만 yyyy-MM-dd 로 가공
                String processSpecialDateString;
                // Only the length is checked, not that the characters are digits; "12345678"
                // becomes "1234-56-78", and anything after the eighth character is dropped.
                if(!TextUtils.isEmpty(item.date) && item.date.length()>=8){
                    String spYear = item.date.substring(0,4);
                    String spMonth = item.date.substring(4,6);
                    String spDay = item.date.substring(6,8);
                    processSpecialDateString = spYear+"-"+spMonth+"-"+spDay;
                    holder.specialDateText.setText(processSpecialDateString);
                }else {
                    // A null or shorter date shows nothing, so a reused holder drops the date it
                    // last showed.
                    holder.specialDateText.setText("");
                }

                //해당 뷰 클릭 시 이벤트 등록
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null) {
                            // Sends the item captured at bind time together with the position from
                            // that bind.
                            listener.onItemClick(position, items.get(position).viewType, item);
                        }
                    }
                });

            }

        }



    }

    //실제로 리스트 뷰에 값들이 보여질 영역의 뷰홀더
    class SpecialViewingViewHolder extends EmptyViewHolder{

        public LinearLayout rowLayout;
        public TextView unitNameText;
        public TextView specialDateText;
        public TextView profNameText;
        public TextView checkStatusText;
        public TextView locationText;
        public TextView timeRangeText;

        /**
         * Extends EmptyViewHolder so both holder kinds share a base class that instanceof can tell
         * apart during binding.
         */
        public SpecialViewingViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.special_viewing_row_ll);
            unitNameText = view.findViewById(R.id.special_viewing_lecture_unit_name_tv);
            specialDateText = view.findViewById(R.id.special_viewing_special_date_tv);
            profNameText = view.findViewById(R.id.special_viewing_prof_name_tv);
            checkStatusText = view.findViewById(R.id.special_viewing_check_status_tv);
            locationText = view.findViewById(R.id.special_viewing_lecture_location_tv);
            timeRangeText = view.findViewById(R.id.special_viewing_lecture_time_range_tv);
        }
    }


    //아이템이 없는 빈 공간에 대응하는 뷰홀더
    class EmptyViewHolder extends RecyclerView.ViewHolder{

        /**
         * Wraps the bare View made for non-zero types; nothing is bound to it.
         */
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

}
