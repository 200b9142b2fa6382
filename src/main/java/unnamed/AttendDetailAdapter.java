/*
 * Shows a list of attendance detail records, where each item's own viewType field picks either a
 * full row or a bare placeholder view. RecyclerView asks getItemViewType for the type,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder fills a row only when the
 * holder is an AttendDetailViewHolder and the item is an AttendLectureViewingDetailItem. Binding
 * splits the item's packed digit timestamp into a date and a time, and turns the attendance state
 * code into a label plus a left icon from getStateIcon. Binding also wires each row's click to the
 * listener. The constructor keeps a reference to the list it is given, and counts, types and
 * clicks all read from that list.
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
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_AttendViewingDetailItem.AttendViewingDetailItem;

import java.util.ArrayList;

public class AttendDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    //커스텀 아이템 클릭 리스너 인터페이스 정의
    public interface AttendDetailItemClickListener {
        /**
         * position is the adapter position from the bind; outViewType is the item's viewType
         * field, read from the list when the click happens.
         */
        void onItemClick(int position, int outViewType, AttendViewingDetailItem item);
    }

    //데이터 source
    private ArrayList<AttendViewingDetailItem> items;
    private Context context;
    /**
     * Read when a row is clicked, not when it is bound, so a listener set after binding still
     * receives clicks; null means clicks are ignored.
     */
    private AttendDetailItemClickListener listener;

    //커스텀 클릭 리스너 설정
    public void setListener (AttendDetailItemClickListener listener){
        this.listener = listener;
    }

    //데이터 source 설정
    public AttendDetailAdapter(Context context, ArrayList<AttendViewingDetailItem> items) {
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

        // Only type 0 gets the detail row; any other value gets an empty View with no content.
        if(viewType==0) {
            View normalView = infater.inflate(R.layout.special_viewing_detail_row_cell, null);
            // The row is inflated with a null parent, so the root's layout attributes from the XML
            // are dropped; these params restore full width and content height.
            normalView.setLayoutParams(emptyLayoutParam);
            return new AttendDetailViewHolder(normalView);
        }else{
            return new EmptyViewHolder(new View(context));
        }
    }


    //리스트 내의 아이템이 어떤 타입인지를 리턴
    @Override
    public int getItemViewType(int position) {
        if(items!=null) {
            // The type is the item's viewType field, so items with equal values share recycled
            // holders.
            return items.get(position).viewType;
        } else {
            return super.getItemViewType(position);
        }
    }

    //리사이클러뷰가 ViewHolder를 연결해야할 때 마다 호출됨
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int position) {

        if(items != null) {
            // All three checks must pass; a type 0 row whose item is another subclass of
            // AttendViewingDetailItem is not rebound and keeps what its views showed before.
            if((getItemViewType(position)==0) && ((v instanceof AttendDetailViewHolder)&&items.get(position) instanceof AttendLectureViewingDetailItem)){

                final AttendDetailViewHolder holder = (AttendDetailViewHolder) v;
                final AttendLectureViewingDetailItem item = (AttendLectureViewingDetailItem)items.get(position);

                //date + time 은 yyyyMMddHHmmss 식으로 붙어 있으므로 잘라줘야 함
                if(!TextUtils.isEmpty(item.dateTime) && TextUtils.isDigitsOnly(item.dateTime)){
                    // With a digit-only value such as "12345678901234", characters 0–3, 4–5 and
                    // 6–7 give "1234/56/78", and the next check turns characters 8–13 into
                    // "90:12:34".
                    if(item.dateTime.length()>=8){
                        String dateTagString;
                        String yearParse = item.dateTime.substring(0,4);
                        String monthParse = item.dateTime.substring(4,6);
                        String dateParse = item.dateTime.substring(6,8);
                        dateTagString = yearParse+"/"+monthParse+"/"+dateParse;
                        holder.dayOfWeekText.setText(dateTagString);
                    }else {
                        holder.dayOfWeekText.setText("-");
                    }

                    // A digit-only value of 8 to 13 characters shows the date but "-" for the
                    // time.
                    if(item.dateTime.length()>=14){
                        String timeTagString;
                        String hourParse = item.dateTime.substring(8,10);
                        String minuteParse = item.dateTime.substring(10,12);
                        String secondParse = item.dateTime.substring(12,14);
                        timeTagString = hourParse+":"+minuteParse+":"+secondParse;
                        holder.timeText.setText(timeTagString);
                    }else {
                        holder.timeText.setText("-");
                    }
                }else {
                    // An empty value or one with any non-digit shows "-" in both fields, so a
                    // recycled row never keeps an earlier timestamp.
                    holder.dayOfWeekText.setText("-");
                    holder.timeText.setText("-");
                }

                //상태값 예외처리
                if(!TextUtils.isEmpty(item.attendState)){
                    String attendStateString = "";
                    // Codes "1" to "4" pick a label; any other non-empty code, such as "5", leaves
                    // the label empty while getStateIcon still supplies an icon.
                    if(item.attendState.equals("1")) {
                        attendStateString = context.getString(R.string.attend_viewing_detail_subj_attended);
                    }else if (item.attendState.equals("2")){
                        attendStateString = context.getString(R.string.attend_viewing_detail_subj_lateness);
                    }else if (item.attendState.equals("3")){
                        attendStateString = context.getString(R.string.attend_viewing_detail_subj_early_leave);
                    }else if (item.attendState.equals("4")){
                        attendStateString = context.getString(R.string.attend_viewing_detail_subj_not_attended);
                    }

                    holder.attendStateText.setText(attendStateString);
                    int getStateDrawable = getStateIcon(item.attendState);
                    // getStateIcon returns 0 only for an empty state, which this branch excludes,
                    // so an icon is set for every non-empty code.
                    if(getStateDrawable != 0) {
                        holder.attendStateText.setCompoundDrawablesWithIntrinsicBounds(getStateDrawable, 0, 0, 0);
                    }
                }else {
                    holder.attendStateText.setText("");
                    // Clears both the label and the icon so a reused row does not show the state
                    // of its previous item.
                    holder.attendStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                //해당 뷰 클릭 시 이벤트 등록
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null) {
                            // The viewType is read from the list at click time, while item is the
                            // object captured during this bind.
                            listener.onItemClick(position, items.get(position).viewType, item);
                        }
                    }
                });

            }

        }



    }

    //각 출석 사항에 따른 textdrawableleft 추출
    private int getStateIcon(String attendState){
        // Starts as the absence icon, so any non-empty code outside "1" to "5" falls back to it.
        int stateIconImage = R.drawable.ic_absence;
        if(TextUtils.isEmpty(attendState)){
            return 0;
        }

        // For these single-digit codes equalsIgnoreCase matches exactly what equals would.
        if("1".equalsIgnoreCase(attendState)){
            stateIconImage = R.drawable.ic_attendance;
        }else if("2".equalsIgnoreCase(attendState)){
            stateIconImage = R.drawable.ic_late;
        }else if("3".equalsIgnoreCase(attendState)) {
            stateIconImage = R.drawable.ic_earlyleave;
        }else if("4".equalsIgnoreCase(attendState)) {
            stateIconImage = R.drawable.ic_absence;
        }else if("5".equalsIgnoreCase(attendState)) {
            stateIconImage = R.drawable.ic_rest_lecture;
        }

        return stateIconImage;
    }

    //실제로 리스트 뷰에 값들이 보여질 영역의 뷰홀더
    class AttendDetailViewHolder extends EmptyViewHolder{

        public LinearLayout rowLayout;
        public TextView dayOfWeekText;
        public TextView timeText;
        public TextView attendStateText;

        /**
         * Extends EmptyViewHolder so both holder kinds share one base; the bind step tells them
         * apart with instanceof.
         */
        public AttendDetailViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.attend_viewing_detail_row_ll);
            dayOfWeekText = view.findViewById(R.id.attend_viewing_detail_day_of_week_tv);
            timeText = view.findViewById(R.id.attend_viewing_detail_time_tv);
            attendStateText = view.findViewById(R.id.attend_viewing_detail_attend_state_tv);
        }
    }


    //아이템이 없는 빈 공간에 대응하는 뷰홀더
    class EmptyViewHolder extends RecyclerView.ViewHolder{

        /**
         * Wraps the bare View made for non-zero types; nothing is ever bound to it.
         */
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

}
