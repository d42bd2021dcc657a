/*
 * Shows record groups as rows alternating between a group's record list and a date header: even
 * positions hold lists, odd positions hold the header of the following group, so the first group
 * has none. getRecord maps any row to its group, and the header text comes from that group's first
 * record.
 */
package recordlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oplus.securitypermission.R;

import com.valberen.securitypermission.permissionrecord.view.CusListView;

import java.util.List;

import permissionrecord2.PermissionRecordGroup;
import permissionrecord2.PermissionRecordItem;

public class RecordAdapter extends BaseAdapter {

    private Context context;
    private List<PermissionRecordGroup> records;
    private ItemClickListener callback;

    public RecordAdapter(Context context, List<PermissionRecordGroup> records){
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        // An empty list gives 0; with n groups there are n list rows and n-1 headers, for example
        // 3 gives 5.
        return records.isEmpty() ? 0 : records.size() * 2 - 1;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With three groups, rows 0, 2 and 4 are lists (type 0) and rows 1 and 3 are headers (type 1).
     */
    @Override
    public int getItemViewType(int position) {
        return position % 2 == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        if (type == 0){
            view = getListItemView(position, convertView, parent);
        }else if (type == 1){
            view = getTimeHeaderView(position, convertView, parent);
        }
        return view;
    }

    private View getTimeHeaderView(int position, View convertView, ViewGroup parent) {
        View view;
        TimeHeaderHolder holder;
        if (convertView == null){
            view = LayoutInflater.from(context).inflate(R.layout.record_time_header, null);
            holder = new TimeHeaderHolder(view);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (TimeHeaderHolder) view.getTag();
        }
        // The group must hold at least one record; an empty date hides the header with GONE, so it
        // takes no space.
        PermissionRecordItem item = getRecord(position).getRecord(0);
        if (TextUtils.isEmpty(item.getDateText())){
            holder.timeView.setVisibility(View.GONE);
        }else {
            holder.timeView.setVisibility(View.VISIBLE);
        }
        holder.timeView.setText(item.getDateText());
        holder.timeView.setOnClickListener(null);
        return view;
    }

    class TimeHeaderHolder{
        TextView timeView;

        public TimeHeaderHolder(View view){
            timeView = (TextView) view.findViewById(R.id.time);
        }
    }

    private View getListItemView(int position, View convertView, ViewGroup parent){
        View view;
        ListHolder holder;
        if (convertView == null){
            view = LayoutInflater.from(context).inflate(R.layout.record_list_item, null);
            holder = new ListHolder(view);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (ListHolder) view.getTag();
        }
        PermissionRecordGroup group = getRecord(position);
        holder.listView.setList(group.getRecords());
        // position / 2 is the group index, e.g. row 4 is group 2.
        holder.listView.setIndex(position / 2);
        holder.listView.setCallBack(callback);
        return view;
    }

    public PermissionRecordGroup getRecord(int position){
        // Row 0 maps to group 0, rows 1 and 2 to group 1, rows 3 and 4 to group 2, so a header and
        // the list after it share a group.
        return records.get((position + 1) / 2);
    }

    /**
     * Applied when list rows are bound, so it should be set before the list is shown.
     */
    public void setCallback(ItemClickListener callback){
        this.callback = callback;
    }

    class ListHolder{
        CusListView listView;

        public ListHolder(View view){
            listView = (CusListView) view.findViewById(R.id.record_list);
        }
    }
}
