/*
 * Lays out permission record groups as rows: each group shows an icon-and-title row, then a row
 * with its record list, and an expanded group gets a time header row before those two.
 * headerPositions holds the header rows in ascending order, and binary searches over it turn a row
 * position into a view type and a group index. A data set observer rebuilds that list, so
 * notifyDataSetChanged must follow any change to the groups or their expansion.
 */
package recordlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oplus.securitypermission.R;

import com.coui.appcompat.imageview.COUIRoundImageView;
import com.valberen.securitypermission.permissionrecord.view.CusListView;

import java.util.ArrayList;
import java.util.List;

import permissionrecord2.PermissionRecordGroup;

/**
 * 功能描述:
 * 按应用分组显示记录：应用图标与名称、记录列表、时间标题
 */
public class GroupedRecordAdapter extends ListBaseAdapter<PermissionRecordGroup> {

    private Context context3;
    private ItemClickListener callback;
    /**
     * Ascending row positions of the time headers, one per expanded group.
     */
    private List<Integer> headerPositions = new ArrayList<>();

    public GroupedRecordAdapter(Context context, List<PermissionRecordGroup> records){
        super(context, records);
        context3 = context;
        buildHeaderPositions();
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                headerPositions.clear();
                buildHeaderPositions();
            }
        });
    }

    @Override
    public int getCount() {
        // Two rows per group plus one header per expanded group; three groups with the first and
        // last expanded give 8.
        int count = items.size() * 2;
        for (PermissionRecordGroup item: items){
            if (item.isExpanded()){
                count++;
            }
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 3;//0: icon, label; 1: list; 2: time
    }

    public void buildHeaderPositions() {
        // Appends without clearing, so headerPositions must be empty first, as the observer makes
        // it. For groups [expanded, collapsed, expanded] headers land at 0 and 5: group 0 uses
        // rows 0 to 2, group 1 rows 3 and 4, group 2 rows 5 to 7.
        int pos = 0;
        for (int i = 0; i < items.size(); i++) {
            PermissionRecordGroup group = items.get(i);
            if (group.isExpanded()){
                headerPositions.add(pos++);
            }
            pos += 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int low = 0;
        int high = headerPositions.size();
        while (low < high) {
            int mid = (low + high) / 2;
            int headerPosition = headerPositions.get(mid);
            if (headerPosition == position) {
                return 2;//time
            } else if (headerPosition > position) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        // After the search low counts the headers before position; removing them leaves
        // alternating icon and list rows. With headers at 0 and 5, row 6 gives offset 5, an icon
        // row, and row 7 gives 6, a list row.
        int offset = position + 1 - low;
        return offset % 2 == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        if (type == 0){
            view = getItemView(position, convertView, parent);
        }else if (type == 1){
            view = getAppListView(position, convertView, parent);
        }else if (type == 2){
            view = getTimeHeaderView(position, convertView, parent);
        }
        return view;
    }

    private View getTimeHeaderView(int position, View convertView, ViewGroup parent) {
        View view;
        TimeHolder holder;
        if (convertView == null){
            view = LayoutInflater.from(context3).inflate(R.layout.record_time_header, null);
            holder = new TimeHolder(view);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (TimeHolder) view.getTag();
        }
        PermissionRecordGroup group = getRecord(position);
        holder.timeView.setText(group.getTimeText());
        // Only the first row gets the start margin set here.
        if (position == 0){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.timeView.getLayoutParams();
            params.setMargins(context3.getResources().getDimensionPixelOffset(R.dimen.list_item_margin_start), 0, 0, 0);
            holder.timeView.setLayoutParams(params);
        }
        // Headers take no clicks.
        holder.timeView.setOnClickListener(null);
        return view;
    }

    class TimeHolder{
        TextView timeView;

        public TimeHolder(View view){
            timeView = (TextView) view.findViewById(R.id.time);
        }
    }

    private View getAppListView(int position, View convertView, ViewGroup parent){
        View view;
        AppListHolder holder;
        if (convertView == null){
            view = LayoutInflater.from(context3).inflate(R.layout.record_app_list_item, null);
            holder = new AppListHolder(view);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (AppListHolder) view.getTag();
        }
        PermissionRecordGroup group = getRecord(position);
        holder.listView.setList(group.getRecords());
        // The list view gets the group index, not the row position.
        holder.listView.setIndex(getRecordIndex(position));
        holder.listView.setCallBack(callback);
        // Hidden, keeping its space, only for a lone group with at most one record.
        boolean isShowDivider = items.size() > 1 || group.getRecords().size() > 1;
        holder.divider.setVisibility(isShowDivider ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    public PermissionRecordGroup getRecord(int position){
        int index = getRecordIndex(position);
        // A negative index is clamped to 0 before indexing items.
        if (index < 0){
            index = 0;
        }
        return items.get(index);
    }

    public int getRecordIndex(int position){
        int low = 0;
        int high = headerPositions.size();
        while (low < high){
            int middle = (low + high) / 2;
            int headerPosition = headerPositions.get(middle);
            if (headerPosition == position){
                // A header found at search index middle has middle headers before it; row 5 with
                // headers at 0 and 5 gives (5 - 1) / 2 = 2.
                return (position - middle) / 2;
            } else if (headerPosition > position) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        // Otherwise low headers precede the row; row 4 with headers at 0 and 5 gives (4 - 1) / 2 =
        // 1.
        return (position - low) / 2;
    }

    class AppListHolder {
        CusListView listView;
        View divider;

        public AppListHolder(View view){
            listView = (CusListView) view.findViewById(R.id.record_list);
            divider = view.findViewById(R.id.list_divider);
        }
    }

    private View getItemView(int position, View view, ViewGroup parent){
        View item;
        ItemHolder holder;
        if (view == null){
            item = LayoutInflater.from(context3).inflate(R.layout.record_app_item, null);
            holder = new ItemHolder(item);
            item.setTag(holder);
        }else {
            item = view;
            holder = (ItemHolder) item.getTag();
        }
        PermissionRecordGroup group = getRecord(position);
        holder.iconView.setImageDrawable(group.getIcon());
        holder.labelView.setText(group.getTitle());
        return item;
    }

    class ItemHolder{
        COUIRoundImageView iconView;
        TextView labelView;

        public ItemHolder(View view){
            iconView = (COUIRoundImageView) view.findViewById(R.id.record_app_icon);
            labelView = (TextView) view.findViewById(R.id.record_app_label);
        }
    }

    /**
     * Passed to each list view when its row is bound, so rows bound earlier keep the previous
     * callback.
     */
    public void setCallback(ItemClickListener callback){
        this.callback = callback;
    }
}
