/*
 * Binds a list of IndexedItem entries to RecyclerView rows for pop quiz answers. getItemViewType
 * takes each KeyValueItem's own viewType. onCreateViewHolder inflates a real row only for type 0
 * and a bare View otherwise, and onBindViewHolder fills the time and memo and wires the tap. The
 * adapter holds the caller's ArrayList by reference, so the caller edits that list and then calls
 * a notify method. The listener is read when a row is tapped, so it may be set before or after
 * binding.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.util.ArrayList;

/**
 * Shows the pop quiz answers of one lecture. A KeyValueItem whose viewType is 0 gets the
 * popquiz_insert_row layout: the time (key, "HH:mm:ss") and the memo (value); every other entry
 * renders as an empty View. A row tap reports (view type, row position, item).
 */
public class PopQuizInsertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries that are not KeyValueItem get -1, and any KeyValueItem whose viewType is not 0 also
     * falls to the empty holder.
     */
    public static final int VIEW_TYPE_ROW = 0;
    private static final int VIEW_TYPE_EMPTY = -1;

    //커스텀 아이템 클릭 리스너 인터페이스 정의
    public interface OnItemClickListener {
        void onItemClick(int viewType, int position, IndexedItem item);
    }

    //데이터 source (프래그먼트의 목록을 그대로 쓴다)
    private ArrayList<IndexedItem> items;
    private Context context;
    private OnItemClickListener listener;

    public PopQuizInsertAdapter(Context context, ArrayList<IndexedItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // KeyValueItem.viewType is the view type (0 = a time/memo row)
    @Override
    public int getItemViewType(int position) {
        // This needs no null check on items: when items is null, getItemCount returns 0, so no
        // position is ever asked for.
        IndexedItem item = items.get(position);
        if (item instanceof KeyValueItem) {
            return ((KeyValueItem) item).viewType;
        }
        return VIEW_TYPE_EMPTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (viewType == VIEW_TYPE_ROW) {
            // Inflating with a null root drops the layout's own root params, so the next line sets
            // full width and wrap-content height.
            View rowView = inflater.inflate(R.layout.popquiz_insert_row, null);
            rowView.setLayoutParams(rowParams);
            return new RowViewHolder(rowView);
        } else {
            // Any type other than 0 gets a plain View with no content or listener.
            return new EmptyViewHolder(new View(context));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, int position) {
        if (items == null) {
            return;
        }
        // A row is filled only when the holder is a RowViewHolder and the entry is a KeyValueItem;
        // any other pairing is left unbound.
        if (v instanceof RowViewHolder && items.get(position) instanceof KeyValueItem) {
            RowViewHolder holder = (RowViewHolder) v;
            final KeyValueItem item = (KeyValueItem) items.get(position);

            // A null key or value is shown as empty text.
            holder.timeText.setText(item.key != null ? item.key : "");
            holder.memoText.setText(item.value != null ? item.value : "");

            // Each bind replaces the previous click listener, so a recycled row always reports the
            // item it currently shows.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when tapped, so it stays right after the list changes.
                    int currentPosition = v.getAdapterPosition();
                    if (listener != null && currentPosition != RecyclerView.NO_POSITION) {
                        // Passes the item captured at bind time; its viewType is the one that
                        // chose this row layout.
                        listener.onItemClick(item.viewType, currentPosition, item);
                    }
                }
            });
        }
    }

    //시간, 메모 행의 뷰홀더
    class RowViewHolder extends EmptyViewHolder {

        public LinearLayout rowLayout;
        public TextView timeText;
        public TextView memoText;

        /**
         * Looks up the three views once per holder, so binding only sets text and the listener.
         * Extending EmptyViewHolder gives both holder kinds one base type.
         */
        public RowViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.popquiz_row_ll);
            timeText = view.findViewById(R.id.popquiz_row_time_tv);
            memoText = view.findViewById(R.id.popquiz_row_memo_tv);
        }
    }

    //내용이 없는 행의 뷰홀더
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}
