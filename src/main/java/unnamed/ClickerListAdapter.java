/*
 * Lists clicker lecture entries, where each item's viewType field selects a full row or a bare
 * placeholder view. Only type 0 items that are PopQuizLectureItem, bound to a ClickerViewHolder,
 * get filled: unit name, a clicker-use label, professor, a yes/no status label, location and a
 * start~end range. Binding writes checkingState back onto the item when its checkingStateValue is
 * set, so showing a row changes the list item. A row click passes the position, the item's
 * viewType and the item to the listener if one is set.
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

public class ClickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //커스텀 아이템 클릭 리스너 인터페이스 정의
    public interface ClickerItemClickListener {
        /**
         * item is the PopQuizLectureItem bound to the row, passed as its SelectionInfo type.
         */
        void onItemClick(int position, int viewType, SelectionInfo item);
    }
    //데이터 source
    private ArrayList<SelectionInfo> items;
    private Context context;
    /**
     * Looked up at click time, so it may be set or replaced after rows are bound; null means
     * clicks do nothing.
     */
    private ClickerItemClickListener listener;

    //커스텀 클릭 리스너 설정
    public void setListener (ClickerItemClickListener listener){
        this.listener = listener;
    }

    //데이터 source 설정
    public ClickerListAdapter(Context context, ArrayList<SelectionInfo> items) {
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
        // Any non-zero type gets an empty View with no content.
        if(viewType==0){
             View normalView = infater.inflate(R.layout.clicker_list_cell,null);
             // Inflating with a null parent drops the XML root's layout attributes, so full width
             // and content height are set here.
             normalView.setLayoutParams(emptyLayoutParam);
             return new ClickerViewHolder(normalView);
        }else{
            return new EmptyViewHolder(new View(context));
        }
    }

    //리스트 내의 아이템이 어떤 타입인지를 리턴
    @Override
    public int getItemViewType(int position) {

        if(items!=null)
        {
            // The view type is the item's own viewType field, not its index in the list. 0 selects
            // the full row and any other value selects the empty holder.
            return items.get(position).viewType;
        }else{
            return super.getItemViewType(position);
        }

    }

    //리사이클러뷰가 ViewHolder를 연결해야할 때 마다 호출됨
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int position) {
        
        if(items!=null) {
            // A row failing any of the three checks is not rebound and keeps its previous
            // contents.
            if((getItemViewType(position)==0) && ((v instanceof ClickerViewHolder)&&items.get(position) instanceof PopQuizLectureItem)){

                final ClickerViewHolder holder = (ClickerViewHolder)v;
                final PopQuizLectureItem item = (PopQuizLectureItem)items.get(position);

                holder.unitNameText.setText(item.unitName);

                //clicker 사용 체크 사용
                if(!TextUtils.isEmpty(item.checkingStateValue)){
                    // A non-empty checkingStateValue sets checkingState to 1 before the label is
                    // built from it; an empty value leaves checkingState as it was and shows the
                    // "no" string instead.
                    item.checkingState = 1; //clicker checking 사용
                    holder.checkingStateText.setText(AppUtils.getCheckingText(context, item.checkingState));
                }else{
                    holder.checkingStateText.setText(context.getString(R.string.attend_use_yn_no));
                }

                holder.profNameText.setText(item.profName);
                // "y" and "Y" both give the use-yes label; any other value, including an empty
                // string, gives the use-no label.
                holder.checkStatusText.setText(item.statusFlag.toUpperCase().equalsIgnoreCase("Y")? context.getString(R.string.attend_use_y):context.getString(R.string.attend_use_n));

                holder.locationText.setText(item.location);
                // Joins the two values with "~", so "09:00" and "10:30" show as "09:00~10:30".
                holder.timeRangeText.setText(item.startTime+"~"+item.endTime);

                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null) {
                            // position is the one from this bind, while the viewType is read from
                            // the list when the click happens.
                            listener.onItemClick(position, items.get(position).viewType, item);
                        }
                    }
                });

            }
        }

    }


    //실제로 리스트 뷰에 값들이 보여질 영역의 뷰홀더
    class  ClickerViewHolder extends EmptyViewHolder{

        public LinearLayout rowLayout;
        public TextView unitNameText;
        public TextView checkingStateText;//해당 class의 clicker checking 사용여부
        public TextView profNameText;
        public TextView checkStatusText;
        public TextView locationText;
        public TextView timeRangeText;

        /**
         * Extends EmptyViewHolder so both holder kinds share one base; instanceof in the bind step
         * tells them apart.
         */
        public ClickerViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.clicker_row_ll);
            unitNameText = view.findViewById(R.id.clicker_lecture_unit_name_tv);
            checkingStateText = view.findViewById(R.id.clicker_use_checking_state_tv);
            profNameText = view.findViewById(R.id.clicker_prof_name_tv);
            checkStatusText = view.findViewById(R.id.clicker_check_status_tv);
            locationText = view.findViewById(R.id.clicker_lecture_location_tv);
            timeRangeText = view.findViewById(R.id.clicker_lecture_time_range_tv);
        }
    }

    //아이템이 없는 빈 공간에 대응하는 뷰홀더
    class EmptyViewHolder extends RecyclerView.ViewHolder{

        /**
         * Holds the bare placeholder View; no data is bound to it.
         */
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

}
