/*
 * Backs a list view of library search results, showing each library's name, city and distance in
 * kilometres as a row. Entries arrive through addEntry, which queues the insert on the UI thread
 * and drops any library whose id is already listed. getView reuses row views through a holder
 * attached as the row's tag. The context must be an Activity, because both inflation and the
 * thread hand-off cast it.
 */
package de.valridex.B24;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class BAListViewAdapterLibraryResults extends BaseAdapter {

    /**
     * Changed only inside the Runnable posted by addEntry, so it is modified on the UI thread
     * where the list view reads it.
     */
    private final ArrayList<BALibrary> mItemList = new ArrayList<>();
    private final Context m_Context;


    BAListViewAdapterLibraryResults(Context context) {
        m_Context = context;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BALibraryItemHolder holder;
        // A new row is inflated and its three text views are looked up once and cached in a
        // holder; recycled rows take that holder from their tag instead of searching the view tree
        // again.
        if (convertView == null) {
            convertView = ((Activity) m_Context).getLayoutInflater().inflate(R.layout.listview_searchresults_item_row, parent, false);
            holder = new BALibraryItemHolder();
            holder.tvLibName = convertView.findViewById(R.id.tvLibName);
            holder.tvCityName = convertView.findViewById(R.id.tvCity);
            holder.tvDistance = convertView.findViewById(R.id.tvDistance);
            convertView.setTag(holder);
        } else {
            holder = (BALibraryItemHolder) convertView.getTag();
        }

        BALibrary library = mItemList.get(position);
        if (library != null) {
            holder.tvLibName.setText(library.getCustomerName());
            holder.tvCityName.setText(library.getCity());
            // A distance of exactly 0 is treated as unknown and not shown, also on a recycled row.
            if(library.getDistance() != 0) {
                // Formatted to two decimals in the device's default locale, so 3.456 becomes "3.46
                // km", or "3,46 km" in a German locale.
                holder.tvDistance.setText(String.format("%.2f", library.getDistance()) + " km");
            } else {
                holder.tvDistance.setText("");
            }
        }
        return convertView;
    }

    public void addEntry(final BALibrary entry) {
        Activity activity = (Activity)this.m_Context;
        // The duplicate check and the add run together in this Runnable, so calls from background
        // threads cannot interleave between checking and adding.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check if item already exists
                boolean isItemInList = false;
                for (int i = 0; i < mItemList.size(); i++) {
                    BALibrary library = mItemList.get(i);
                    if (library.getId() == entry.getId()) {
                        isItemInList = true;
                        break;
                    }
                }

                // Add new item if not exists
                if(!isItemInList) {
                    mItemList.add(entry);
                    notifyDataSetChanged();
                }
            }
        });
    }

    private static class BALibraryItemHolder {
        TextView tvLibName;
        TextView tvCityName;
        TextView tvDistance;
    }
}
