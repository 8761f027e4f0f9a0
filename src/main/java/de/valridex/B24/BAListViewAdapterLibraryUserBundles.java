/*
 * Shows the saved library/user pairs as list rows with the library name, account id and personal
 * name, each with a delete button. Deleting asks for confirmation in a BADialog. On yes, the pair
 * is removed from persistent storage through BASettings and from this adapter's in-memory list,
 * and then the view refreshes. New rows come through addEntry, which posts to the UI thread and
 * skips a pair already present with the same library id and user id. The context must be an
 * Activity, because inflation and the thread hand-off cast it.
 */
package de.valridex.B24;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

class BAListViewAdapterLibraryUserBundles extends BaseAdapter {

    private final ArrayList<BALibraryUserBundle> mItemList = new ArrayList<>();
    private final Context m_Context;
    /**
     * A BASettings on the same context, used only to delete the stored pair when a row's delete is
     * confirmed.
     */
    private final BASettings mSettings;

    BAListViewAdapterLibraryUserBundles(Context context) {
        m_Context = context;
        mSettings = new BASettings(context);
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
        BALibraryBundleItemHolder holder;
        if (convertView == null) {
            convertView = ((Activity) m_Context).getLayoutInflater().inflate(R.layout.listview_bundles_item_row, parent, false);
            holder = new BALibraryBundleItemHolder();
            holder.tvLibName = convertView.findViewById(R.id.tvBundleLibName);
            holder.tvUserId = convertView.findViewById(R.id.tvBundleUserId);
            holder.tvUserName = convertView.findViewById(R.id.tvBundleUserName);
            // The view with this id is assigned to an ImageButton field, so the layout must
            // provide an ImageButton or a subclass there.
            holder.btnDelete = convertView.findViewById(R.id.tvBundleDelete);
            convertView.setTag(holder);
        } else {
            holder = (BALibraryBundleItemHolder) convertView.getTag();
        }

        final BALibraryUserBundle item = mItemList.get(position);
        if (item != null) {
            holder.tvLibName.setText(item.getLibrary().getCustomerName());
            holder.tvUserId.setText("Konto: " + item.getUser().getUserId());
            holder.tvUserName.setText(item.getUser().getPersonalName());

            // The listener is replaced on every bind, so a recycled row always deletes the pair it
            // currently shows, not the one it showed before.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BADialog dlg = new BADialog(m_Context, m_Context.getString(R.string.dlgTitleDeleteBundle),
                            m_Context.getString(R.string.dlgTextDeleteBundle), "Ja", "Nein");
                    dlg.setPositiveButtonOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Storage is updated first, then the in-memory list. mItemList.remove
                            // drops this same object, since BALibraryUserBundle defines no equals
                            // of its own. notifyDataSetChanged afterwards makes the row disappear.
                            mSettings.deleteLibraryUserBundle(item.getLibrary(), item.getUser());
                            mItemList.remove(item);
                            Toast toast = Toast.makeText(m_Context, "Ihre Anmeldedaten für die Bibliothek " +
                                    item.getLibrary().getCustomerName() + " wurden gelöscht", Toast.LENGTH_LONG);
                            toast.show();
                            dlg.dismiss();
                            notifyDataSetChanged();
                        }
                    });
                    dlg.setNegativeButtonOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
            });
        }
        return convertView;
    }

    public void addEntry(final BALibraryUserBundle entry) {
        Activity activity = (Activity)this.m_Context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check if item already exists
                boolean isItemInList = false;
                for (int i = 0; i < mItemList.size(); i++) {
                    BALibraryUserBundle item = mItemList.get(i);
                    // A pair counts as present only when both the library id and the user id
                    // match; the same user at another library, or another user at the same
                    // library, is still added.
                    if (item.getLibrary().getId() == entry.getLibrary().getId()
                            && item.getUser().getUserId().equals(entry.getUser().getUserId())) {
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

    private static class BALibraryBundleItemHolder {
        TextView tvLibName;
        TextView tvUserId;
        TextView tvUserName;
        ImageButton btnDelete;
    }
}
