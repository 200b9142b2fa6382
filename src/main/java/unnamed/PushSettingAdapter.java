/*
 * Binds PushSettingItem entries to switch rows and keeps each item's value in step with its
 * switch. getItemViewType takes viewType from each item, and onCreateViewHolder inflates a switch
 * row for type 0. onBindViewHolder sets the title, description and checked state, then attaches
 * the change listener. The item list is shared by reference with the caller, so a value written on
 * a toggle is visible there at once, and the listener hears only real changes.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;

/**
 * Shows the push setting switches. A row of view type 0 that is a PushSettingSwitchItem gets the
 * push_setting_row layout (title, description, switch); every other entry renders as an empty
 * View. Toggling a switch writes "Y"/"N" into the item's value and then
 * calls the SwitchChangeListener.
 */
public class PushSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An item with viewType 0 that is not a PushSettingSwitchItem still gets a switch row, but
     * onBindViewHolder leaves that row unbound.
     */
    public static final int VIEW_TYPE_SWITCH = 0;

    //스위치 변경 리스너 인터페이스 정의
    public interface SwitchChangeListener {
        void onSwitchChanged(PushSettingSwitchItem item);
    }

    //데이터 source (프래그먼트의 목록을 그대로 쓴다)
    private ArrayList<PushSettingItem> items;
    private Context context;
    private SwitchChangeListener listener;

    public PushSettingAdapter(ArrayList<PushSettingItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setSwitchChangeListener(SwitchChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            return items.get(position).viewType;
        }
        // This line is only reached when items is null, and then getItemCount is 0, so no row is
        // created from it.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (viewType == VIEW_TYPE_SWITCH) {
            // Inflated with a null root like the other rows of the app, so the params are set here.
            View rowView = inflater.inflate(R.layout.push_setting_row, null);
            rowView.setLayoutParams(rowParams);
            return new SwitchViewHolder(rowView);
        } else {
            // Any other type gets a plain View that shows nothing.
            return new EmptyViewHolder(new View(context));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if (items == null) {
            return;
        }
        // Only the pairing of a switch holder with a switch item is filled; every other
        // combination is left as created.
        if (v instanceof SwitchViewHolder && items.get(position) instanceof PushSettingSwitchItem) {
            SwitchViewHolder holder = (SwitchViewHolder) v;
            final PushSettingSwitchItem item = (PushSettingSwitchItem) items.get(position);

            holder.titleText.setText(item.title);
            holder.descriptionText.setText(item.description);

            // The old listener is removed first, so setting the state of a reused row does not
            // report a change for the item it showed before.
            holder.itemSwitch.setOnCheckedChangeListener(null);
            // The match ignores case, so "Y" and "y" show checked, while "N", "" or null show
            // unchecked.
            holder.itemSwitch.setChecked("Y".equalsIgnoreCase(item.value));
            holder.itemSwitch.setContentDescription(item.title);
            holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Leaving early when the value already matches means the listener runs only
                    // when the stored value really changes. For example, a value of null, shown
                    // unchecked, becomes "Y" when the user turns the switch on.
                    String newValue = isChecked ? "Y" : "N";
                    if (newValue.equals(item.value)) {
                        return;
                    }
                    // The item is updated before the listener is called, so the listener reads the
                    // new value from the item.
                    item.value = newValue;
                    if (listener != null) {
                        listener.onSwitchChanged(item);
                    }
                }
            });
        }
    }

    //스위치 행의 뷰홀더
    class SwitchViewHolder extends EmptyViewHolder {

        public TextView titleText;
        public TextView descriptionText;
        public Switch itemSwitch;

        /**
         * The three views are looked up once per holder, so each bind only sets state and
         * listeners.
         */
        public SwitchViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.push_setting_title_tv);
            descriptionText = view.findViewById(R.id.push_setting_description_tv);
            itemSwitch = view.findViewById(R.id.push_setting_switch);
        }
    }

    //내용이 없는 행의 뷰홀더
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}
