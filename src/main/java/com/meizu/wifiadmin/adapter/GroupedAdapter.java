package com.meizu.wifiadmin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of partitions, each an optional group (header) row followed by its items, in the
 * order they were added. A partition with no items shows nothing unless it was added with
 * showIfEmpty. Group rows are not clickable and getItem returns null for them.
 */
public abstract class GroupedAdapter extends BaseAdapter {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;

    private final Context context;
    private final List<Partition> partitions = new ArrayList<Partition>();

    private static class Partition {
        boolean showIfEmpty;
        boolean groupVisible;
        List<?> items;

        int groupRows() {
            return groupVisible && (showIfEmpty || items.size() > 0) ? 1 : 0;
        }
    }

    public GroupedAdapter(Context context) {
        this.context = context;
    }

    public void addPartition(boolean showIfEmpty, boolean groupVisible, List<?> items) {
        Partition partition = new Partition();
        partition.showIfEmpty = showIfEmpty;
        partition.groupVisible = groupVisible;
        partition.items = items;
        partitions.add(partition);
        notifyDataSetChanged();
    }

    public void setGroupItems(int partition, List<?> items) {
        partitions.get(partition).items = items;
        notifyDataSetChanged();
    }

    public boolean isGroupVisible(int partition) {
        return partitions.get(partition).groupVisible;
    }

    public void setGroupVisible(int partition, boolean visible) {
        partitions.get(partition).groupVisible = visible;
        notifyDataSetChanged();
    }

    protected abstract View newGroupView(Context context, int position, int partition, ViewGroup parent);

    protected abstract void bindGroupView(View view, Context context, int position, int partition);

    protected abstract View newChildView(Context context, int groupPos, int itemPos, Object item,
            int partitionPos, int itemPosInPartition, ViewGroup parent);

    protected abstract void bindChildView(View view, Context context, int groupPos, int itemPos,
            Object item, int partitionPos, int itemPosInPartition);

    @Override
    public int getCount() {
        int count = 0;
        for (Partition p : partitions) {
            count += p.groupRows() + p.items.size();
        }
        return count;
    }

    /**
     * {partition, index in partition (-1 for its group row), list position of its group row}
     * for a list position.
     */
    private int[] locate(int position) {
        int start = 0;
        for (int i = 0; i < partitions.size(); i++) {
            Partition p = partitions.get(i);
            int end = start + p.groupRows() + p.items.size();
            if (position < end) {
                return new int[] {i, position - start - p.groupRows(), start};
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : partitions.get(at[0]).items.get(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_CHILD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        View view = convertView;
        if (at[1] < 0) {
            if (view == null) {
                view = newGroupView(context, position, at[0], parent);
            }
            bindGroupView(view, context, position, at[0]);
            return view;
        }
        Object item = partitions.get(at[0]).items.get(at[1]);
        // A row animated away has been collapsed, so it is not reused.
        if (view == null || !(view.getTag() instanceof ItemViewHolder) || ((ItemViewHolder) view.getTag()).removed) {
            view = newChildView(context, at[2], position, item, at[0], at[1], parent);
            view.setTag(new ItemViewHolder(view));
        }
        bindChildView(view, context, at[2], position, item, at[0], at[1]);
        return view;
    }
}
