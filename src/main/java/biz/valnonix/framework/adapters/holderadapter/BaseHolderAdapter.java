/*
 * Turns IHolderSource items into list rows. getView creates a holder by reflection only when no
 * recycled view is offered, keeps it as the view's tag, and on every call rebinds it with the
 * pre-set params and then the item. An item's holder id serves both as its view type and as the
 * index into the holder classes, so the two must agree.
 */
package biz.valnonix.framework.adapters.holderadapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows are IHolders. Each source item names its holder by getHolderID, an
 * index into the holder classes; a holder fills the view that getInflateView gives with its
 * layout, then binds every item of its type shown in that row.
 */
public class BaseHolderAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Class<? extends IHolder>> mHolderClasses;
    private final Object[] mListeners;
    private List<? extends IHolderSource> mSource;
    private Bundle mPreSetDataParams;

    public BaseHolderAdapter(Context context, List<? extends IHolderSource> source,
            List<Class<? extends IHolder>> holderClasses, Object... listeners) {
        mContext = context;
        // A null source becomes an empty list, so getCount and getItem never see null.
        mSource = source != null ? source : new ArrayList<IHolderSource>();
        mHolderClasses = holderClasses;
        mListeners = listeners;
    }

    public void updateSource(List<? extends IHolderSource> source) {
        mSource = source != null ? source : new ArrayList<IHolderSource>();
        notifyDataSetChanged();
    }

    /**
     * Handed to every holder before it binds an item.
     */
    public void setPreSetDataParams(Bundle params) {
        mPreSetDataParams = params;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSource.size();
    }

    @Override
    public IHolderSource getItem(int position) {
        return mSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Reports at least one type even with no holder classes, because a list adapter must
        // report one or more view types.
        return Math.max(1, mHolderClasses.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The id must lie between 0 and getViewTypeCount() - 1; with two holder classes only 0 and
        // 1 are valid.
        return getItem(position).getHolderID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IHolder holder;
        if (convertView == null) {
            try {
                // Needs a no-argument constructor. This instance only supplies the container and
                // layout; createHolder returns the holder that is kept.
                holder = mHolderClasses.get(getItemViewType(position)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ViewGroup view = holder.getInflateView(mContext);
            // With attachToRoot set to true, the layout goes inside the container from
            // getInflateView, and that container is the row returned.
            LayoutInflater.from(mContext).inflate(holder.getLayoutResourceID(), view, true);
            holder = holder.createHolder(view);
            holder.setListeners(mListeners);
            view.setTag(holder);
            convertView = view;
        } else {
            // A recycled view has the same type, so its tag is a holder of the right class.
            holder = (IHolder) convertView.getTag();
        }
        // Runs before every bind, recycled rows included; the params stay null until
        // setPreSetDataParams is called.
        holder.preSetData(mPreSetDataParams);
        holder.setData(getItem(position));
        return convertView;
    }
}
