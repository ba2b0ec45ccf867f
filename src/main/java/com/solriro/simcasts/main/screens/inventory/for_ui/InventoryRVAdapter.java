/*
 * Binds an array of CarData records to inventory list rows. Each row shows a circular photo loaded
 * through Glide from a URL built from the domain and vehicle id, an auction status icon, name, VIN
 * and stock text, reserve price, current bid, finish time and a highlight for the selected
 * vehicle. Callers push state through the setters (data, domain, selected id, price format), and
 * every bind reads that state again. None of the setters notifies the RecyclerView. Colors,
 * strings, month names and typefaces are resolved once in the constructor.
 */
package com.solriro.simcasts.main.screens.inventory.for_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.main.widgets.CustomFontCache;
import com.solriro.simcasts.utils.C;
import com.solriro.simcasts.utils.U;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class InventoryRVAdapter extends RecyclerView.Adapter<InventoryRVAdapter.ViewHolder> {

    private static final String CN = "InventoryRVAdapter";


    @NonNull private final LayoutInflater layoutInflater;
    /**
     * Null until setNewData is called; every reader here treats null as an empty list.
     */
    @Nullable private CarData[] carDataArray;
    @NonNull private final Transformation<Bitmap> bitmapTransformation;
    @NonNull private final RequestManager requestManager;
    /**
     * Defaults to 0 until set; binding treats C.WRONG_SELECTED_VEHICLE_ID as no row highlighted.
     */
    private int selectedVehicleId;
    /**
     * While null, the price headers keep whatever the layout gives them, and U.getCurrencyMarker
     * receives null.
     */
    @Nullable private String priceFormat;
    private int primaryTextColor, defaultTextColor, shadedTextColor;
    @NonNull private String stringAbsent, saleEnded;
    @NonNull private String[] monthShortNames;
    @NonNull private String reservePriceHeader, currentBidHeader;
    @NonNull private Typeface tfBold, tfRegular;

    public InventoryRVAdapter(@NonNull Context context) {
        layoutInflater = LayoutInflater.from(context);
        bitmapTransformation = new CropCircleTransformation(Glide.get(context).getBitmapPool());
        requestManager = Glide.with(context);
        primaryTextColor = ContextCompat.getColor(context, android.R.color.primary_text_light);
        defaultTextColor = ContextCompat.getColor(context, R.color.gray_9000);
        shadedTextColor = ContextCompat.getColor(context, R.color.gray_5000);
        stringAbsent = context.getString(R.string.absent);
        saleEnded = context.getString(R.string.saleEnded);
        monthShortNames = context.getResources().getStringArray(R.array.monthShortNames);

        // Tablet resources get the reservePrice/currentBid header strings and other devices the
        // ...2 variants, picked once for the adapter's life.
        boolean isTab = context.getResources().getBoolean(R.bool.isTab);
        if(isTab) {
            reservePriceHeader = context.getString(R.string.reservePrice);
            currentBidHeader = context.getString(R.string.currentBid);
        }
        else {
            reservePriceHeader = context.getString(R.string.reservePrice2);
            currentBidHeader = context.getString(R.string.currentBid2);
        }

        tfBold = CustomFontCache.getBoldTypeface(context);
        tfRegular = CustomFontCache.getRegularTypeface(context);
    }

    /**
     * A null or empty value here makes the next bind load the domain stored in the login
     * preferences and keep it in this field.
     */
    public void setDomain(@NonNull String domain) { this.domain = domain; }

    /**
     * Only swaps the reference, so rows already on screen keep their old binding until the adapter
     * is notified.
     */
    public void setNewData(@NonNull CarData[] carDataArray) {
        this.carDataArray = carDataArray;
    }
    public void setSelectedVehicleId(int id) { this.selectedVehicleId = id; }
    public void setPriceFormat(@NonNull String priceFormat) { this.priceFormat = priceFormat; }
    @Nullable public String getPriceFormat() { return priceFormat; }

    @NonNull
    public CarData[] getCarDataArray() { return carDataArray != null ? carDataArray : new CarData[0]; }

    /**
     * Linear scan that returns the first index with a matching vehicle id, or -1 when there is no
     * data or no match.
     */
    public int getPositionByVehicleId(int vehicleId) {
        if(carDataArray != null) {
            for(int i = 0; i < carDataArray.length; i++) {
                if(carDataArray[i].getVehicleId() == vehicleId)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Replaces, in place, every entry whose vehicle id matches, not just the first; does nothing
     * when no data is set and does not notify.
     */
    public void updateCarDataItem(@NonNull CarData carDataItem) {
        if(carDataArray == null) return;
        for (int i = 0; i < carDataArray.length; i++)
            if(carDataArray[i].getVehicleId() == carDataItem.getVehicleId())
                carDataArray[i] = carDataItem;
    }


    @Override
    public int getItemCount() {
        return carDataArray != null ? carDataArray.length : 0;
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_for_cars_recycler, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(carDataArray == null) return;
        CarData carDataItem = carDataArray[position];
        // A null entry returns early, so the recycled row keeps whatever it showed before.
        if (carDataItem == null) return;

        // fall back to the domain stored at login
        if (domain == null || domain.length() == 0)
            domain = holder.itemView.getContext().getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", Context.MODE_PRIVATE).getString("current user domain", "");
        // The URL is the domain, then /image/, the vehicle id and _w300.jpg.
        String picURL = "http://www." + domain + "/image/"
                + carDataItem.getVehicleId() + "_w300.jpg";
        // The round placeholder covers both loading and failure, and RESULT keeps the already
        // circle-cropped bitmap in the disk cache.
        requestManager
                .load(picURL)
                .bitmapTransform(bitmapTransformation)
                .placeholder(R.drawable.round_placeholder)
                .crossFade(C.CROSS_FADE_DURATION_MILLIS)
                .error(R.drawable.round_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.ivPicture);

        switch (carDataItem.getAuctionStatus()) {
            case C.AUCTION_STATUS_ACTIVE:
                holder.ivStatus.setImageResource(R.drawable.ic_i_green);
                break;
            case C.AUCTION_STATUS_WAIT:
                holder.ivStatus.setImageResource(R.drawable.ic_i_amber);
                break;
            default:
                // A recycled row must not keep the icon of the car it showed before.
                holder.ivStatus.setImageDrawable(null);
                break;
        }

        holder.tvCarName.setText(U.getYearMakeModel(carDataItem));
        holder.tvCarVIN.setText(carDataItem.getVin());
        holder.tvStockNumber.setText(U.hideNullIn(carDataItem.getStock()));

        // The same marker goes into both price headers below.
        String currencyMarker = U.getCurrencyMarker(priceFormat);
        int reservePrice = carDataItem.getReservePrice();
        // Zero shows the absent string; any other value is grouped, e.g. 12500 becomes 12,500.
        String reservePriceStr = reservePrice != 0 ?
                String.format((Locale.ROOT.toString().isEmpty() ? Locale.US : Locale.ROOT), "%,d", reservePrice) :
                stringAbsent;
        if(priceFormat != null)
            holder.tvReservePriceHeader.setText(reservePriceHeader + " (" + currencyMarker + "):");
        holder.tvReservePrice.setText(reservePriceStr);
        // Only positive prices are bold in the primary color, so a negative price is still printed
        // but shaded like an absent one.
        if(reservePrice > 0) {
            holder.tvReservePrice.setTextColor(primaryTextColor);
            holder.tvReservePrice.setTypeface(tfBold);
        } else {
            holder.tvReservePrice.setTextColor(shadedTextColor);
            holder.tvReservePrice.setTypeface(tfRegular);
        }

        int currentBid = carDataItem.getCurrentBid();
        // Zero reads "No Bids"; otherwise grouped like the reserve price.
        String currentBidStr = currentBid != 0 ?
                String.format((Locale.ROOT.toString().isEmpty() ? Locale.US : Locale.ROOT), "%,d", currentBid) :
                "No Bids";
        if(currentBid > 0) {
            holder.tvCurrentBid.setTextColor(Color.parseColor("#05b07c"));
            holder.tvCurrentBid.setTypeface(tfBold);
        } else {
            holder.tvCurrentBid.setTextColor(shadedTextColor);
            holder.tvCurrentBid.setTypeface(tfRegular);
        }

        if(priceFormat != null)
            holder.tvCurrentBidHeader.setText(currentBidHeader + " (" + currencyMarker + "):");
        holder.tvCurrentBid.setText(currentBidStr);

        int finishTime = carDataItem.getAuctionFinishTime();
        // Sold auctions show the sale-ended text. Otherwise getConvertedTime formats finishTime,
        // and it also returns sale-ended for values below 1.
        String remainTimeStr = carDataArray[position].getAuctionStatus() == C.AUCTION_STATUS_SOLD ?
                saleEnded : getConvertedTime(finishTime);
        holder.tvRemainingTime.setText(remainTimeStr);
        // Seconds since the epoch, to match finishTime. Times already past give a negative
        // remainder and so also turn red.
        long now = System.currentTimeMillis() / 1000L;
        long remainSecs = finishTime - now;
        if(remainSecs <= C.TEN_MINUTES_BY_SECONDS)
            holder.tvRemainingTime.setTextColor(Color.rgb(C.RED_VALUE, 0, 0));
        else
            holder.tvRemainingTime.setTextColor(defaultTextColor);

        // Every bind sets the background explicitly so a recycled row drops a highlight it had for
        // another car.
        if (selectedVehicleId == C.WRONG_SELECTED_VEHICLE_ID || carDataItem.getVehicleId() != selectedVehicleId) {
            holder.itemView.setBackgroundResource(android.R.color.transparent);
        } else {
            holder.itemView.setBackgroundResource(R.color.selectedItem);
        }
    }

    @NonNull
    private String getConvertedTime(int secsUtc) {
        if(secsUtc < 1) return saleEnded;
        Date date = new Date(secsUtc*1000L);

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // am pm convert
        String am_pm = hour >= 12 ? " PM" : " AM";
        if (hour > 12) {
            hour -= 12;
        } else if (hour == 0) {
            hour = 12;
        }

        StringBuilder sb = new StringBuilder();
        // Calendar.MONTH runs 0 to 11, so the resource array needs at least twelve entries.
        sb.append(monthShortNames[month]);
        sb.append(" ");
        sb.append(day);
        sb.append(",");
        sb.append(" ");
        sb.append(year);
        // Two spaces separate the year from the time.
        sb.append(" ");
        sb.append(" ");
        sb.append(hour);
        sb.append(":");
        // Pads single-digit minutes, so 7 prints as 07.
        sb.append(minute < 10 ? "0" : "");
        sb.append(minute);
        sb.append(am_pm);

        return sb.toString();
    }

    /**
     * Looks up the row's views once per inflated layout so binding does no findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivPicture, ivStatus;
        private TextView tvCarName, tvCarVIN, tvStockNumber, tvReservePrice,
                tvCurrentBid, tvRemainingTime, tvCurrentBidHeader, tvReservePriceHeader;

        private ViewHolder(View view) {
            super(view);
            ivPicture = view.findViewById(R.id.ivItemPicture);
            ivStatus = view.findViewById(R.id.ivAuctionStatus);
            tvCarName = view.findViewById(R.id.tvCarName);
            tvCarVIN = view.findViewById(R.id.tvCarVIN);
            tvStockNumber = view.findViewById(R.id.tvStockNumber);
            tvReservePrice = view.findViewById(R.id.tvReservePrice);
            tvCurrentBid = view.findViewById(R.id.tvCurrentBid);
            tvRemainingTime = view.findViewById(R.id.tvFinishDate);
            tvCurrentBidHeader = view.findViewById(R.id.tvCurrentBidHeader);
            tvReservePriceHeader = view.findViewById(R.id.tvReservePriceHeader);
        }
    }

    /**
     * Either set through setDomain or filled in from login preferences during the first bind that
     * finds it empty.
     */
    @Nullable private String domain;
}
