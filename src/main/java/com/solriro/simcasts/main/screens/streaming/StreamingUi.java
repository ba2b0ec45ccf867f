/*
 * Binds the streaming screen's views to the logic side. It looks up the widgets, sends clicks to
 * the LogicLink, and redraws the car, bid, watcher, timer, status and comment views when the logic
 * pushes new data. prepareAllViewsAndListeners must run after setLogicLink and before any other
 * update, because it finds every view, reads the initial message list from the logic link and
 * builds the wait and QR dialogs. setTextViewsFor stores the formatted prices and vehicle URL,
 * which later session updates, bid increases and the QR dialog reuse. Some setters switch to the
 * UI thread through the activity, while others touch views directly and expect to be called on it.
 */
package com.solriro.simcasts.main.screens.streaming;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.entities.UserMessage;
import com.solriro.simcasts.main.screens.streaming.for_ui.MessagesRVAdapter;
import com.solriro.simcasts.main.widgets.CircleWaveView;
import com.solriro.simcasts.utils.C;
import com.solriro.simcasts.utils.U;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.List;
import java.util.Locale;

/*
Responsibility:
— working with views
*/
class StreamingUi implements StreamingHub.UiLink, View.OnClickListener {
    private static final String CN = "StreamingUi";
    /**
     * ARGB strings with a 0x77 alpha. The first is the faded colour for a zero watcher count, the
     * second is the colour of the bid wave animation.
     */
    private final static String SEMI_BLACK = "#77000000";
    private final static String SEMI_WHITE = "#77FFFFFF";
    /**
     * Used only to post view changes through runOnUiThread from setters that may be called off the
     * UI thread.
     */
    private Activity activity;
    @NonNull
    private final View rootView;
    @NonNull
    private final Context rootContext;
    @NonNull
    private final LinearLayoutManager linearLayoutManager;
    @NonNull
    private final MessagesRVAdapter messagesRVAdapter;
    private TextView tvWatchersCount, tvAuctionFinishTime, tvAuctionStatus, tvDebugBitrate, tvDebugVehicleId, tvNext,
            tvYearMakeModel, tvVin, tvStock, tvDebugStreamId, tvDebugPresenter, tvReservePrice, tvCurrentBid;
    private ImageView ivAuctionStatus, ivShowQrCode, ivShowInfo;
    private View flStoppedStrip, llStockAndVin, llStatus;
    private ImageView ivStream, ivMic;
    private TextureView svYasea;
    private ProgressDialog pdWait;
    /**
     * Starts at the active, "on lane" status, so no redraw happens until the status differs.
     */
    private int currentAuctionStatus = C.AUCTION_STATUS_ACTIVE, rawCurrentBid;
    @NonNull
    private StreamingHub.LogicLink logicLink;
    /**
     * reservePrice and currentBid hold the grouped number strings, or null when the car has no
     * such price; qrCode holds the vehicle URL that the QR dialog encodes.
     */
    @Nullable
    private String qrCode, reservePrice, currentBid, priceFormat;
    private Dialog qrCodeDialog;

    /**
     * Only the list layout manager and the adapter are created here; view lookups wait for
     * prepareAllViewsAndListeners, so every view field is null until then.
     */
    StreamingUi(@NonNull View rootView, Activity activity) {
        this.activity = activity;
        this.rootView = rootView;
        this.rootContext = rootView.getContext();
        linearLayoutManager = new LinearLayoutManager(rootContext, LinearLayoutManager.VERTICAL, true);
        messagesRVAdapter = new MessagesRVAdapter(rootContext);
    }

    @Override
    @NonNull
    public Context getContext() {
        return rootContext;
    }

    @Override
    @NonNull
    public TextureView getCameraView() {
        return svYasea;
    }

    @Override
    @NonNull
    public SurfaceView getSvStreamxloo() {
        return null;
    }


    @Override
    public void setLogicLink(@NonNull StreamingLogic logicLink) {
        this.logicLink = logicLink;
    }

    @Override
    public void setPriceFormat(@Nullable String priceFormat) {
        this.priceFormat = priceFormat;
    }

