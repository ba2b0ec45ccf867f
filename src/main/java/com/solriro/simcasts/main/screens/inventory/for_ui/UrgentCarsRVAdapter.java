/*
 * Shows a numbered plain-text list of cars, one TextView per row, from an array given once at
 * construction. Each non-null entry becomes its 1-based position, year/make/model and a dollar
 * starting bid with thousands grouping. A null entry shows the numbered noDataExplainedForDebug
 * string instead.
 */
package com.solriro.simcasts.main.screens.inventory.for_ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.utils.U;

import java.util.Locale;

public class UrgentCarsRVAdapter extends RecyclerView.Adapter<UrgentCarsRVAdapter.ViewHolder> {

    private static final String CN = "UrgentCarsRVAdapter";


    @NonNull private LayoutInflater layoutInflater;
    /**
     * getItemCount reads the length directly, so the array must not be null.
     */
    @NonNull private CarData[] carDataArray;

    public UrgentCarsRVAdapter(@NonNull Context context, @NonNull CarData[] carDataArray) {
        layoutInflater = LayoutInflater.from(context);
        this.carDataArray = carDataArray;
    }


    @Override
    public int getItemCount() {
        return carDataArray.length;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_for_urgency_recycler, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String text;
        // For position 0 and a starting bid of 15000 the text reads "1) <year make model> -
        // $15,000".
        if(carDataArray[position] != null) {
            String startingBidStr = String.format((Locale.ROOT.toString().isEmpty() ? Locale.US : Locale.ROOT), "%,d", carDataArray[position].getStartingBid());
            text = String.valueOf(position + 1) + ") " + U.getYearMakeModel(carDataArray[position]) + " - " + "$" + startingBidStr;
        } else
            text = String.valueOf(position + 1) + ") " + layoutInflater.getContext().getString(R.string.noDataExplainedForDebug);
        holder.tvItem.setText(text);
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvItem;

        private ViewHolder(@NonNull View view) {
            super(view);
            tvItem = view.findViewById(R.id.tvItem);
        }
    }

}
