/*
 * Binds ServerEntry items to rows of the item_server layout. Each getView call reuses or inflates
 * a row, reads the entry at that position through getItem, then sets the name, the players text
 * and a tint on the status icon.
 */
package app.launcher.core.tabs.servers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zennetec.launcher.R;

import java.util.ArrayList;

/**
 * Shows each server as a row with its name, players and online state.
 */
public final class ServerListAdapter extends ArrayAdapter<ServerEntry> {
    public ServerListAdapter(Context context, ArrayList<ServerEntry> servers) {
        super(context, R.layout.item_server, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Every view in it is set again below, so nothing from the
        // server it showed before stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_server, parent, false);
        // The status icon keeps its drawable and only gets a color filter. That color comes from
        // color_online or color_offline, chosen by isOnline alone.
        ServerEntry server = getItem(position);
        AppCompatTextView name = row.findViewById(R.id.item_server_name);
        // A server that has not answered yet has no name: its address stands in
        name.setText(server.getName().isEmpty() ? server.getAddress() : server.getName());
        ((AppCompatTextView) row.findViewById(R.id.item_server_players)).setText(server.getPlayers());
        ((AppCompatImageView) row.findViewById(R.id.item_server_online)).setColorFilter(ContextCompat.getColor(getContext(),
                server.isOnline() ? R.color.color_online : R.color.color_offline));
        return row;
    }
}