    @Override
    public void setBusy(boolean isBusyNow) {
        // Runs on the UI thread because callers may be on other threads. Dismissal is skipped
        // while the activity is finishing or the dialog is not showing, and any
        // IllegalArgumentException from dismiss is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isBusyNow) {
                    pdWait.show();
                } else if (!((Activity) rootContext).isFinishing() && pdWait != null && pdWait.isShowing()) {
                    try {
                        pdWait.dismiss();
                    } catch (IllegalArgumentException iae) {
                        // ignored
                    }
                }
            }
        });
    }

    @Override
    public void setStreamButtonAndBottomStripImage(boolean isStreaming) {
        ivStream.setImageResource(isStreaming ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
        // The icon changes at once, but the strip visibility is posted to the strip's own message
        // queue. The strip is shown only while not streaming.
        flStoppedStrip.post(() -> flStoppedStrip.setVisibility(isStreaming ? View.GONE : View.VISIBLE));
    }

    @Override
    public void setMicMutedViewImage(boolean isMicMuted) {
        ivMic.setImageResource(isMicMuted ? R.drawable.ic_mic_off_white_24dp : R.drawable.ic_mic_white_24dp);
    }

    @Override
    public void setFlashOffViewImage(boolean isFlashOff) {
    }

    @Override
    public void setStreamAndNextButtonsEnabled(boolean areEnabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivStream.setEnabled(areEnabled);
                // Disabled buttons are drawn at half opacity, and the same alpha rule is used for
                // the mic and next buttons.
                ivStream.setAlpha(areEnabled ? 1.0f : 0.5f);
                tvNext.setEnabled(areEnabled);
                tvNext.setAlpha(areEnabled ? 1.0f : 0.5f);
            }
        });
    }

    @Override
    public void setMicAndFlashButtonsEnabled(boolean areEnabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivMic.setEnabled(areEnabled);
                ivMic.setAlpha(areEnabled ? 1.0f : 0.5f);
            }
        });
    }

    @Override
    public void setNextCarButtonReadyState(boolean isReady) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While not ready, the button reads as preparing and is disabled and dimmed, so
                // the next car cannot be requested twice.
                tvNext.setText(isReady ? R.string.nextVehicle : R.string.preparing);
                tvNext.setEnabled(isReady);
                tvNext.setAlpha(isReady ? 1.0f : 0.5f);
            }
        });
    }

    @Override
    public void setTextViewsFor(@NonNull CarData data) {
        tvDebugVehicleId.setText("vehicle id = " + data.getVehicleId());
        tvYearMakeModel.setText(U.getYearMakeModel(data));
        tvVin.setText(data.getVin());
        tvStock.setText(U.hideNullIn(data.getStock()));
        int reservePrice = data.getReservePrice();
        if (reservePrice > 0) {
            this.reservePrice = String.format(Locale.ROOT.toString().isEmpty() ? Locale.US : Locale.ROOT, "%,d", reservePrice);
            tvReservePrice.setText(U.getProperPrice(this.reservePrice, priceFormat));
            tvReservePrice.setTextColor(Color.WHITE);
        } else {
            this.reservePrice = null;
            tvReservePrice.setText(rootContext.getString(R.string.absent));
            tvReservePrice.setTextColor(Color.GRAY);
        }
        // The new car's bid becomes the baseline, even if it is lower than the previous car's, so
        // later updates for this car compare against it.
        rawCurrentBid = data.getCurrentBid();
        if (rawCurrentBid > 0) {
            currentBid = String.format(Locale.ROOT.toString().isEmpty() ? Locale.US : Locale.ROOT, "%,d", rawCurrentBid);
            tvCurrentBid.setText(U.getProperPrice(currentBid, priceFormat));
            tvCurrentBid.setTextColor(Color.WHITE);
        } else {
            currentBid = null;
            tvCurrentBid.setText(rootContext.getString(R.string.noBids));
            tvCurrentBid.setTextColor(Color.GRAY);
        }
        qrCode = data.getVehicleUrl();
    }

    @Override
    public void prepareAllViewsAndListeners() {
        svYasea = rootView.findViewById(R.id.svYasea);
        flStoppedStrip = rootView.findViewById(R.id.flStoppedStrip);
        llStatus = rootView.findViewById(R.id.llStatus);
        llStockAndVin = rootView.findViewById(R.id.llStockAndVin);
        tvYearMakeModel = rootView.findViewById(R.id.tvYearMakeModel);
        tvVin = rootView.findViewById(R.id.tvCarVIN);
        tvStock = rootView.findViewById(R.id.tvStockNumber);
        tvReservePrice = rootView.findViewById(R.id.tvReservePrice);
        tvCurrentBid = rootView.findViewById(R.id.tvCurrentBid);
        tvWatchersCount = rootView.findViewById(R.id.tvWatchersCount);
        tvAuctionFinishTime = rootView.findViewById(R.id.tvTimeLeft);

        ivStream = rootView.findViewById(R.id.ivStream);
        ivMic = rootView.findViewById(R.id.ivMic);

        ivShowQrCode = rootView.findViewById(R.id.ivShowQrCode);
        ivShowInfo = rootView.findViewById(R.id.ivShowInfo);
        tvNext = rootView.findViewById(R.id.tvNext);
        ivStream.setOnClickListener(this);
        ivMic.setOnClickListener(this);
        ivShowQrCode.setOnClickListener(this);
        ivShowInfo.setOnClickListener(this);
        tvNext.setOnClickListener(this);

        // Set up the messages
        final RecyclerView recyclerView = rootView.findViewById(R.id.rvMessages);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(messagesRVAdapter);
        messagesRVAdapter.setUserMessageList(logicLink.getUserMessageList());

        // Initialize the debug views
        tvDebugVehicleId = rootView.findViewById(R.id.tvParamsVehicleId);
        tvDebugStreamId = rootView.findViewById(R.id.tvParamsStreamId);
        tvDebugPresenter = rootView.findViewById(R.id.tvParamsPresenter);
        tvDebugBitrate = rootView.findViewById(R.id.tvParamsVideoStatus);
        tvAuctionStatus = rootView.findViewById(R.id.tvAuctionStatus);
        ivAuctionStatus = rootView.findViewById(R.id.ivAuctionStatus);

        pdWait = new ProgressDialog(rootContext);
        pdWait.setMessage(rootContext.getString(R.string.startingUp));
        pdWait.setIndeterminate(true);

        // The QR dialog is built once and reused. Its dismiss listener turns the icon off whether
        // the dialog is closed by the button or by a touch outside it.
        qrCodeDialog = new Dialog(rootContext, R.style.DialogTheme);
        qrCodeDialog.setCanceledOnTouchOutside(true);
        qrCodeDialog.setContentView(R.layout.dialog_for_qr_code);
        qrCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ivShowQrCode.setImageResource(R.drawable.ic_qr_off);
            }
        });
        // Tapping the info container replays the bid wave animation.
        rootView.findViewById(R.id.infoContainer).setOnClickListener(this);
    }

    @Override
    public void updateAuctionData(int newRawCurrentBid, final int watchersCount, int newAuctionStatus) {
        if (newRawCurrentBid > rawCurrentBid) {
            currentBid = String.format(Locale.ROOT.toString().isEmpty() ? Locale.US : Locale.ROOT, "%,d", newRawCurrentBid);
            tvCurrentBid.setText(U.getProperPrice(currentBid, priceFormat));
            tvCurrentBid.setTextColor(Color.WHITE);
            rawCurrentBid = newRawCurrentBid;
            playAnimation();
        }
        tvWatchersCount.setText(String.valueOf(watchersCount));
        if (watchersCount > 0) {
            tvWatchersCount.setTextColor(Color.BLACK);
        } else {
            tvWatchersCount.setTextColor(Color.parseColor(SEMI_BLACK));
        }
        // The status is redrawn only when it changes, which avoids resetting the same text and
        // icon on every poll.
        if (currentAuctionStatus == newAuctionStatus) {
            return;
        }
        currentAuctionStatus = newAuctionStatus;
        // A status value outside these cases is still cached and still makes the status row
        // visible, but its text and icon keep their old values.
        switch (currentAuctionStatus) {
            case C.AUCTION_STATUS_ACTIVE:
                tvAuctionStatus.setText(rootContext.getString(R.string.vehicleIsOnLane));
                ivAuctionStatus.setImageResource(R.drawable.ic_circle_green);
                break;
            case C.AUCTION_STATUS_WAIT:
                tvAuctionStatus.setText(rootContext.getString(R.string.vehicleIsOnApproval));
                ivAuctionStatus.setImageResource(R.drawable.ic_circle_amber);
                break;
            case C.AUCTION_STATUS_CLOSED:
                tvAuctionStatus.setText(rootContext.getString(R.string.auctionHasBeenClosed));
                ivAuctionStatus.setImageResource(R.drawable.ic_circle_dark_red);
                break;
            case C.AUCTION_STATUS_SOLD:
                tvAuctionStatus.setText(rootContext.getString(R.string.vehicleHasBeenSold));
                ivAuctionStatus.setImageResource(R.drawable.ic_circle_red);
                break;
            case C.AUCTION_STATUS_CANCELED:
                tvAuctionStatus.setText(rootContext.getString(R.string.auctionHasBeenCancelled));
                ivAuctionStatus.setImageResource(R.drawable.ic_circle_dark_red);
                break;
            case C.AUCTION_STATUS_NO_SALE:
                tvAuctionStatus.setText(rootContext.getString(R.string.vehicleHasNotBeenSold));
                ivAuctionStatus.setImageResource(R.drawable.ic_circle_blue);
                break;
        }
        // This shows the status row after any status change, even if toggleInfo had hidden it.
        llStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateAuctionFinishTime(long timeLeftMillis) {
        // Every status but active forces the time to zero and falls through into default with no
        // break, so ended auctions always show the sale-ended text.
        switch (currentAuctionStatus) {
            case C.AUCTION_STATUS_WAIT:
            case C.AUCTION_STATUS_CLOSED:
            case C.AUCTION_STATUS_SOLD:
            case C.AUCTION_STATUS_CANCELED:
            case C.AUCTION_STATUS_NO_SALE:
                timeLeftMillis = 0;
            default:
                if (timeLeftMillis > 0) {
                    // For 93,784,000 ms: seconds is 93784, days is 1, hours is 26 % 24 = 2,
                    // minutes is 1563 % 60 = 3, and seconds is 4, giving "1d 2h 03m 04s". Days and
                    // hours are left out when zero, and minutes and seconds are padded to two
                    // digits.
                    int seconds = (int) (timeLeftMillis / 1000), days = seconds / 86400,
                            hours = (seconds / 3600) % 24, minutes = (seconds / 60) % 60;
                    seconds %= 60;
                    tvAuctionFinishTime.setText(new StringBuilder()
                            .append(days > 0 ? String.valueOf(days) + "d " : "")
                            .append(hours > 0 ? String.valueOf(hours) + "h " : "")
                            .append(minutes < 10 ? "0" + minutes : minutes).append("m ")
                            .append(seconds < 10 ? "0" + seconds : seconds).append("s").toString());
                } else {
                    // At zero or less, the sale-ended text is shown and the logic link is asked to
                    // stop the timer that drives these calls.
                    tvAuctionFinishTime.setText(rootContext.getString(R.string.saleEnded));
                    logicLink.stopAuctionFinishTimer();
                }
        }
    }

    @Override
    public void updateCommentsList(@NonNull List<UserMessage> userMsgList) {
        // The adapter gets the new list and is redrawn in full, then the view scrolls to the last
        // index so the newest message stays in view.
        messagesRVAdapter.setUserMessageList(userMsgList);
        messagesRVAdapter.notifyDataSetChanged();
        linearLayoutManager.scrollToPositionWithOffset(userMsgList.size() - 1, 0);
    }

    @Override
    public void clearCommentsList() {
        messagesRVAdapter.clearCommentsList();
        messagesRVAdapter.notifyDataSetChanged();
    }

    @Override
    public void showBitrate(long bitrate) {
        // Integer division by 1000, so 2,500,000 shows as "2500KB/s".
        String msg = "bitrate = " + bitrate/1000 + "KB/s";
        tvDebugBitrate.setText(msg);
    }

    @Override
    public void showStreamId(int streamId) {
        String msg = "stream id = " + streamId;
        tvDebugStreamId.setText(msg);
    }

    @Override
    public void showSalesName(@NonNull String name) {
        String msg = "logicLink = " + name;
        tvDebugPresenter.setText(msg);
    }

    @Override
    public void informUser(int messageId, int snackbarLength) {
        // only the Toast lengths are passed through, anything else becomes Snackbar.LENGTH_SHORT
        snackbarLength = snackbarLength == Toast.LENGTH_SHORT || snackbarLength == Toast.LENGTH_LONG
                ? snackbarLength : Snackbar.LENGTH_SHORT;
        U.showSnackbar(rootView, rootContext.getString(messageId), snackbarLength);
    }

    @Override
    public void onSessionDataUpdated(@NonNull SessionData sessionData) {
        // The new format is stored for later price redraws, and both cached prices are redrawn
        // right away.
        priceFormat = sessionData.getPriceFormat();
        // Null while the car has no such price, and an empty string is then passed instead.
        tvReservePrice.setText(U.getProperPrice(reservePrice == null ? "" : reservePrice, priceFormat));
        tvCurrentBid.setText(U.getProperPrice(currentBid == null ? "" : currentBid, priceFormat));
    }

    @Override
    public void onClick(View button) {
        // Clicks are routed by view id: stream, mic and next go to the logic link, while QR, info
        // and the info container are handled here.
        switch (button.getId()) {
            case R.id.ivStream:
                logicLink.toggleStream();
                break;
            case R.id.ivMic:
                logicLink.toggleMic();
                break;
            case R.id.ivShowQrCode:
                toggleQrCode();
                break;
            case R.id.ivShowInfo:
                toggleInfo();
                break;
            case R.id.tvNext:
                logicLink.goToTheNext();
                break;
            case R.id.infoContainer:
                playAnimation();
                break;
        }
    }

    /**
     * Opens or closes the QR dialog. Either way, it then encodes the cached vehicle URL into a
     * 1000 by 1000 QR bitmap, using an empty string when there is none. If a WriterException
     * occurs, it is printed and the previous image stays.
     */
    private void toggleQrCode() {
        if (qrCodeDialog.isShowing()) {
            qrCodeDialog.dismiss();
        } else {
            // Only the "on" icon is set here; the "off" icon is set by the dialog's dismiss
            // listener.
            ivShowQrCode.setImageResource(R.drawable.ic_qr_on);
            qrCodeDialog.show();
        }
        try {
            qrCode = qrCode == null ? "" : qrCode;
            Bitmap qrCodeBitmap = U.encodeAsBitmap(qrCode, BarcodeFormat.QR_CODE, 1000, 1000);
            ((ImageView) qrCodeDialog.findViewById(R.id.ivQrCode)).setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private void toggleInfo() {
        // The visibility of the stock and VIN row is the toggle state, and the status row is
        // hidden or shown along with it.
        if (llStockAndVin.getVisibility() == View.VISIBLE) {
            ivShowInfo.setImageResource(R.drawable.ic_info_off);
            llStockAndVin.setVisibility(View.GONE);
            llStatus.setVisibility(View.GONE);
        } else {
            ivShowInfo.setImageResource(R.drawable.ic_info);
            llStockAndVin.setVisibility(View.VISIBLE);
            llStatus.setVisibility(View.VISIBLE);
        }
    }

    private void playAnimation() {
        // The wave centre is the horizontal middle of the bid text and half its height above its
        // top edge. A view at (100, 400) in the window, 200 wide and 60 high, gives a centre of
        // (200, 370).
        int[] xyCoordinates = {0, 0};
        tvCurrentBid.getLocationInWindow(xyCoordinates);
        int width = tvCurrentBid.getWidth(), height = tvCurrentBid.getHeight();
        xyCoordinates[0] += width / 2;
        xyCoordinates[1] -= height / 2;

        CircleWaveView circleWaveView = rootView.findViewById(R.id.cvWave);
        circleWaveView.setCenter(xyCoordinates[0], xyCoordinates[1]);
        circleWaveView.playAnimation(Color.parseColor(SEMI_WHITE));
    }
}
