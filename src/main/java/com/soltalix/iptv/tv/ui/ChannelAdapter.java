/*
 * Feeds a RecyclerView with channel rows and reports clicks on them. setChannels replaces the
 * adapter's own list and redraws everything. Each bound row shows a zero-padded channel number,
 * name, category and logo, grows slightly while focused, and on click passes the channel, its
 * current position and the adapter's full list to the listener.
 */
package com.soltalix.iptv.tv.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soltalix.iptv.tv.R;
import com.soltalix.iptv.tv.api.ChannelItem;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * Owned by the adapter; getChannels and click callbacks hand out this same live list, not a
     * copy.
     */
    private final List<ChannelItem> channels = new ArrayList<>();
    private OnChannelClickListener listener;

    public interface OnChannelClickListener {
        void onChannelClick(ChannelItem channel, int position, List<ChannelItem> allChannels);
    }

    public void setOnChannelClickListener(OnChannelClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument just empties the list.
     */
    public void setChannels(List<ChannelItem> items) {
        channels.clear();
        if (items != null) channels.addAll(items);
        notifyDataSetChanged();
    }

    public List<ChannelItem> getChannels() {
        return channels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChannelItem item = channels.get(position);

        // Pads to at least two digits: 5 gives "CH 05", 123 gives "CH 123".
        holder.txtChannelNum.setText(String.format("CH %02d", item.getChannelNumber()));
        holder.txtChannelName.setText(item.getName());
        holder.txtCategoryBadge.setText(item.getCategoryName());

        // load logo
        ImageLoader.getInstance().displayImage(item.getLogoUrl(), holder.imgLogo, R.drawable.ic_launcher);

        // Set on every bind because holders are recycled between rows; focus scales the row 4%
        // over 150 ms and lifts its elevation, and losing focus undoes both.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.04f).scaleY(1.04f).setDuration(150).start();
                v.setElevation(8f);
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                v.setElevation(0f);
            }
        });

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Position is read when the click happens rather than when the row was bound,
                // while the item is the one captured at bind time.
                listener.onChannelClick(item, holder.getAdapterPosition(), channels);
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Looks up the row's child views once so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;
        TextView txtChannelNum;
        TextView txtChannelName;
        TextView txtCategoryBadge;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            txtChannelNum = itemView.findViewById(R.id.txtChannelNumber);
            txtChannelName = itemView.findViewById(R.id.txtChannelName);
            txtCategoryBadge = itemView.findViewById(R.id.txtCategoryBadge);
        }
    }
}
